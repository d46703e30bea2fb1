// Stand-in for the platform type: the name and fields of the debug tool overrides data type
// (see README.md).
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class MultiRecordsChatDebugToolOverridesConstants {
  public static final QName QNAME = new QName("urn:com:torneno:types:multirecordschat", "MultiRecordsChatDebugToolOverrides");

  public static final String SCHEMA_REDUCTION_PROMPT_TEMPLATE_OVERRIDE = "schemaReductionPromptTemplateOverride";
  public static final String SCHEMA_REDUCTION_MODEL_ID_OVERRIDE = "schemaReductionModelIdOverride";
  public static final String SCHEMA_REDUCTION_TEMPERATURE_OVERRIDE = "schemaReductionTemperatureOverride";
  public static final String REACT_PROMPTING_PROMPT_TEMPLATE_OVERRIDE = "reactPromptingPromptTemplateOverride";
  public static final String REACT_PROMPTING_MODEL_ID_OVERRIDE = "reactPromptingModelIdOverride";
  public static final String REACT_PROMPTING_TEMPERATURE_OVERRIDE = "reactPromptingTemperatureOverride";

  private MultiRecordsChatDebugToolOverridesConstants() {}
}
