/*
 * Expression function that runs one chat turn. It validates the conversation, available record
 * types and debug tool overrides, then converts them into a MultiRecordsChatConversation tagged
 * with the PROCESS_HQ source. It hands that conversation to MultiRecordsChatPipeline along with
 * stage overrides derived from the debug settings. Before the pipeline runs, the conversation
 * passes through UserMessagePostProcessingUtils and pre-interaction metrics are recorded;
 * afterwards, post-interaction metrics, the LLM request count and the elapsed time are logged. The
 * updated conversation's messages come back as a list of maps, and all of it runs inside one
 * tracing span.
 */
package com.torneno.multirecordschat.execution.functions.llminvokers;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.MultiRecordsChatDebugToolOverridesConstants;
import com.torneno.multirecordschat.ChatMessageMapper;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.UserMessagePostProcessingUtils;
import com.torneno.multirecordschat.execution.pipeline.MultiRecordsChatPipeline;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageOverrides;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordTypeConverter;
import com.torneno.multirecordschat.metrics.InteractionTimesHistogram;
import com.torneno.multirecordschat.metrics.LLMRequestsPerInteractionHistogram;
import com.torneno.multirecordschat.metrics.MultiRecordsChatProductMetrics;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.cdt.value.MultiRecordsChatDebugToolOverrides;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class InvokeMultiRecordsChatPromptPipelineFunction extends Function {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "invokeMultiRecordsChatPromptPipeline";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /*
  * Invokes the Multirecords Chat Prompt Pipeline to generate a response to a user question.
  *
  * Invalid argument types cause a ScriptException.
  */
  private static final String CONVERSATION_PARAM = "conversation";
  private static final String AVAILABLE_RECORD_TYPES_PARAM = "availableRecordTypes";
  private static final String DEBUG_TOOL_OVERRIDES_PARAM = "overrides";
  /**
   * The order here must match CONVERSATION_INDEX, AVAILABLE_RECORD_TYPES_INDEX and
   * OVERRIDES_INDEX. Reordering either one makes eval read the wrong argument.
   */
  private static final String[] KEYWORDS = { CONVERSATION_PARAM, AVAILABLE_RECORD_TYPES_PARAM, DEBUG_TOOL_OVERRIDES_PARAM };
  private static final int CONVERSATION_INDEX = 0;
  private static final int AVAILABLE_RECORD_TYPES_INDEX = 1;
  private static final int OVERRIDES_INDEX = 2;

  private final transient MultiRecordsChatPipeline pipeline;
  private final transient SafeTracer tracer;

  public InvokeMultiRecordsChatPromptPipelineFunction(MultiRecordsChatPipeline pipeline, SafeTracer tracer) {
    this.pipeline = pipeline;
    this.tracer = tracer;
    // Hands KEYWORDS to the base Function; eval still reads each argument through the fixed
    // indexes above.
    setKeywords(KEYWORDS);
  }

  @Override
  public Value<ImmutableDictionary[]> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    try (CloseableSpan span = tracer.createCloseableSpan("MRC Invoke Prompt Pipeline Function")) {
      // Passes the keyword count as both bounds of the argument count check, so all three
      // arguments must be present before any index below is read.
      check(value, KEYWORDS.length, KEYWORDS.length);

      // Only the record types and the overrides are type-checked up front; the conversation is
      // left to castStorage below.
      if (!Type.isType(Type.LIST_OF_MAP, value[AVAILABLE_RECORD_TYPES_INDEX].getType())) {
        throw new ScriptException(String.format("Illegal arguments provided for available record types: %s",
          value[AVAILABLE_RECORD_TYPES_INDEX].getType()));
      }

      if (!Type.isType(Type.getType(MultiRecordsChatDebugToolOverridesConstants.QNAME),
        value[OVERRIDES_INDEX].getType())) {
        throw new ScriptException(String.format("Illegal arguments provided for debug tool overrides: %s",
          value[OVERRIDES_INDEX].getType()));
      }

      // The stopwatch starts after validation, so the logged interaction time covers conversion,
      // post-processing, the pipeline and metrics, but not the argument checks.
      Stopwatch stopwatch = Stopwatch.createStarted();
      ImmutableDictionary[] thread = Type.LIST_OF_MAP.castStorage(value[CONVERSATION_INDEX], context);
      ImmutableDictionary[] availableRecordTypesInput = Type.LIST_OF_MAP.castStorage(
        value[AVAILABLE_RECORD_TYPES_INDEX], context);
      List<MultiRecordChatRecordType> availableRecordTypesList = MultiRecordChatRecordTypeConverter.convert(
        availableRecordTypesInput);
      // The raw overrides value is wrapped as a typed CDT, then turned into per-stage overrides
      // further down.
      MultiRecordsChatDebugToolOverrides debugToolOverrides = new MultiRecordsChatDebugToolOverrides(
        value[OVERRIDES_INDEX]);

      // Collecting into an ArrayList gives a list known to be mutable; Collectors.toList makes no
      // such guarantee.
      MultiRecordsChatConversation existingConversation = new MultiRecordsChatConversation(
        Arrays.stream(thread)
          .map(ChatMessageMapper::fromMap)
          .collect(Collectors.toCollection(ArrayList::new)),
        availableRecordTypesList,
        context,
        MultiRecordsChatSource.PROCESS_HQ
      );

      // This runs before the metrics and the pipeline, so both see the conversation as
      // post-processed.
      UserMessagePostProcessingUtils.splitUserMessageAddingClarificationReminder(existingConversation);

      List<PipelineStageOverrides> pipelineStageOverridesList = PipelineStageOverrides
        .getPipelineStageOverridesListFromDebugToolOverrides(debugToolOverrides);

      // Pre-interaction metrics read the conversation passed in; post-interaction metrics read the
      // one the pipeline returns, which may be a different object.
      MultiRecordsChatProductMetrics.recordPreInteractionProductMetrics(existingConversation);
      MultiRecordsChatConversation updatedConversation = pipeline.executePipeline(
        existingConversation,
        pipelineStageOverridesList);
      MultiRecordsChatProductMetrics.recordPostInteractionProductMetrics(updatedConversation);

      LLMRequestsPerInteractionHistogram.logNumRequests(updatedConversation.getNumLlmRequests());
      // elapsed(SECONDS) truncates, so a 2.9-second interaction is logged as 2.
      InteractionTimesHistogram.logInteractionTime(stopwatch.elapsed(TimeUnit.SECONDS));

      // Only the messages are returned; other state of the updated conversation, such as the LLM
      // request count, is used only for the metrics above.
      return Type.LIST_OF_MAP.valueOf(updatedConversation.getMessages().stream()
        .map(ChatMessageMapper::toImmutableDictionary)
        .toArray(ImmutableDictionary[]::new));
    }
  }
}
