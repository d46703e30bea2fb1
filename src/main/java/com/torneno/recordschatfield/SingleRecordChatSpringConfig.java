package com.torneno.recordschatfield;

import org.springframework.context.annotation.Configuration;

/**
 * Spring config of the single-record chat field. MultiRecordsChatSpringConfig imports it; it
 * declares no beans of its own.
 */
@Configuration
public class SingleRecordChatSpringConfig {

}
