/*
 * Brings the multi-records chat Spring setup together: importing this one class also loads the
 * feature toggle beans, the execution, configuration and evaluation function configurations, and
 * the single-record chat configuration. The class declares no beans of its own.
 */
package com.torneno.multirecordschat;

import com.torneno.multirecordschat.evaluation.functions.MultiRecordsChatEvaluationFunctionsSpringConfig;
import com.torneno.multirecordschat.execution.functions.MultiRecordsChatConfigurationFunctionsSpringConfig;
import com.torneno.multirecordschat.execution.functions.MultiRecordsChatExecutionFunctionsSpringConfig;
import com.torneno.recordschatfield.SingleRecordChatSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    MultiRecordsChatFeatureToggleSpringConfig.class,
    MultiRecordsChatExecutionFunctionsSpringConfig.class,
    MultiRecordsChatConfigurationFunctionsSpringConfig.class,
    MultiRecordsChatEvaluationFunctionsSpringConfig.class,
    SingleRecordChatSpringConfig.class
})
public class MultiRecordsChatSpringConfig {

}
