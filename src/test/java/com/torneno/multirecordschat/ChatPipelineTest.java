/*
 * Exercises the multi-record chat against a TestHost whose model replies are queued before each
 * call and whose outgoing requests are recorded for checking afterwards. The first test runs a
 * whole turn: the model asks for one record query, sees its result and then answers. The second
 * test appends a model-written explanation to a chosen answer message. The third test runs the
 * schema-reduction and ReAct stage beans by hand, feeding each stage's conversation into the next.
 * A fresh host is made for each test, and the two settings it sets are cleared after each one.
 */
package com.torneno.multirecordschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageFactory;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageOverrides;
import com.torneno.multirecordschat.execution.prompt.PromptManager.PromptIdentifier;
import com.torneno.multirecordschat.execution.prompt.PromptManagerProvider;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The chat pipeline and the answer explanation, with the model served from 127.0.0.1. */
class ChatPipelineTest {
    private static final String REGION = "conf.multi-records-chat.bedrock.region";
    /**
     * Set to 2 only in the stage test. With the two TestHost record types, the first recorded
     * request is then a schema-reduction prompt.
     */
    private static final String MIN_FOR_REDUCTION = "conf.multi-records-chat.min-record-types-for-schema-reduction";
    private TestHost host;

    @BeforeEach
    void start() throws Exception {
        // A new host per test means its recorded requests and queued replies start empty, so the
        // request counts below count only this test.
        host = new TestHost();
    }

    @AfterEach
    void stop() {
        host.close();
        // System properties are JVM-wide, so they are cleared to keep later tests on the default
        // settings.
        System.clearProperty(REGION);
        System.clearProperty(MIN_FOR_REDUCTION);
    }

    /**
     * Builds one message as an a!map literal. Quotes in the text are doubled, which is how the
     * expression language escapes them: Say "hi" becomes Say ""hi"". The from and to values are
     * pasted in unescaped.
     */
    private static String message(String from, String to, String text, boolean answer) {
        return "a!map(from: \"" + from + "\", to: \"" + to + "\", text: \"" + text.replace("\"", "\"\"")
                + "\", isAnswerType: " + answer + ")";
    }

    @Test
    void questionAnsweredAfterOneRecordQuery() throws Exception {
        // The first reply closes a thought and carries a record-query tag. The pipeline runs the
        // query and sends its result back to the model.
        host.react("I need the orders over 100.</thought><record-query>a!queryRecordType(recordType: recordType!Orders, "
                + "filters: {a!queryFilter(field: recordType!Orders.fields.total, operator: \">\", value: 100)}, "
                + "pagingInfo: a!pagingInfo(startIndex: 1, batchSize: 10))</record-query>");
        // The second reply carries an answer tag with the end_turn stop reason and no stop
        // sequence. That answer becomes the last message.
        host.answer("Two orders match.</thought><answer>There are 2 orders over 100.</answer>", "end_turn", null);

        ImmutableDictionary[] result = (ImmutableDictionary[]) host.eval("sys!invokeMultiRecordsChatPromptPipeline({"
                + message("user", "llm", "How many orders are over 100?", false)
                + "}, sys!queryRecordsForMultiRecordsChat(), type!MultiRecordsChatDebugToolOverrides())").getValue();

        ImmutableDictionary last = result[result.length - 1];
        assertEquals("There are 2 orders over 100.", last.get("text").toString());
        assertEquals("user", last.get("to").toString());
        assertTrue(last.get("isAnswerType").booleanValue());
        // There is one request for the query turn and one for the turn after the observation,
        // which matches the two queued replies.
        assertEquals(2, host.requests.size());
        String observation = TestHost.lastUserText(host.requests.get(1));
        // The observation is the query result wrapped in a system-observation tag. Orders 11 and
        // 12 are over 100 and order 10 is not, so only those two ids appear.
        assertTrue(observation.startsWith("<system-observation>[totalCount=2"), observation);
        assertTrue(observation.contains("id: 11") && observation.contains("id: 12") && !observation.contains("id: 10"), observation);
        // The ReAct system prompt carries the schema of every record type passed in, which
        // includes Orders.
        assertTrue(host.requests.get(0).get("system").toString().contains("RECORD_TYPE Orders"));
    }

