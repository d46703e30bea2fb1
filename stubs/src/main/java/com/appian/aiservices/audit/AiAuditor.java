// Stand-in for the platform type: records what an AI feature was asked and answered, as one log
// line each (see README.md).
package com.appian.aiservices.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiAuditor {
  private static final Logger LOG = LoggerFactory.getLogger(AiAuditor.class);

  public enum Feature {
    COPILOT_FOR_DATA_FABRIC
  }

  public void auditExecution(Feature feature, String objectUuid, String input, String output) {
    LOG.info("AI audit: feature={} objectUuid={} input={} output={}", feature, objectUuid, input, output);
  }
}
