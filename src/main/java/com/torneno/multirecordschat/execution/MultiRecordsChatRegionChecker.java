/*
 * Reports whether the current deployment can serve multi-record chat by asking each of the three
 * prompt managers for its default Claude model id. Any UnavailableModelException marks the region
 * as unsupported.
 */
package com.torneno.multirecordschat.execution;

import com.torneno.multirecordschat.execution.exceptions.UnavailableModelException;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.multirecordschat.execution.prompt.explanation.ExplanationPromptManager;
import com.torneno.multirecordschat.execution.prompt.react.ReactPromptManager;
import com.torneno.multirecordschat.execution.prompt.schemareduction.SchemaReductionPromptManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiRecordsChatRegionChecker {
  private static final Logger LOG = LoggerFactory.getLogger(MultiRecordsChatRegionChecker.class);
  private final SchemaReductionPromptManager schemaReductionPromptManager;
  private final ReactPromptManager reactPromptManager;
  private final ExplanationPromptManager explanationPromptManager;

  public MultiRecordsChatRegionChecker(SchemaReductionPromptManager schemaReductionPromptManager, ReactPromptManager reactPromptManager,
                                       ExplanationPromptManager explanationPromptManager) {
    this.schemaReductionPromptManager = schemaReductionPromptManager;
    this.reactPromptManager = reactPromptManager;
    this.explanationPromptManager = explanationPromptManager;
  }

  /**
   * Returns true only if the schema-reduction, ReAct and explanation prompt managers all resolve a
   * default model.
   */
  public boolean isRegionSupported() {
    return arePromptManagersSupported(List.of(schemaReductionPromptManager, reactPromptManager, explanationPromptManager));
  }
  private boolean arePromptManagersSupported(List<PromptManager> promptManagers) {
    // The try wraps the whole loop, so the first manager that throws stops the check and the
    // managers after it are not queried. The returned id is discarded, because only the exception
    // matters. Any other exception is not caught and passes to the caller.
    try {
      for (PromptManager promptManager : promptManagers) {
        promptManager.getDefaultClaudeModelId();
      }
    } catch (UnavailableModelException e) {
      LOG.info("Current bedrock region does not support default model id", e);
      return false;
    }
    return true;
  }
}
