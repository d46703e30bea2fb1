/*
 * Represents one evaluation test case: the question, the prior conversation, latency, the expected
 * record query and response, the actual response and the grade. It moves the case between three
 * forms: script dictionaries (toImmutableDictionary and fromMap), record rows that carry only the
 * input fields (fromRecordMap), and CSV rows in DocumentHandler's column order (fromLine). The
 * record is immutable. The nested Builder either assembles new instances or copies existing ones,
 * and evaluateRecordQuery uses it to return a copy with the expected response filled in.
 */
package com.torneno.multirecordschat.evaluation;

import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.multirecordschat.execution.llmaction.LLMActionExecutor;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Map;

/**
 * The component order matches the CSV column order in DocumentHandler.
 */
public record EvaluationQuestion(String questionId, String question, ConversationHistory conversationHistory, Latency latency,
                                 String expectedRecordQuery, String expectedResponse
    , String response, boolean llmCorrect) {

    private static final String QUESTION_ID_KEY = "questionId";
    private static final String QUESTION_KEY = "question";

    private static final String CONVERSATION_HISTORY_KEY = "conversationHistory";

    private static final String LATENCY_KEY = "latency";
    private static final String EXPECTED_RECORD_QUERY_KEY = "expectedRecordQuery";
    private static final String EXPECTED_RESPONSE_KEY = "expectedResponse";
    private static final String RESPONSE_KEY = "response";
    private static final String LLM_CORRECT_KEY = "llmCorrect";
    /**
     * Compared with equalsIgnoreCase, so "TRUE" and "True" also count as true.
     */
    private static final String TRUE = "true";
    private static final Gson gson = new Gson();

    public ImmutableDictionary toImmutableDictionary() {
        // Map.of takes at most ten key/value pairs and eight are used here, so more than two extra
        // fields would need Map.ofEntries. A null history or latency is replaced by a default
        // value so that both keys always have a map.
        Map<String, Value> map = Map.of(
                QUESTION_ID_KEY,
                Type.STRING.valueOf(questionId),
                QUESTION_KEY,
                Type.STRING.valueOf(question),
                CONVERSATION_HISTORY_KEY,
                conversationHistory == null ? getDefaultConversationHistory() : Type.MAP.valueOf(conversationHistory.toImmutableDictionary()),
                LATENCY_KEY,
                latency == null ? getDefaultLatency() : Type.MAP.valueOf(latency.toImmutableDictionary()),
                EXPECTED_RECORD_QUERY_KEY,
                Type.STRING.valueOf(expectedRecordQuery),
                EXPECTED_RESPONSE_KEY,
                Type.STRING.valueOf(expectedResponse),
                RESPONSE_KEY,
                Type.STRING.valueOf(response),
                LLM_CORRECT_KEY,
                Type.getBooleanValue(llmCorrect)
        );

        return ImmutableDictionary.of(map);
    }

    /**
     * Fallback history used when none was recorded: a single message from the user to the LLM that
     * holds the question text and is not marked as an answer. It is an instance method because it
     * reads question.
     */
    private Value<ImmutableDictionary> getDefaultConversationHistory() {
        return Type.MAP.valueOf(new ImmutableDictionary(
                new String[] { "messages" },
                new Value[] { Type.LIST.valueOf(
                        new Value[] {
                                Type.MAP.valueOf(
                                        new ImmutableDictionary(
                                                new String[] { "from", "to", "text", "isAnswerType" },
                                                new Value[] { Value.valueOf(ChatParticipant.USER), Value.valueOf(ChatParticipant.LLM), Value.valueOf(question), Value.FALSE }
                                        )
                                )
                        })
                }
        ));
    }

    /**
     * Fallback latency: a total of 0 and an empty list of interaction latencies.
     */
    private static Value<ImmutableDictionary> getDefaultLatency() {
        return Type.MAP.valueOf(new ImmutableDictionary(
                new String[] { "totalLatency", "interactionLatencies" },
                new Value[] { Type.INTEGER.valueOf(0), Type.LIST.valueOf(new Value [0]) }
        ));
    }

    /**
     * Inverse of toImmutableDictionary. History and latency are rebuilt from their nested
     * dictionaries, the string fields are cast in the given context, and the grade is read
     * straight as a boolean.
     */
    public static EvaluationQuestion fromMap(ImmutableDictionary evalQuestionDict, AppianScriptContext context) {
        ImmutableDictionary convoHistoryDict = Type.MAP.castStorage(evalQuestionDict.get(CONVERSATION_HISTORY_KEY), context);
        ImmutableDictionary latencyDict = Type.MAP.castStorage(evalQuestionDict.get(LATENCY_KEY), context);

        return new EvaluationQuestion.Builder()
                .withQuestionId(Type.STRING.castStorage(evalQuestionDict.get(QUESTION_ID_KEY), context))
                .withQuestion(Type.STRING.castStorage(evalQuestionDict.get(QUESTION_KEY), context))
                .withConversationHistory(ConversationHistory.fromMap(convoHistoryDict, context))
                .withLatency(Latency.fromMap(latencyDict, context))
                .withExpectedRecordQuery(Type.STRING.castStorage(evalQuestionDict.get(EXPECTED_RECORD_QUERY_KEY), context))
                .withExpectedResponse(Type.STRING.castStorage(evalQuestionDict.get(EXPECTED_RESPONSE_KEY), context))
                .withResponse(Type.STRING.castStorage(evalQuestionDict.get(RESPONSE_KEY), context))
                .withLlmCorrect(evalQuestionDict.get(LLM_CORRECT_KEY).booleanValue())
                .build();
    }

    /**
     * Reads only the four input fields from a record row. History, latency and response stay null
     * and llmCorrect stays false, so a later toImmutableDictionary fills in the default history
     * and latency.
     */
    public static EvaluationQuestion fromRecordMap(ImmutableDictionary evalQuestionDict, AppianScriptContext context) {
        return new EvaluationQuestion.Builder()
                .withQuestionId(Type.STRING.castStorage(evalQuestionDict.get(QUESTION_ID_KEY), context))
                .withQuestion(Type.STRING.castStorage(evalQuestionDict.get(QUESTION_KEY), context))
                .withExpectedRecordQuery(Type.STRING.castStorage(evalQuestionDict.get(EXPECTED_RECORD_QUERY_KEY), context))
                .withExpectedResponse(Type.STRING.castStorage(evalQuestionDict.get(EXPECTED_RESPONSE_KEY), context))
                .build();
    }

    /**
     * The indices follow DocumentHandler's header order. Column 7 is optional: a seven-column row
     * gives llmCorrect false, "true" in any case gives true, and any other text gives false.
     */
    public static EvaluationQuestion fromLine(String[] line) {
        String questionId = line[0];
        String question = line[1];
        String conversationHistoryStr = line[2];
        String latencyStr = line[3];
        String expectedRecordQuery = line[4];
        String expectedResponse = line[5];
        String response = line[6];
        boolean llmCorrect = line.length > 7 && TRUE.equalsIgnoreCase(line[7]);

        ConversationHistory conversationHistory;
        Latency latency;
        try {
            // Parses the JSON text that DocumentHandler wrote. A syntax error becomes an
            // AppianScriptException naming the question, for example "...with question ID: q7".
            conversationHistory = gson.fromJson(conversationHistoryStr, ConversationHistory.class);
            latency = gson.fromJson(latencyStr, Latency.class);
        } catch (JsonSyntaxException e) {
            throw new AppianScriptException("Malformed JSON object found in CSV with question ID: " + questionId, e);
        }

        return new EvaluationQuestion.Builder()
                .withQuestionId(questionId)
                .withQuestion(question)
                .withConversationHistory(conversationHistory)
                .withLatency(latency)
                .withExpectedRecordQuery(expectedRecordQuery)
                .withExpectedResponse(expectedResponse)
                .withResponse(response)
                .withLlmCorrect(llmCorrect)
                .build();
    }

    /**
     * Returns a new instance instead of changing this one; only expectedResponse can differ from
     * the original.
     */
    public EvaluationQuestion evaluateRecordQuery(LLMActionExecutor llmActionExecutor, AppianScriptContext context, List<MultiRecordChatRecordType> availableRecordTypes) {
        String expectedResponse;
        // If an expected response has not already been generated, then generate one using expectedRecordQuery
        if (Strings.isNullOrEmpty(this.expectedResponse) && !Strings.isNullOrEmpty(this.expectedRecordQuery)) {
            // Runs the expected query through the LLM action executor under the evaluator source
            // and takes its string output as the expected response.
            expectedResponse = llmActionExecutor.executeLLMAction(this.expectedRecordQuery,
                    context, availableRecordTypes, MultiRecordsChatSource.MRC_EVALUATOR)
                    .getString(MultiRecordsChatSource.MRC_EVALUATOR);

        } else {
            // Used when an expected response already exists or no query is available. For example,
            // an empty response together with an empty query stays empty.
            expectedResponse = this.expectedResponse;
        }
        return new EvaluationQuestion.Builder(this).withExpectedResponse(expectedResponse).build();
    }

    /**
     * Mutable counterpart of the record. The fields start as null (llmCorrect as false) until a
     * with-method sets them, and build copies them into a new record.
     */
    public static final class Builder {
        private String questionId;
        private String question;
        private ConversationHistory conversationHistory;
        private Latency latency;
        private String expectedRecordQuery;
        private String expectedResponse;
        private String response;
        private boolean llmCorrect;

        public Builder() {
        }

        /**
         * Copies every component, so a chain such as withExpectedResponse changes only the field
         * it sets.
         */
        public Builder(EvaluationQuestion evaluationQuestion) {
            this.questionId = evaluationQuestion.questionId;
            this.question = evaluationQuestion.question;
            this.conversationHistory = evaluationQuestion.conversationHistory;
            this.latency = evaluationQuestion.latency;
            this.expectedRecordQuery = evaluationQuestion.expectedRecordQuery;
            this.expectedResponse = evaluationQuestion.expectedResponse;
            this.response = evaluationQuestion.response;
            this.llmCorrect = evaluationQuestion.llmCorrect;
        }

        public Builder withQuestionId(String questionId) {
            this.questionId = questionId;
            return this;
        }

        public Builder withQuestion(String question) {
            this.question = question;
            return this;
        }

        public Builder withConversationHistory(ConversationHistory conversationHistory) {
            this.conversationHistory = conversationHistory;
            return this;
        }

        public Builder withLatency(Latency latency) {
            this.latency = latency;
            return this;
        }

        public Builder withExpectedRecordQuery(String expectedRecordQuery) {
            this.expectedRecordQuery = expectedRecordQuery;
            return this;
        }

        public Builder withExpectedResponse(String expectedResponse) {
            this.expectedResponse = expectedResponse;
            return this;
        }

        public Builder withResponse(String response) {
            this.response = response;
            return this;
        }

        public Builder withLlmCorrect(boolean llmCorrect) {
            this.llmCorrect = llmCorrect;
            return this;
        }

        public EvaluationQuestion build() {
            return new EvaluationQuestion(questionId, question, conversationHistory, latency, expectedRecordQuery,
                    expectedResponse, response, llmCorrect);
        }
    }
}
