/*
 * Reads the multi-records chat settings from keys under the prefix given to the superclass. Each
 * getter passes a fallback, except the supported-regions list. The username-format and region
 * getters also replace an empty configured value with their fallback.
 */
package com.torneno.multirecordschat;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.core.expr.portable.string.Strings;

import java.util.List;

/**
 * Config for the multi records chat
 */
public class MultiRecordsChatConfiguration extends AbstractConfiguration {
    // Config variables
    private static final String MRC_CONFIG_PREFIX = "conf.multi-records-chat";
    // Chat config
    static final int DEFAULT_MAX_NUMBER_OF_REPETITIONS = 5;
    static final String DEFAULT_USERNAME_FORMAT = "firstname.lastname";
    static final int DEFAULT_MAX_AVAILABLE_RECORD_TYPES = 250;
    // Model config
    static final String UNSUPPORTED_BEDROCK_REGION = "unsupported-region";
    static final String DEFAULT_DATA_CATALOG_VIDEO_SOURCE_URL =
            "https://media.example/videos/intro.mp4";
    // Prompt Config
    static final int DEFAULT_MIN_RECORD_TYPES_FOR_SCHEMA_REDUCTION = 5;

    public MultiRecordsChatConfiguration() {
        // The prefix is combined by the superclass with the short key names used in each getter
        // below.
        super(MRC_CONFIG_PREFIX, true);
    }

    public int getMaxNumberOfRepetitions() {
        return getInt("max-number-of-repetitions", DEFAULT_MAX_NUMBER_OF_REPETITIONS);
    }

    public String getUsernameFormat() {
        String format = getString("username-format", DEFAULT_USERNAME_FORMAT);
        // A configured but empty value is treated like a missing one, so this getter only returns
        // non-empty text.
        if (Strings.isNullOrEmpty(format)) {
            format = DEFAULT_USERNAME_FORMAT;
        }
        return format;
    }

    public int getMaxAvailableRecordTypes() {
        return getInt("max-available-record-types", DEFAULT_MAX_AVAILABLE_RECORD_TYPES);
    }

    public String getBedrockRegion() {
        String bedrockRegion = getString("bedrock.region", UNSUPPORTED_BEDROCK_REGION);
        // Like the username format, an empty region collapses to the placeholder value, so callers
        // can compare against it rather than testing for empty text.
        if (Strings.isNullOrEmpty(bedrockRegion)) {
            return UNSUPPORTED_BEDROCK_REGION;
        }
        return bedrockRegion;
    }

    public List<String> getSupportedBedrockRegions() {
        // No fallback is given here, so what an absent key yields depends on getList.
        return getList("bedrock.supported-regions");
    }

    public int getMaxOutputTokens() {
        // Falls back to the literal 1000 rather than a named constant.
        return getInt("max-output-tokens", 1000);
    }

    public String getDataCatalogIntroDialogVideoSourceUrl() {
        // No empty check is applied here, unlike the username and region getters.
        return getString("data-catalog.video-source-url", DEFAULT_DATA_CATALOG_VIDEO_SOURCE_URL);
    }

    public int getMinRecordTypesForSchemaReduction() {
        return getInt("min-record-types-for-schema-reduction", DEFAULT_MIN_RECORD_TYPES_FOR_SCHEMA_REDUCTION);
    }
}
