/*
 * Builds the two pipeline stages from collaborators supplied once at construction, so each caller
 * only has to provide the prompt manager for the stage it wants. Each build call returns a new
 * stage object. The factory keeps no per-call state, so the configuration, LLM invoker factory and
 * tracer are shared by every stage it builds.
 */
package com.torneno.multirecordschat.execution.pipeline;

import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.LLMInvokerFactory;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.ReactConversationManager;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.multirecordschat.execution.schema.RecordSchemaTextGenerator;
import com.torneno.multirecordschat.execution.schema.SchemaReductionRecordTypeExtractor;
import com.torneno.tracing.SafeTracer;

public class PipelineStageFactoryImpl implements PipelineStageFactory {

    /**
     * Set once in the constructor and only read afterwards. Several are handed to both kinds of
     * stage.
     */
    private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;
    private final LLMInvokerFactory llmInvokerFactory;
    private final ReactConversationManager reactConversationManager;
    private final RecordSchemaTextGenerator recordSchemaTextGenerator;
    private final SchemaReductionRecordTypeExtractor recordTypeExtractor;
    private final SafeTracer tracer;

    public PipelineStageFactoryImpl(
            MultiRecordsChatConfiguration multiRecordsChatConfiguration,
            LLMInvokerFactory llmInvokerFactory,
            ReactConversationManager reactConversationManager,
            RecordSchemaTextGenerator recordSchemaTextGenerator,
            SchemaReductionRecordTypeExtractor recordTypeExtractor,
            SafeTracer tracer
    ) {
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
        this.llmInvokerFactory = llmInvokerFactory;
        this.reactConversationManager = reactConversationManager;
        this.recordSchemaTextGenerator = recordSchemaTextGenerator;
        this.recordTypeExtractor = recordTypeExtractor;
        this.tracer = tracer;
    }

    /**
     * @param promptManager for the ReactPrompt
     * @return a ReactPromptingStage
     */
    @Override
    public PipelineStage<MultiRecordsChatConversation> buildReactPromptingStage(PromptManager promptManager) {

        // The prompt manager given here serves the stage twice: it renders the ReAct system
        // prompt, and it is passed to the LLM invoker factory.
        return new ReactPromptingStage(
                multiRecordsChatConfiguration,
                llmInvokerFactory,
                promptManager,
                reactConversationManager,
                tracer
        );
    }

    /**
     * @param promptManager for the SchemaReductionPrompt
     * @return a SchemaReductionStage
     */
    @Override
    public PipelineStage<MultiRecordsChatConversation> buildSchemaReductionStage(PromptManager promptManager) {

        // The argument order differs from the ReAct stage constructor. The schema text generator
        // comes second and the LLM invoker factory fourth, so these positions must match
        // SchemaReductionStage's constructor signature.
        return new SchemaReductionStage(
                multiRecordsChatConfiguration,
                recordSchemaTextGenerator,
                promptManager,
                llmInvokerFactory,
                recordTypeExtractor,
                tracer
        );
    }

}
