package com.torneno.multirecordschat.evaluation.functions;

import au.com.bytecode.opencsv.CSVReader;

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
import com.torneno.multirecordschat.execution.llmaction.LLMActionExecutor;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordTypeConverter;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaction to load a list of evaluation questions from a provided CSV document.
 *
 * <p>Returns a list of evaluation question Appian objects given the provided data structure.
 * Alternatively loads them from a provided list of evaluation question dictionaries.
 */
public class GetDataFabricChatEvaluationQuestionsReaction implements ContextDependentReactionFunction {

  private static final Logger LOG = LoggerFactory.getLogger(
      GetDataFabricChatEvaluationQuestionsReaction.class);
  private static final String GET_DATA_FABRIC_CHAT_EVALUATION_QUESTIONS_REACTION = "get_data_fabric_chat_evaluation_questions_reaction";
  private static final String EVALUATION_TOGGLE =
      "ae.intelligent-record-assistant.multi-records-chat.evaluator";

  private final FeatureToggleClient featureToggleClient;
  private final DocumentHandler documentHandler;
  private final LLMActionExecutor llmActionExecutor;

  public GetDataFabricChatEvaluationQuestionsReaction(
      FeatureToggleClient featureToggleClient,
      DocumentHandler documentHandler,
      LLMActionExecutor llmActionExecutor) {
    this.featureToggleClient = featureToggleClient;
    this.documentHandler = documentHandler;
    this.llmActionExecutor = llmActionExecutor;
  }

  @Override
  public String getKey() {
    return GET_DATA_FABRIC_CHAT_EVALUATION_QUESTIONS_REACTION;
  }

  /**
   * Reaction to return a list of Evaluation Questions from a provided CSV document.
   *
   * @param value Document ID or list of evaluation question dictionaries; List of Records Available
   * @return List of evaluation question dictionaries identical in format
   *     to the input file with the appended expected record query and
   *     scope.
   */
  @Override
  public Value activate(Value[] value, AppianScriptContext context) {
    // The toggle is checked before the argument count, so with it off every call fails with
    // FEATURE_TOGGLED_OFF whatever the arguments.
    if (!featureToggleClient.isFeatureEnabled(EVALUATION_TOGGLE)) {
      LOG.error("Reaction not allowed, engineering feature toggle is off");
      throw new AppianRuntimeException(ErrorCode.FEATURE_TOGGLED_OFF);
    }

    ParameterCountException.check(value, 2, 2);
    // The available record types are converted first because every question below is evaluated
    // against them.
    ImmutableDictionary[] availableRecordTypesInput = Type.LIST_OF_MAP
        .castStorage(value[1], context);

    List<MultiRecordChatRecordType> availableRecordTypesList =
        MultiRecordChatRecordTypeConverter.convert(availableRecordTypesInput);

    // input values could be either a Document ID or a List of Dictionary (record data)
    List<EvaluationQuestion> evaluationQuestions;
    // An Integer first argument is taken as a document ID. Any other type must cast to a list of
    // dictionaries in record form.
    if (Type.INTEGER.equals(value[0].getType())) {
      Long documentId = ((Integer) value[0].getValue()).longValue();
      ContentDocument inputDocument = documentHandler.downloadDocument(documentId);
      evaluationQuestions = getEvaluationQuestionsFromDocument(inputDocument);
    } else {
      evaluationQuestions = getEvaluationQuestionsFromRecord(
          Type.LIST_OF_MAP
          .castStorage(value[0], context),
          context);
    }

    // Each question goes through evaluateRecordQuery with the executor and the available record
    // types before conversion. The output has one dictionary per question, in input order.
    ImmutableDictionary[] convertedEvaluationQuestions = evaluationQuestions
        .stream()
        .map(evaluationQuestion -> evaluationQuestion.evaluateRecordQuery(
            llmActionExecutor,
            context,
            availableRecordTypesList))
        .map(EvaluationQuestion::toImmutableDictionary)
        .toArray(ImmutableDictionary[]::new);

    return Type.LIST_OF_MAP.valueOf(convertedEvaluationQuestions);
  }

  // function to handle the input value of a list of dictionary which details the evaluation question
  private static List<EvaluationQuestion> getEvaluationQuestionsFromRecord(
      ImmutableDictionary[] evaluationQuestionsMap,
      AppianScriptContext context) {
    // One question is built per dictionary, in input order, and an empty array gives an empty
    // list.
    List<EvaluationQuestion> evaluationQuestionsList = new ArrayList<>();
    for (ImmutableDictionary evaluationQuestion : evaluationQuestionsMap) {
      evaluationQuestionsList.add(EvaluationQuestion.fromRecordMap(evaluationQuestion, context));
    }
    return evaluationQuestionsList;
  }

  /**
   * Every CSV row after the header becomes one question, so a file with only a header gives an
   * empty list.
   */
  private List<EvaluationQuestion> getEvaluationQuestionsFromDocument(ContentDocument document) {
    // The reader uses a comma separator and double-quote quoting, and skips one line for the
    // header. NUL is the escape character, so backslashes in cells are read literally.
    // read in the evaluation questions, skipping the header line
    try (CSVReader csvReader = new CSVReader(
          new InputStreamReader(document.getInputStream(), StandardCharsets.UTF_8),
          ',', '"', '\0', 1)) {
      List<String[]> csvLines = csvReader.readAll();
      return deserializeCsvLines(csvLines);
    } catch (IOException | AppianStorageException e) {
      // Read and storage failures both surface as GENERIC_RUNTIME_ERROR, and the cause appears
      // only in the log.
      String message = "Error reading CSV document and converting to evaluation test cases";
      LOG.error(message, e);
      throw new AppianRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR, message);
    }
  }

  /**
   * Rows map one-to-one and in order. Each row must have the layout EvaluationQuestion.fromLine
   * reads.
   */
  static List<EvaluationQuestion> deserializeCsvLines(List<String[]> csvLines) {
    List<EvaluationQuestion> evaluationQuestions = new ArrayList<>();
    for (String[] line : csvLines) {
      evaluationQuestions.add(EvaluationQuestion.fromLine(line));
    }
    return evaluationQuestions;
  }
}
