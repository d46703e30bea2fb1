/*
 * Covers the evaluator functions and reactions, which run against one TestHost shared by every
 * test. Question document 7 is written once, before all tests. Each test that needs the evaluator
 * turns its toggle on itself. The AfterEach clears the toggle and the recorded requests, so each
 * test starts with the toggle off and sees only its own model requests. The results store is also
 * tested on its own for adds from many threads at once.
 */
package com.torneno.multirecordschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.evaluation.EvaluationQuestion;
import com.torneno.multirecordschat.evaluation.EvaluationResultsStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The evaluator's functions and reactions, over documents in the host's folder. */
class EvaluationTest {
    private static final String EVALUATOR = "ae.intelligent-record-assistant.multi-records-chat.evaluator";
    private static final String QUESTION = "How many orders are over 100?";
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost();
        // Document 7 holds one row: question 1 and the expected record query, with its quotes
        // doubled for CSV. The other columns are empty.
        Files.writeString(host.documents.resolve("7-questions.csv"),
                "questionId,question,conversationHistory,latency,expectedRecordQuery,expectedResponse,response,llmCorrect\n"
                        + "1,\"" + QUESTION + "\",,,\"" + TestHost.ORDERS_OVER_100.replace("\"", "\"\"") + "\",,,\n");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @AfterEach
    void toggleOff() {
        System.clearProperty(EVALUATOR);
        // The host is shared, so without this the request counts would include earlier tests.
        host.requests.clear();
    }

    private static ImmutableDictionary[] maps(Value value) {
        return (ImmutableDictionary[]) value.getValue();
    }

    /** An evaluation question map as the evaluator functions pass them. */
    private static String question(String id, String expectedResponse, String response, boolean correct) {
        // The arguments are pasted unescaped, so they must hold no double quotes.
        return "a!map(questionId: \"" + id + "\", question: \"" + QUESTION + "\", conversationHistory: a!map(messages: {"
                + "a!map(from: \"user\", to: \"llm\", text: \"" + QUESTION + "\", isAnswerType: false)}), "
                + "latency: a!map(totalLatency: 3, interactionLatencies: {3}), expectedRecordQuery: \"\", "
                + "expectedResponse: \"" + expectedResponse + "\", response: \"" + response + "\", llmCorrect: " + correct + ")";
    }

    @Test
    void duplicateLastMessageComparesWithTheLastText() throws Exception {
        String conversation = "{a!map(from: \"user\", to: \"llm\", text: \"Hi\", isAnswerType: false), "
                + "a!map(from: \"system\", to: \"user\", text: \"Hello\", isAnswerType: true)}";
        // Only the last message's text, "Hello", counts as a duplicate. "Hi" matches an earlier
        // message and gives false.
        assertTrue(host.eval("sys!isDuplicateLastMessage(" + conversation + ", \"Hello\")").booleanValue());
        assertFalse(host.eval("sys!isDuplicateLastMessage(" + conversation + ", \"Hi\")").booleanValue());
    }

    @Test
    void promptReadFromDocument() throws Exception {
        Files.writeString(host.documents.resolve("3-prompt.ftl"), "Answer from ${SCHEMA} only.\n");
        // The document text comes back verbatim, with ${SCHEMA} left unsubstituted.
        assertEquals("Answer from ${SCHEMA} only.\n", host.eval("sys!getPromptFromDocument(3)").toString());
    }

    @Test
    void questionsFromCsvGetExpectedAnswersFromTheExpectedQuery() throws Exception {
        System.setProperty(EVALUATOR, "true");
        ImmutableDictionary[] questions = maps(host.eval(
                "get_data_fabric_chat_evaluation_questions_reaction(7, sys!queryRecordsForMultiRecordsChat())"));
        assertEquals(1, questions.length);
        assertEquals(QUESTION, questions[0].get("question").toString());
        // The expectedResponse is filled with the formatted result of the row's expected record
        // query: a totalCount and the data rows returned.
        assertEquals("[totalCount=2, data=[{id: 11, total: 150, placedOn: 2024-03-02T10:00:00Z, customerId: 1}]]",
                questions[0].get("expectedResponse").toString());
        // Filling in expected answers only runs the record query and sends nothing to the model.
        assertTrue(host.requests.isEmpty());
    }

    @Test
    void evaluationResultsAreGradedStoredAndReadBack() throws Exception {
        System.setProperty(EVALUATOR, "true");
        String job = UUID.randomUUID().toString();
        // The first reply answers the question. The second, YES, is the grading reply that makes
        // llmCorrect true.
        host.answer("The count is known.</thought><answer>There are 2 orders over 100.</answer>", "end_turn", null);
        host.answer("YES", "end_turn", null);

        assertTrue(host.eval("sys!initializeDataFabricChatEvaluationFunction(\"" + job + "\", {" + question("4", "totalCount=2", "", false)
                + "}, sys!queryRecordsForMultiRecordsChat(), type!MultiRecordsChatDebugToolOverrides(), 1)").booleanValue());
        ImmutableDictionary[] results = maps(host.eval("sys!pollDataFabricChatEvaluationResultsFunction(\"" + job + "\")"));

        assertEquals(1, results.length);
        assertEquals("There are 2 orders over 100.", results[0].get("response").toString());
        assertTrue(results[0].get("llmCorrect").booleanValue());
        // There are two requests: the chat turn, then the grading prompt, which holds the
        // question, the expected response and the model's response.
        assertEquals(2, host.requests.size());
        String grading = host.requests.get(1).get("system").toString();
        assertTrue(grading.contains(QUESTION) && grading.contains("totalCount=2") && grading.contains("There are 2 orders over 100."), grading);
    }

