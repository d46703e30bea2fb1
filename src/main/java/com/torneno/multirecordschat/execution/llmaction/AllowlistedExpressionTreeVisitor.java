/*
 * Walks an expression tree and adds to one shared set the name of each rule reference, function
 * call or special function not on its allowlist, and of every variable. Child visitors get the
 * same set, so after traversal getResult on any of them returns every name found across the whole
 * tree. Because traverseRule always returns true, the bodies of referenced rules are walked and
 * checked as well.
 */
package com.torneno.multirecordschat.execution.llmaction;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

public class AllowlistedExpressionTreeVisitor implements RuleTraversingTreeVisitor<Set<String>> {

    private final Function<Id, Rule> ruleResolver;
    private final RuleRepository ruleRepository;
    private final Set<String> disallowedExpressions;
    /**
     * Matched by exact, case-sensitive string equality against the resolved rule's name.
     */
    private final String[] allowedRuleNames = {
            "multirecordschat_queryrecordtype",
            "aggregationfields",
            "querylogicalexpression",
            "queryfilter",
            "paginginfo",
            "sortinfo",
            "grouping",
            "measure"
    };
    /**
     * Checked for both FunctionCall and SpecialFunction nodes by exact, case-sensitive name match.
     */
    private final String[] allowedFunctionCallIds = {
            "text",
            "tointeger",
            "todate",
            "todatetime",
            "gmt",
            "toboolean",
            "today",
            "weekday",
            "eomonth",
            "month",
            "date",
            "year",
            "true",
            "false",
            "null"
    };

    public AllowlistedExpressionTreeVisitor(RuleRepository ruleRepository,
                                            Set<String> disallowedExpressions) {
        this.ruleRepository = ruleRepository;
        this.ruleResolver = ruleRepository::getRuleById;
        this.disallowedExpressions = disallowedExpressions;
    }

    public boolean traverseRule(Rule rule) {
        return true;
    }

    public TreeVisitor createChildVisitor(TreeContext childTreeContext) {
        // The child gets the parent's set rather than a new one, so its findings land directly in
        // the parent's result.
        return new AllowlistedExpressionTreeVisitor(ruleRepository, disallowedExpressions);
    }

    /**
     * Allow all rule references that exist in the allowlist.
     */
    public void visit(FreeformRule freeformRule) {
        // The rule is looked up by id through the repository, but the disallowed entry recorded is
        // its name. For example, a reference to a rule named "helper" adds "helper".
        Rule rule = getRuleResolver().apply(freeformRule.getId());
        if (!Arrays.asList(allowedRuleNames).contains(rule.getName())) {
            disallowedExpressions.add(rule.getName());
        }
    }

    /**
     * Explicitly allow certain functions if they're on the allowlist.
     */
    public void visit(FunctionCall functionCall) {
        if (!Arrays.asList(allowedFunctionCallIds).contains(functionCall.getName())) {
            disallowedExpressions.add(functionCall.getName());
        }
    }

    /**
     * Explicitly allow special functions if they're on the allowlist.
     */
    public void visit(SpecialFunction specialFunction) {
        if (!Arrays.asList(allowedFunctionCallIds).contains(specialFunction.getName())) {
            disallowedExpressions.add(specialFunction.getName());
        }
    }

    /**
     * Disallow all variables, including user references and function parameters.
     */
    public void visit(Variable variable) {
        // Variables have no allowlist, so each one adds its id's name, whatever it is.
        disallowedExpressions.add(variable.getId().getName());
    }

    public Function<Id, Rule> getRuleResolver() {
        return this.ruleResolver;
    }

    /**
     * Nothing to merge here, because children already write into this visitor's set.
     */
    @Override
    public void visitChildResult(Set<String> childResult) {

    }

    @Override
    public Set<String> getResult() {
        return this.disallowedExpressions;
    }
}
