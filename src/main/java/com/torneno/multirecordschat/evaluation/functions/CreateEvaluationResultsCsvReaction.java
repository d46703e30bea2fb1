package com.torneno.multirecordschat.evaluation.functions;

import com.torneno.content.api.ContentDocument;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.features.FeatureToggleClient;
import com.torneno.multirecordschat.evaluation.DocumentHandler;
import com.torneno.multirecordschat.evaluation.EvaluationQuestion;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaction function to create a CSV file containing the evaluation results of a data fabric chat
 * action on evaluation questions.
 */
public class CreateEvaluationResultsCsvReaction implements ContextDependentReactionFunction {

  private static final Logger LOG = LoggerFactory.getLogger(
      CreateEvaluationResultsCsvReaction.class);
  private static final String CREATE_EVALUATION_RESULTS_CSV_REACTION = "create_evaluation_results_csv_reaction";
  private static final String EVALUATION_TOGGLE =
      "ae.intelligent-record-assistant.multi-records-chat.evaluator";

  private final FeatureToggleClient featureToggleClient;
  private final DocumentHandler documentHandler;

  public CreateEvaluationResultsCsvReaction(
      FeatureToggleClient featureToggleClient,
      DocumentHandler documentHandler) {
    this.featureToggleClient = featureToggleClient;
    this.documentHandler = documentHandler;
  }

  @Override
  public String getKey() {
    return CREATE_EVALUATION_RESULTS_CSV_REACTION;
  }

  /**
   * Activates a reaction that creates a new CSV file in the same directory as the input
   * CSV file.
   *
   * <p>The new CSV file contains the provided evaluation results.
   *
   * @param value              CSV file ID; List of evaluation results
   * @return new CSV file ID
   */
  @Override
  public Value activate(Value[] value, AppianScriptContext context) {
    // The toggle is checked before the argument count, so with it off every call fails with
    // FEATURE_TOGGLED_OFF whatever the arguments.
    if (!featureToggleClient.isFeatureEnabled(EVALUATION_TOGGLE)) {
      LOG.error("Reaction not allowed, engineering feature toggle is off");
      throw new AppianRuntimeException(ErrorCode.FEATURE_TOGGLED_OFF);
    }

    // Exactly two arguments are expected: the input document ID as an Integer, then the list of
    // evaluation result dictionaries. A non-Integer ID fails the cast below.
    ParameterCountException.check(value, 2, 2);

    // 1. download evaluation CSV file
    Long documentId = ((Integer) value[0].getValue()).longValue();
    // The input document is used only for its parent folder and name. For example, a document
    // named questions yields a new csv named questions_withLLMResponses.
    ContentDocument inputDocument = documentHandler.downloadDocument(documentId);

    // 2. deserialize evaluation results
    // the evaluation results returned from the function will be of type List of Dictionary
    // for each individual EvaluationQuestion case
    ImmutableDictionary[] evaluationResultDicts = Type.LIST_OF_MAP
        .castStorage(value[1], context.getSession());
    // Each dictionary must have the shape EvaluationQuestion.fromMap reads. Input order is kept.
    List<EvaluationQuestion> evaluationResults = Arrays.stream(evaluationResultDicts)
        .map(qDict -> EvaluationQuestion.fromMap(qDict, context))
        .collect(Collectors.toCollection(ArrayList::new));

    // 3. create new CSV file in same directory
    // named after the input document with _withLLMResponses appended
    ContentDocument updatedDocument  = new ContentDocument(inputDocument.parent(),
        String.format("%s_withLLMResponses", inputDocument.name()), "csv", null, null);

    // 4. create and write evaluation results to CSV file
    Long updatedDocumentId = documentHandler.writeEvaluationQuestionsToDocument(
        updatedDocument, evaluationResults);

    // The new document ID is narrowed to int to match the Integer argument type, so IDs beyond int
    // range do not fit.
    return Type.INTEGER.valueOf(updatedDocumentId.intValue());
  }
}
