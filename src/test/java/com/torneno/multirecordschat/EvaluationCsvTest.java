/*
 * Writes one evaluation result full of commas, doubled quotes and a backslash to a CSV document,
 * then reads it back and compares every field. The result is written with
 * create_evaluation_results_csv_reaction and read with
 * get_data_fabric_chat_evaluation_questions_reaction. The document id returned by the first
 * reaction is passed to the second. The evaluator toggle is switched on for the test and cleared
 * in a finally block, even when an assertion fails.
 */
package com.torneno.multirecordschat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.data.ImmutableDictionary;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Evaluation results written to a CSV document read back unchanged. */
class EvaluationCsvTest {
    private static final String EVALUATOR = "ae.intelligent-record-assistant.multi-records-chat.evaluator";

    @Test
    void resultsWrittenThenReadBackKeepEveryValue() throws Exception {
        System.setProperty(EVALUATOR, "true");
        try (TestHost host = new TestHost()) {
            // Source document 9 exists with only a header, since the create reaction is given its
            // id.
            Files.writeString(host.documents.resolve("9-evalset.csv"), "questionId,question\n");
            // In this Java string, \"\" yields "", which the expression language reads as one
            // quote. The C:\\sales yields one backslash.
            String result = "a!map(questionId: \"8\", question: \"Which orders, by \"\"Acme\"\", in C:\\sales?\","
                    + " conversationHistory: a!map(messages: {a!map(from: \"user\", to: \"llm\", text: \"Say \"\"hi\"\", then stop\","
                    + " isAnswerType: false), a!map(from: \"system\", to: \"user\", text: \"hi, there\", isAnswerType: true)}),"
                    + " latency: a!map(totalLatency: 7, interactionLatencies: {4, 3}), expectedRecordQuery: \"\","
                    + " expectedResponse: \"Two, \"\"big\"\" ones\", response: \"Two.\", llmCorrect: true)";
            Object id = host.eval("create_evaluation_results_csv_reaction(9, {" + result + "})").getValue();

            ImmutableDictionary[] read = (ImmutableDictionary[]) host.eval("get_data_fabric_chat_evaluation_questions_reaction("
                    + id + ", sys!queryRecordsForMultiRecordsChat())").getValue();
            assertEquals(1, read.length);
            ImmutableDictionary question = read[0];
            assertEquals("8", question.get("questionId").toString());
            // The quotes come back single and the backslash intact, so the CSV quoting was undone
            // exactly.
            assertEquals("Which orders, by \"Acme\", in C:\\sales?", question.get("question").toString());
            ImmutableDictionary[] messages = (ImmutableDictionary[]) ((ImmutableDictionary) question.get("conversationHistory")
                    .getValue()).get("messages").getValue();
            assertEquals(2, messages.length);
            assertEquals("user|llm|Say \"hi\", then stop|false", text(messages[0]));
            assertEquals("system|user|hi, there|true", text(messages[1]));
            ImmutableDictionary latency = (ImmutableDictionary) question.get("latency").getValue();
            assertEquals("7", latency.get("totalLatency").toString());
            // The latency list comes back as an Integer array in its original order.
            assertEquals(List.of(4, 3), List.of((Integer[]) latency.get("interactionLatencies").getValue()));
            assertEquals("Two, \"big\" ones", question.get("expectedResponse").toString());
            assertEquals("Two.", question.get("response").toString());
            assertEquals(true, question.get("llmCorrect").booleanValue());
        } finally {
            System.clearProperty(EVALUATOR);
        }
    }

    /**
     * Joins the four message fields with "|" so each message is compared in one assertion.
     */
    private static String text(ImmutableDictionary message) {
        return message.get("from") + "|" + message.get("to") + "|" + message.get("text") + "|" + message.get("isAnswerType").booleanValue();
    }
}
