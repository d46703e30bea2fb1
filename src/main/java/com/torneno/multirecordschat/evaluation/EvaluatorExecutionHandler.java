package com.torneno.multirecordschat.evaluation;

import com.appian.copilot.consumer.models.ChatMessage;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageOverrides;
import com.torneno.multirecordschat.metrics.InteractionTimesHistogram;
import com.google.common.base.Stopwatch;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes data fabric chat action on an evaluation question and
 * performs evaluation to check against expected result.
 *
 */
public class EvaluatorExecutionHandler {

  private static final Logger LOG = LoggerFactory.getLogger(EvaluatorExecutionHandler.class);
  private static final String ANSWER_IN_CASE_OF_ERROR =
      "An error occurred during the LLM execution of this question";

  private static final Gson gson = new Gson();

  private final EvaluationLlmInteractionHandler evaluationLlmInteractionHandler;
  private final LLMAutograder llmAutograder;

  public EvaluatorExecutionHandler(
      EvaluationLlmInteractionHandler evaluationLlmInteractionHandler,
      LLMAutograder llmAutograder) {
    this.evaluationLlmInteractionHandler = evaluationLlmInteractionHandler;
    this.llmAutograder = llmAutograder;
  }

  /**
   * Executes the data fabric chat action on the provided evaluation question with the
   * provided data fabric pipeline stage overrides specified.
   * @param evaluationQuestion the evaluation question to run interaction on
   * @param conversation the pre-existing conversation to execute with
   * @param pipelineStageOverridesList the optional pipeline stage overrides for the
   *                                   LLM interaction
   * @return the updated evaluation question with the LLM response and the
   *     historical message chain that the LLM generated that led to that
   *     answer.
   */
  public EvaluationQuestion executeQuestionEvaluation(
      EvaluationQuestion evaluationQuestion,
      MultiRecordsChatConversation conversation,
      List<PipelineStageOverrides> pipelineStageOverridesList) {
    // Stored latency is the base. Each executed turn adds its seconds to the total and appends one
    // entry: total 5 with [5], plus a 3 s turn, gives total 8 with [5, 3].
    LOG.info("----- STARTING EVALUATION FOR QUESTION ID: {} -----",
        evaluationQuestion.questionId());
    // Start latency stopwatch.
    Stopwatch stopwatch = Stopwatch.createStarted();

    // Read stored latency.
    Latency existingLatency = evaluationQuestion.latency();
    Long totalLatency = existingLatency.totalLatency();
    List<Long> updatedInteractionLatencies = existingLatency.interactionLatencies();

    // These values are kept when no interaction runs, so a conversation already waiting on the
    // user keeps its earlier answer and grade.
    String updatedResponse = evaluationQuestion.response();
    boolean llmCorrect = evaluationQuestion.llmCorrect();

    // Executes the LLM interaction if the conversation is awaiting for the LLM response. If it is
    // awaiting a user response instead, no interaction is executed and the existing response
    // is retained accordingly.
    if (!conversation.isLastMessageToUser()) {
      Long interactionLatency;
      try {
        conversation = evaluationLlmInteractionHandler.updateConversationWithLlmInteraction(
            conversation, pipelineStageOverridesList);
        // Elapsed time is read before autograding, so grading time is not counted. Seconds are
        // truncated, so 1.9 s is recorded as 1.
        interactionLatency = stopwatch.elapsed(TimeUnit.SECONDS);
        InteractionTimesHistogram.logInteractionTime(interactionLatency);
        // update the latest llm answer with the last added message
        ChatMessage lastMessage = conversation.getLastMessage();
        updatedResponse = lastMessage.getText();
        llmCorrect = llmAutograder.isLlmCorrect(evaluationQuestion.question(),
            evaluationQuestion.expectedResponse(), updatedResponse);
      } catch (ScriptException e) {
        LOG.error(
            "Error running interaction for question with id {}",
            evaluationQuestion.questionId(), e);
        // This path is taken when either the pipeline or the autograder throws. If the autograder
        // threw, the elapsed time includes the grading call and the pipeline's answer is replaced
        // by the error text.
        interactionLatency = stopwatch.elapsed(TimeUnit.SECONDS);
        InteractionTimesHistogram.logInteractionTime(interactionLatency);
        updatedResponse = ANSWER_IN_CASE_OF_ERROR;
        llmCorrect = false;
      }

      totalLatency += interactionLatency;
      updatedInteractionLatencies.add(interactionLatency);
    }

    // History comes from the possibly updated conversation, so it includes the newly added LLM
    // message.
    EvaluationQuestion updatedEvaluationQuestion =
        new EvaluationQuestion.Builder(evaluationQuestion)
            .withConversationHistory(new ConversationHistory(conversation.getMessages()))
            .withLatency(new Latency(totalLatency, updatedInteractionLatencies))
            .withResponse(updatedResponse)
            .withLlmCorrect(llmCorrect)
            .build();
    LOG.info("----- EVALUATION RESULTS FOR QUESTION ID: {} -----",
        evaluationQuestion.questionId());
    String updatedQuestionJson = gson.toJson(updatedEvaluationQuestion);
    LOG.info(updatedQuestionJson);
    return updatedEvaluationQuestion;
  }
}
