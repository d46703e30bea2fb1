/*
 * Drives ReactConversationManager against the TestHost model server. Each test queues HTTP
 * answers, asks one question through ask, and checks the final message together with the requests
 * the server recorded. Answers are consumed in queue order, one per model call, so the number
 * queued must match the calls the loop is expected to make. requests is cleared before each test,
 * and again before each round of the status loop, so assertEndsForUser counts calls per question.
 * The host lives for the whole class, so an answer left unused would be served to the next test.
 */
package com.torneno.multirecordschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.multirecordschat.execution.LLMInvokerFactory;
import com.torneno.multirecordschat.execution.LLMResponseHandlingUtils;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.MultiRecordsChatTranslator;
import com.torneno.multirecordschat.execution.ReactConversationManager;
import com.torneno.multirecordschat.execution.prompt.react.ReactPromptManager;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How the ReAct loop handles each kind of model response, with answers from the TestHost model server. */
class ReactLoopTest {
    /**
     * Started once for the class; tests share its answer queue and request log.
     */
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @BeforeEach
    void clearRequests() {
        // Lets each test count only the model calls it caused.
        host.requests.clear();
    }

    /** Runs one question through the loop and returns the resulting conversation. */
    private static MultiRecordsChatConversation ask(String question) throws Exception {
        // The conversation holds one user message addressed to the model, in a mutable list, along
        // with every host record type.
        MultiRecordsChatConversation conversation = new MultiRecordsChatConversation(
                new ArrayList<>(List.of(new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM, question))),
                host.recordTypes(),
                new AppianScriptContext(), MultiRecordsChatSource.PROCESS_HQ);
        // The invoker gets null for its first two arguments, plus the ReAct prompt manager and a
        // one-line system prompt. runLLMInteraction returns the conversation once the loop stops.
        return host.bean(ReactConversationManager.class).runLLMInteraction(conversation, host.bean(LLMInvokerFactory.class)
                .createInvoker(null, null, host.bean(ReactPromptManager.class), "You answer questions about records."));
    }

    /**
     * The last message must go to the user and carry exactly the translated text for key. The
     * server must also have seen exactly modelCalls requests, so any retry fails the count.
     */
    private static void assertEndsForUser(MultiRecordsChatConversation conversation, String key, int modelCalls) {
        ChatMessage last = conversation.getLastMessage();
        assertEquals(ChatParticipant.USER, last.getTo());
        assertEquals(MultiRecordsChatTranslator.getString(key), last.getText());
        assertEquals(modelCalls, host.requests.size());
    }

    @Test
    void unavailableStatusesAndOtherFailuresEndWithTheirOwnText() throws Exception {
        // Each of 429, 500 and 503 ends after one call with the service-unavailable text.
        for (int status : new int[] {429, 500, 503}) {
            host.requests.clear();
            host.status(status, "{\"message\": \"busy\"}");
            assertEndsForUser(ask("How many orders?"), LLMResponseHandlingUtils.SERVICE_UNAVAILABLE_KEY, 1);
        }
        host.requests.clear();
        // Any other error status, here 400, ends with the unrecoverable text instead.
        host.status(400, "{\"message\": \"bad request\"}");
        assertEndsForUser(ask("How many orders?"), LLMResponseHandlingUtils.UNRECOVERABLE_ERROR_KEY, 1);
        host.requests.clear();
        // A 200 reply cut off by max_tokens ends the chat even though an answer tag was started.
        host.answer("Counting</thought><answer>There are", "max_tokens", null);
        assertEndsForUser(ask("How many orders?"), LLMResponseHandlingUtils.MAX_TOKENS_REACHED_ERROR_KEY, 1);
    }

    @Test
    void aReplyOffTheSchemaOrABadQueryGoesBackToTheModel() throws Exception {
        // Four answers, one per round: an unknown tag, a query on a record type that does not
        // exist, a valid query, and the final answer.
        host.react("Checking</thought><reply>unknown tag</reply>")
                .react("Checking</thought><record-query>a!queryRecordType(recordType: recordType!Invoices)</record-query>")
                .react("Checking</thought><record-query>a!queryRecordType(recordType: recordType!Orders, filters: a!queryFilter("
                        + "field: recordType!Orders.fields.total, operator: \">\", value: 100), pagingInfo: a!pagingInfo(1, 5))</record-query>")
                .answer("Done</thought><answer>Two orders in that record type are over 100.</answer>", "end_turn", null);
        MultiRecordsChatConversation conversation = ask("Which orders are over 100?");

        // The server log and the conversation's own counter both record four model calls.
        assertEquals(4, host.requests.size());
        assertEquals(4, conversation.getNumLlmRequests());
        // The parse error goes to the model with its raw reply before it, and the model tries again.
        String parseError = TestHost.lastUserText(host.requests.get(1));
        assertTrue(parseError.contains("'reply'"), parseError);
        // The stored reply has <thought> prepended, because the model's text begins after that
        // opening tag.
        assertTrue(host.requests.get(1).toString().contains("<thought>Checking</thought><reply>unknown tag</reply>"));
        // The third request carries the lookup error for Invoices as an observation.
        assertTrue(TestHost.lastUserText(host.requests.get(2)).startsWith(
                "<system-observation>[errorMessage=Record type not found on the reference 'Invoices'"));
        // Orders over 100 are ids 11 (total 150) and 12 (total 250), hence totalCount=2 in the
        // fourth request.
        assertTrue(TestHost.lastUserText(host.requests.get(3)).startsWith("<system-observation>[totalCount=2, data="));
        ChatMessage last = conversation.getLastMessage();
        assertEquals(ChatParticipant.USER, last.getTo());
        assertTrue(last.getIsAnswerType());
        // The answer reaches the user with "record type" rewritten as "dataset".
        assertEquals("Two orders in that dataset are over 100.", last.getText());
    }

    @Test
    void theLoopStopsAtTheRepetitionLimit() throws Exception {
        // The limit comes from a system property. It is cleared in finally so later tests see the
        // default.
        System.setProperty("conf.multi-records-chat.max-number-of-repetitions", "2");
        try {
            // A reply that only thinks gets a reminder and another round, until the limit.
            host.answer("Thinking</thought>", "end_turn", null).answer("Still thinking</thought>", "end_turn", null);
            // With the limit at 2, the loop stops after the second thought-only reply and returns
            // the max-repetitions text.
            assertEndsForUser(ask("How many orders?"), LLMResponseHandlingUtils.MAX_REPETITIONS_EXCEEDED_KEY, 2);
            // The second request ends with the reminder sent after the first thought-only reply.
            assertTrue(TestHost.lastUserText(host.requests.get(1)).startsWith("Remember that responses should end with"));
        } finally {
            System.clearProperty("conf.multi-records-chat.max-number-of-repetitions");
        }
    }
}