    @Test
    void resultsAddedFromManyThreadsAtOnceAreAllReadBackInQuestionOrder() throws Exception {
        // The store is used directly, with no host.
        EvaluationResultsStore store = new EvaluationResultsStore();
        UUID job = UUID.randomUUID();
        int threads = 20;
        // 20 threads times 5000 ids gives 100000 results.
        int perThread = 5000;
        // The latch holds every worker until all are submitted, so their adds overlap as much as
        // possible.
        CountDownLatch start = new CountDownLatch(1);
        ExecutorService workers = Executors.newFixedThreadPool(threads);
        for (int t = 0; t < threads; t++) {
            int first = t + 1;
            workers.submit(() -> {
                start.await();
                // Thread t adds ids t+1, t+21, t+41 and so on. For example, thread 0 adds 1, 21,
                // 41. Together the threads cover 1 to 100000 once each, in interleaved order.
                for (int id = first; id <= threads * perThread; id += threads) {
                    store.addResult(job, new EvaluationQuestion(String.valueOf(id), QUESTION, null, null, "", "", "", false));
                }
                return null;
            });
        }
        start.countDown();
        workers.shutdown();
        assertTrue(workers.awaitTermination(30, TimeUnit.SECONDS));

        ImmutableDictionary[] results = maps(store.getResults(job));
        assertEquals(threads * perThread, results.length);
        for (int i = 0; i < results.length; i++) {
            // The results come out in numeric question-id order, not insertion order or string
            // order. Under string order, "10" would sort before "9".
            assertEquals(String.valueOf(i + 1), results[i].get("questionId").toString());
        }
    }

    @Test
    void resultsWrittenToNewCsvDocumentInColumnOrder() throws Exception {
        System.setProperty(EVALUATOR, "true");
        // Creates a results document from source document 7 with two graded questions and returns
        // the new document's id.
        int id = (Integer) host.eval("create_evaluation_results_csv_reaction(7, {" + question("2", "Two", "There are 2.", true)
                + ", " + question("5", "Five", "None.", false) + "})").getValue();

        // The new document's file name is its id, then the source file's name with
        // "_withLLMResponses" added.
        List<String> lines = Files.readAllLines(host.documents.resolve(id + "-questions_withLLMResponses.csv"));
        assertEquals(3, lines.size());
        // Every cell, the header included, is double-quoted, and the columns are in fixed order.
        assertEquals("\"questionId\",\"question\",\"conversationHistory\",\"latency\",\"expectedRecordQuery\","
                + "\"expectedResponse\",\"response\",\"llmCorrect\"", lines.get(0));
        // The conversation history is written as JSON, with its inner quotes doubled for CSV.
        assertTrue(lines.get(1).startsWith("\"2\",\"" + QUESTION + "\",\"{\"\"messages\"\":"), lines.get(1));
        // The latency is written as JSON too. The empty expected record query stays as "".
        assertTrue(lines.get(1).endsWith(",\"{\"\"totalLatency\"\":3,\"\"interactionLatencies\"\":[3]}\",\"\",\"Two\",\"There are 2.\",\"true\""),
                lines.get(1));
        assertTrue(lines.get(2).startsWith("\"5\",") && lines.get(2).endsWith(",\"Five\",\"None.\",\"false\""), lines.get(2));
    }

    @Test
    void evaluatorToggleOffByDefaultMakesEvaluationRefuse() {
        String job = "\"" + UUID.randomUUID() + "\"";
        // Covers all four evaluator entry points: the two functions and the two reactions.
        for (String call : List.of(
                "sys!initializeDataFabricChatEvaluationFunction(" + job + ", {}, {}, type!MultiRecordsChatDebugToolOverrides(), 1)",
                "sys!pollDataFabricChatEvaluationResultsFunction(" + job + ")",
                "get_data_fabric_chat_evaluation_questions_reaction(7, {})",
                "create_evaluation_results_csv_reaction(7, {})")) {
            Exception refused = assertThrows(Exception.class, () -> host.eval(call), call);
            // String.valueOf keeps the check from failing on a null message.
            assertTrue(String.valueOf(refused.getMessage()).contains("FEATURE_TOGGLED_OFF"), call + ": " + refused);
        }
        // No entry point reached the model while refusing.
        assertTrue(host.requests.isEmpty());
    }
}
