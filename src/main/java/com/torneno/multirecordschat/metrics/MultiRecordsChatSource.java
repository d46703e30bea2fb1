/*
 * Identifies where a chat interaction came from; sourceName becomes a metric key segment, and
 * MRC_EVALUATOR interactions are not recorded.
 */
package com.torneno.multirecordschat.metrics;

public enum MultiRecordsChatSource {
    PROCESS_HQ("processHq"), MRC_EVALUATOR("mrcEvaluator"), DATA_FABRIC_CHAT_FIELD("dataFabricChatField");

    private final String sourceName;

    MultiRecordsChatSource(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
