// Stand-in for the platform type: reads a debug tool overrides value, built in expressions by
// type!MultiRecordsChatDebugToolOverrides(field: value, ...) (see README.md).
package com.torneno.type.cdt.value;

import static com.torneno.core.expr.portable.cdt.MultiRecordsChatDebugToolOverridesConstants.*;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class MultiRecordsChatDebugToolOverrides {
  /** The fields; null for a null value. */
  private final ImmutableDictionary fields;

  public MultiRecordsChatDebugToolOverrides(Value value) {
    this.fields = Type.MAP.castStorage(value, null);
  }

  public String getSchemaReductionPromptTemplateOverride() {
    return Type.STRING.castStorage(field(SCHEMA_REDUCTION_PROMPT_TEMPLATE_OVERRIDE), null);
  }

  public String getSchemaReductionModelIdOverride() {
    return Type.STRING.castStorage(field(SCHEMA_REDUCTION_MODEL_ID_OVERRIDE), null);
  }

  public Double getSchemaReductionTemperatureOverride() {
    return Type.DOUBLE.castStorage(field(SCHEMA_REDUCTION_TEMPERATURE_OVERRIDE), null);
  }

  public String getReactPromptingPromptTemplateOverride() {
    return Type.STRING.castStorage(field(REACT_PROMPTING_PROMPT_TEMPLATE_OVERRIDE), null);
  }

  public String getReactPromptingModelIdOverride() {
    return Type.STRING.castStorage(field(REACT_PROMPTING_MODEL_ID_OVERRIDE), null);
  }

  public Double getReactPromptingTemperatureOverride() {
    return Type.DOUBLE.castStorage(field(REACT_PROMPTING_TEMPERATURE_OVERRIDE), null);
  }

  private Value field(String name) {
    return fields == null ? null : fields.get(name);
  }
}
