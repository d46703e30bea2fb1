/*
 * Exposes a one-argument expression function that returns the stored evaluation results for a job
 * UUID. It runs the same feature toggle check as the initialize function first. It holds no state
 * beyond its injected collaborators, so each call reads the store afresh.
 */
package com.torneno.multirecordschat.evaluation.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.multirecordschat.evaluation.EvaluationResultsStore;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollDataFabricChatEvaluationResultsFunction extends Function {

  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(PollDataFabricChatEvaluationResultsFunction.class);
  /**
   * A single keyword, read at value[0] in eval.
   */
  private static final String[] KEYWORDS = new String[] { "jobUuid" };
  private static final String FN_NAME = "pollDataFabricChatEvaluationResultsFunction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient FeatureToggleClient featureToggleClient;
  private final transient EvaluationResultsStore evaluationResultsStore;

  public PollDataFabricChatEvaluationResultsFunction(FeatureToggleClient featureToggleClient,
                                                     EvaluationResultsStore evaluationResultsStore) {
    this.featureToggleClient = featureToggleClient;
    this.evaluationResultsStore = evaluationResultsStore;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The toggle is checked before the argument count, so a disabled feature fails even a badly
    // formed call.
    if (!featureToggleClient.isFeatureEnabled("ae.intelligent-record-assistant.multi-records-chat.evaluator")) {
      LOG.error("Function not allowed, engineering feature toggle is off");
      throw new AppianRuntimeException(ErrorCode.FEATURE_TOGGLED_OFF);
    }
    check(value, 1, 1);
    
    // A malformed string makes UUID.fromString throw IllegalArgumentException instead of returning
    // an empty result.
    UUID jobUuid = UUID.fromString(Type.STRING.castStorage(value[0], context));

    // Looks up the same job UUID that the initialize function passes to addResult, and returns the
    // store's Value directly.
    return evaluationResultsStore.getResults(jobUuid);
  }
}
