/*
 * Checks SchemaReductionRecordTypeExtractor, which turns the model's ROOT and RELATIONSHIP comment
 * lines into record types, and the pipeline that runs it before the ReAct prompt. extract joins
 * the lines with newlines and returns the kept types' names in order. The pipeline test queues two
 * model answers: one for the reduction step and one for the ReAct loop. Settings are system
 * properties under CONF and are cleared in finally, because the host reads them globally.
 */
package com.torneno.multirecordschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.pipeline.MultiRecordsChatPipeline;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.SchemaReductionRecordTypeExtractor;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Which record types a model-reduced schema keeps, and the schema the ReAct prompt then gets. */
class SchemaReductionTest {
    /**
     * Prefix shared by the pipeline settings this class sets.
     */
    private static final String CONF = "conf.multi-records-chat.";
    private static TestHost host;
    private static List<MultiRecordChatRecordType> types;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost();
        types = host.recordTypes();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Always offers every host type. References in the lines use plural names such as Orders,
     * while the results are singular names such as Order.
     */
    private static List<String> extract(String... lines) {
        return host.bean(SchemaReductionRecordTypeExtractor.class).extractRecordTypes(String.join("\n", lines), types)
                .stream().map(MultiRecordChatRecordType::name).toList();
    }

    @Test
    void rootsAndCompleteRelationshipChainsAreKept() {
        // Roots come first, then the targets of chains; a chain adds its targets, not its root.
        assertEquals(List.of("Order", "Customer"), extract("// RELATIONSHIP: recordType!Orders.relationships.customer",
                "// ROOT: recordType!Orders", "RECORD_TYPE Orders", "// ROOT: recordType!orders"));
        // The chain yields Customer, its target, but not Order, its root.
        assertEquals(List.of("Customer"), extract("// RELATIONSHIP: recordType!Orders.relationships.customer"));
        // Unknown roots are dropped; a chain with an unknown root or link is discarded whole.
        assertEquals(List.of("Customer"), extract("// ROOT: recordType!Invoices", "// ROOT: recordType!Customers"));
        // The first chain has an unknown root; the second ends in a vendor relationship that
        // Customer lacks.
        assertEquals(List.of(), extract("// RELATIONSHIP: recordType!Invoices.relationships.customer",
                "// RELATIONSHIP: recordType!Orders.relationships.customer.relationships.vendor"));
        // So is a chain to a record type that is not available.
        assertEquals(List.of(), host.bean(SchemaReductionRecordTypeExtractor.class).extractRecordTypes(
                "// RELATIONSHIP: recordType!Orders.relationships.customer",
                types.stream().filter(t -> t.name().equals("Order")).toList()));
    }

    @Test
    void theReactPromptGetsTheReducedSchemaUnlessNothingWasExtracted() throws Exception {
        // With a minimum of 2, the host's two record types are enough for the reduction step to
        // run.
        System.setProperty(CONF + "min-record-types-for-schema-reduction", "2");
        System.setProperty(CONF + "bedrock.region", "us-east-1");
        try {
            // The Customers round extracts one type; the Invoices round extracts nothing.
            for (String reduced : List.of("// ROOT: recordType!Customers", "// ROOT: recordType!Invoices")) {
                host.requests.clear();
                // The reduction reply stops at the closing schema tag, with its comment line
                // between newlines.
                host.answer("\n" + reduced + "\n", "stop_sequence", "</record-schema>")
                        .answer("Done</thought><answer>Hello</answer>", "end_turn", null);
                MultiRecordsChatConversation conversation = host.bean(MultiRecordsChatPipeline.class).executePipeline(
                        new MultiRecordsChatConversation(new ArrayList<>(List.of(new ChatMessage(ChatParticipant.USER,
                                ChatParticipant.LLM, "Who are my customers?"))), types, new AppianScriptContext(),
                                MultiRecordsChatSource.PROCESS_HQ), List.of());
                assertEquals("Hello", conversation.getLastMessage().getText());
                // One request for reduction, then one for the ReAct answer.
                assertEquals(2, host.requests.size());
                String reductionPrompt = host.requests.get(0).get("system").toString();
                // The reduction prompt always lists the full schema.
                assertTrue(reductionPrompt.contains("RECORD_TYPE Orders") && reductionPrompt.contains("RECORD_TYPE Customers"));
                String reactPrompt = host.requests.get(1).get("system").toString();
                assertTrue(reactPrompt.contains("RECORD_TYPE Customers"), reactPrompt);
                // Orders stays in the ReAct prompt only in the Invoices round, where nothing was
                // extracted and the full schema is kept.
                assertEquals(reduced.contains("Invoices"), reactPrompt.contains("RECORD_TYPE Orders"), reactPrompt);
            }
        } finally {
            System.clearProperty(CONF + "min-record-types-for-schema-reduction");
            System.clearProperty(CONF + "bedrock.region");
        }
    }
}