    @Test
    void explanationAppendedToChosenAnswer() throws Exception {
        System.setProperty(REGION, "us-east-1");
        host.answer("I counted the orders whose total is over 100.</explanation>", "end_turn", null);

        // The trailing 4 points at the fourth message, result[3]. That is the answer message, so
        // the position is counted from 1.
        ImmutableDictionary[] result = (ImmutableDictionary[]) host.eval("sys!mrc_invokeAnswerExplanationLLM({"
                + message("user", "system", "How many orders are over 100?", false) + ", "
                + message("system", "llm", "How many orders are over 100?", false) + ", "
                + message("system", "llm", "<system-observation>[totalCount=2]</system-observation>", false) + ", "
                + message("system", "user", "There are 2 orders over 100.", true) + ", "
                + message("user", "system", "Thanks", false) + "}, 4)").getValue();

        assertEquals(5, result.length);
        // The explanation is joined to the answer text after one blank line. The message that
        // follows the answer is left unchanged.
        assertEquals("There are 2 orders over 100.\n\nI counted the orders whose total is over 100.", result[3].get("text").toString());
        assertTrue(result[3].get("isAnswerType").booleanValue());
        assertEquals("Thanks", result[4].get("text").toString());
        String system = host.requests.get(0).get("system").toString();
        // The history given to the model is one "sender: text" line per message, up to the answer
        // only. The later "Thanks" is therefore absent.
        assertTrue(system.contains("user: How many orders are over 100?\nsystem: How many orders are over 100?"), system);
        assertFalse(system.contains("Thanks"), system);
    }

    @Test
    void stagesBuiltForTheProvidersPromptManagersRun() throws Exception {
        System.setProperty(REGION, "us-east-1");
        System.setProperty(MIN_FOR_REDUCTION, "2");
        PipelineStageFactory factory = host.bean(PipelineStageFactory.class);
        PromptManagerProvider provider = host.bean(PromptManagerProvider.class);
        // The schema-reduction reply stops on the </record-schema> stop sequence and names Orders
        // as the root.
        host.answer("\nROOT: recordType!Orders\n", "stop_sequence", "</record-schema>");
        host.answer("Orders exist.</thought><clarify>Which orders do you mean?</clarify>", "end_turn", null);

        // The messages go in an ArrayList, which can be added to, unlike the list List.of returns.
        MultiRecordsChatConversation conversation = new MultiRecordsChatConversation(
                new ArrayList<>(List.of(new ChatMessage(ChatParticipant.SYSTEM, ChatParticipant.LLM, "Show my orders"))),
                host.recordTypes(),
                new AppianScriptContext(), MultiRecordsChatSource.PROCESS_HQ);
        // Each stage returns the conversation that the next stage takes. The overrides name only
        // the prompt, with no other override set.
        conversation = factory.buildSchemaReductionStage(provider.getSchemaReductionPromptManager())
                .execute(conversation, new PipelineStageOverrides(PromptIdentifier.SCHEMA_REDUCTION, null, null, null));
        conversation = factory.buildReactPromptingStage(provider.getReactPromptManager())
                .execute(conversation, new PipelineStageOverrides(PromptIdentifier.REACT, null, null, null));

        assertEquals("Which orders do you mean?", conversation.getLastMessage().getText());
        assertEquals(2, conversation.getNumLlmRequests());
        assertTrue(host.requests.get(0).get("system").toString().startsWith("You select the parts of a data schema"));
        String reactPrompt = host.requests.get(1).get("system").toString();
        // The ReAct prompt lists Orders and not Customers, which shows the reduced schema from the
        // first stage was used.
        assertTrue(reactPrompt.contains("RECORD_TYPE Orders") && !reactPrompt.contains("RECORD_TYPE Customers"), reactPrompt);
    }
}
