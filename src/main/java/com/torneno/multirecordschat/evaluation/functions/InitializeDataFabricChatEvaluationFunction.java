/*
 * Runs a list of chat evaluation questions for one job and records each outcome in an
 * EvaluationResultsStore under the job UUID. eval checks a feature toggle and converts the five
 * keyword arguments into a question queue, record types and pipeline stage overrides. It then
 * hands them to evaluateQuestions, which submits the questions in batches to a shared thread pool
 * and waits for each batch before starting the next. Each task builds a conversation, runs the
 * evaluator and adds the updated question to the store, and a failed task is logged and skipped.
 * The call blocks until the queue is drained or the waiting thread is interrupted.
 */
package com.torneno.multirecordschat.evaluation.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.multirecordschat.evaluation.EvaluationQuestion;
import com.torneno.multirecordschat.evaluation.EvaluationResultsStore;
import com.torneno.multirecordschat.evaluation.EvaluatorExecutionHandler;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.UserMessagePostProcessingUtils;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageOverrides;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordTypeConverter;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.MultiRecordsChatDebugToolOverrides;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeDataFabricChatEvaluationFunction extends Function {
  
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(InitializeDataFabricChatEvaluationFunction.class);
  /**
   * The *_INDEX constants below must match the positions in this array, because eval reads value[]
   * by those indexes.
   */
  private static final String[] KEYWORDS = new String[] { "jobUuid", "evaluationQuestions", "availableRecordTypes", "overrides", "batchSize"};
  private static final int JOB_UUID_INDEX = 0;
  private static final int EVALUATION_QUESTIONS_INDEX = 1;
  private static final int AVAILABLE_RECORD_TYPES_INDEX = 2;
  private static final int OVERRIDES_INDEX = 3;
  private static final int BATCH_SIZE_INDEX = 4;

  private static final String FN_NAME = "initializeDataFabricChatEvaluationFunction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final int MAX_CONCURRENT_THREADS = 20;

  /**
   * Transient, so these collaborators and the pool are left out when the function is serialized;
   * they are set only by the constructor.
   */
  private final transient FeatureToggleClient featureToggleClient;
  private final transient EvaluatorExecutionHandler evaluatorExecutionHandler;
  private final transient EvaluationResultsStore evaluationResultsStore;
  private final transient ExecutorService executorService;

  public InitializeDataFabricChatEvaluationFunction(FeatureToggleClient featureToggleClient,
                                                   EvaluatorExecutionHandler evaluatorExecutionHandler,
                                                   EvaluationResultsStore evaluationResultsStore) {
    this.featureToggleClient = featureToggleClient;
    this.evaluatorExecutionHandler = evaluatorExecutionHandler;
    this.evaluationResultsStore = evaluationResultsStore;
    // One fixed pool of 20 threads per instance, shared by every call; a batch larger than 20
    // queues its extra tasks, so at most 20 questions run at once.
    this.executorService = Executors.newFixedThreadPool(MAX_CONCURRENT_THREADS);
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Rejected before any argument is read; the poll function checks the same toggle key.
    if (!featureToggleClient.isFeatureEnabled("ae.intelligent-record-assistant.multi-records-chat.evaluator")) {
      LOG.error("Function not allowed, engineering feature toggle is off");
      throw new AppianRuntimeException(ErrorCode.FEATURE_TOGGLED_OFF);
    }

    // The keyword count is passed as both bounds, so all five arguments are expected.
    check(value, KEYWORDS.length, KEYWORDS.length);

    // A malformed job UUID string makes UUID.fromString throw IllegalArgumentException before any
    // question runs.
    UUID jobUuid = UUID.fromString(Type.STRING.castStorage(value[JOB_UUID_INDEX], context));
    ImmutableDictionary[] evaluationQuestionsInput = Type.LIST_OF_MAP.castStorage(value[EVALUATION_QUESTIONS_INDEX], context);
    ImmutableDictionary[] availableRecordTypesInput = Type.LIST_OF_MAP.castStorage(value[AVAILABLE_RECORD_TYPES_INDEX], context);
    MultiRecordsChatDebugToolOverrides chatDebugToolOverrides = new MultiRecordsChatDebugToolOverrides(value[OVERRIDES_INDEX]);
    int batchSize = Type.INTEGER.castStorage(value[BATCH_SIZE_INDEX], context);
    // All questions are converted up front, before any task is submitted, and the deque keeps
    // their input order for polling.
    Queue<EvaluationQuestion> evaluationQuestions = new ArrayDeque<>(Arrays.stream(evaluationQuestionsInput)
            .map(questionDict -> EvaluationQuestion.fromMap(questionDict, context))
            .toList());
    List<MultiRecordChatRecordType> availableRecordTypes = MultiRecordChatRecordTypeConverter.convert(availableRecordTypesInput);
    List<PipelineStageOverrides> pipelineStageOverridesList = PipelineStageOverrides.getPipelineStageOverridesListFromDebugToolOverrides(chatDebugToolOverrides);

    evaluateQuestions(jobUuid, evaluationQuestions, availableRecordTypes, pipelineStageOverridesList, batchSize, context);

    // Returns TRUE even when questions failed or waiting was interrupted; outcomes are read back
    // through the results store.
    return Value.TRUE;
  }

  private void evaluateQuestions(UUID jobUuid, Queue<EvaluationQuestion> evaluationQuestions, List<MultiRecordChatRecordType> availableRecordTypes,
                                 List<PipelineStageOverrides> pipelineStageOverridesList, int batchSize, AppianScriptContext context) {
    while (!evaluationQuestions.isEmpty()) {
      // at least one question per batch so the queue always drains
      final int currentBatchSize = Math.max(1, Math.min(batchSize, evaluationQuestions.size()));
      // The latch count equals the number of tasks submitted below, because currentBatchSize never
      // exceeds the queue size; a larger count would leave await waiting forever.
      final CountDownLatch latch = new CountDownLatch(currentBatchSize);
      for (int i = 0; i < currentBatchSize && !evaluationQuestions.isEmpty(); i++) {
        final EvaluationQuestion question = evaluationQuestions.poll();
        executorService.submit(() -> {
          try {
            // Each task builds its own conversation from the question's message history, while
            // availableRecordTypes, the overrides list and the script context are shared by all
            // concurrent tasks.
            MultiRecordsChatConversation conversation = new MultiRecordsChatConversation(question.conversationHistory().messages(), availableRecordTypes, context, MultiRecordsChatSource.MRC_EVALUATOR);
            UserMessagePostProcessingUtils.splitUserMessageAddingClarificationReminder(conversation);
            EvaluationQuestion updatedEvaluationQuestion = evaluatorExecutionHandler.executeQuestionEvaluation(question, conversation, pipelineStageOverridesList);
            evaluationResultsStore.addResult(jobUuid, updatedEvaluationQuestion);
          } catch (Exception e) {
            LOG.error("Encountered exception when running a question", e);
          } finally {
            // Counted down in finally so that await returns even when the task throws.
            latch.countDown();
          }
        });
      }
      try {
        // Blocks the calling thread until every task in this batch has finished, so batches never
        // overlap.
        latch.await();
      } catch (InterruptedException e) {
        LOG.error("Error while waiting for batch to complete", e);
        Thread.currentThread().interrupt();
        // Restores the interrupt flag and stops, so questions still in the queue are never
        // evaluated.
        break;
      }
    }
  } 
}
