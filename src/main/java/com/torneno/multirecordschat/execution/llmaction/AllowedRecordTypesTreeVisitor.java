package com.torneno.multirecordschat.execution.llmaction;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordRelationship;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/*
 * The purpose of this class is to validate that Record Type query expressions only send anonymized record types and fields
 * to the LLM
 */
public class AllowedRecordTypesTreeVisitor implements RuleTraversingTreeVisitor<Set<String>> {

    private final Function<Id, Rule> ruleResolver;
    private final RuleRepository ruleRepository;

    /**
     * Keyed by record type uuid. A record type or relationship target is allowed only if its uuid
     * is a key here.
     */
    private final Map<String, MultiRecordChatRecordType> availableRecordTypesByUuid;

    // This is the Set of unallowed record type uuids and relationship uuids
    private final Set<String> disallowedRecordBasedReferenceUuids;

    public AllowedRecordTypesTreeVisitor(
            RuleRepository ruleRepository,
            Map<String, MultiRecordChatRecordType> availableRecordTypesByUuid,
            Set<String> disallowedRecordBasedReferenceUuids
    ) {
        this.ruleRepository = ruleRepository;
        this.ruleResolver = ruleRepository::getRuleById;
        this.availableRecordTypesByUuid = availableRecordTypesByUuid;
        this.disallowedRecordBasedReferenceUuids = disallowedRecordBasedReferenceUuids;
    }

    /**
     * Returning true makes the traversal descend into every referenced rule, so record references
     * inside nested rule bodies are checked too.
     */
    public boolean traverseRule(Rule rule) {
        return true;
    }

    /**
     * Child visitors share this visitor's map and disallowed set, so findings from any depth land
     * in one set. That is why visitChildResult does nothing.
     */
    public TreeVisitor createChildVisitor(TreeContext childTreeContext) {
        return new AllowedRecordTypesTreeVisitor(ruleRepository, availableRecordTypesByUuid, disallowedRecordBasedReferenceUuids);
    }

    public void visit(FreeformRule freeformRule) {
        // empty implementation for visit, allow all freeform rules
    }

    public void visit(FunctionCall functionCall) {
        // empty implementation for visit, no need to validate anything in a function call
    }

    public void visit(SpecialFunction specialFunction) {
        // empty implementation for visit, no need to validate anything in a special function
    }

    /**
     * Only the base record type uuid is checked here. Relationship hops are checked in the field
     * reference visit.
     */
    public void visit(RecordBasedLiteralObjectReference recordBasedLiteralObjectReference) {
        String recordTypeUuid = recordBasedLiteralObjectReference.getBaseRecordTypeUuid();
        // Validate records being referenced are in the pre-anonymized data model
        if (!availableRecordTypesByUuid.containsKey(recordTypeUuid)) {
            disallowedRecordBasedReferenceUuids.add(recordTypeUuid);
        }
    }

    public void visit(LiteralRecordFieldReference literalRecordFieldReference) {
        List<String> relationshipPath = literalRecordFieldReference.getRelationshipPath();
        // The walk starts at the base record type, and each hop below moves it to the
        // relationship's target type.
        MultiRecordChatRecordType currSourceRecordType = availableRecordTypesByUuid.get(literalRecordFieldReference.getBaseRecordTypeUuid());

        // short circuit and return early if no relationship path
        if (relationshipPath == null || relationshipPath.isEmpty()) {
            return;
        }
        // A path cannot be checked from a base record type that is not available
        if (currSourceRecordType == null) {
            disallowedRecordBasedReferenceUuids.add(literalRecordFieldReference.getBaseRecordTypeUuid());
            return;
        }

        // Iterate down the path to verify that all relationship uuids found in the given Record type chain are in the pre-anonymized data model
        for (String relationshipUuid : relationshipPath) {
            // Relationships are matched by uuid on the current source type only, so a uuid
            // belonging to a different type in the chain does not count. If several match, the
            // first is used.
            List<MultiRecordChatRecordRelationship> matchingRelationships = currSourceRecordType.relationships().stream()
                    .filter(rel -> rel.uuid().equals(relationshipUuid)).toList();
            // Only the first failing hop is recorded. Later uuids in the path are not checked once
            // one fails.
            if (matchingRelationships.isEmpty()) {
                disallowedRecordBasedReferenceUuids.add(relationshipUuid);
                return;
            }
            MultiRecordChatRecordRelationship matchingRelationship = matchingRelationships.get(0);
            // This relationship doesn't map to an available record type, add to disallowed list and escape the traversal
            if (!availableRecordTypesByUuid.containsKey(matchingRelationship.targetRecordTypeUuid())) {
                disallowedRecordBasedReferenceUuids.add(relationshipUuid);
                return;
            }
            // For a path [r1, r2] from type A, r1 must be a relationship of A whose target B is
            // available, and then r2 must be a relationship of B.
            currSourceRecordType = availableRecordTypesByUuid.get(matchingRelationship.targetRecordTypeUuid());
        }
    }

    public Function<Id, Rule> getRuleResolver() {
        return this.ruleResolver;
    }

    /**
     * Children write into the shared set directly, so there is nothing to merge.
     */
    @Override
    public void visitChildResult(Set<String> childResult) {}

    @Override
    public Set<String> getResult() {
        // Returns the shared set itself. An empty set means every reference was allowed.
        return this.disallowedRecordBasedReferenceUuids;
    }
}
