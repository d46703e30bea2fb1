/*
 * Builds the system prompt text for multi-record chat from a list of record type maps and an
 * optional template override. eval converts the maps into MultiRecordChatRecordType objects and
 * asks RecordSchemaTextGenerator for schema text. It also reads the username format from
 * MultiRecordsChatConfiguration and formats today's date in the context's time zone. These three
 * values go to PromptManager keyed as SCHEMA, USERNAME_FORMAT and CURRENT_DATE, and its result is
 * returned as a string value.
 */
package com.torneno.multirecordschat.execution.functions.utils;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordTypeConverter;
import com.torneno.multirecordschat.execution.schema.RecordSchemaTextGenerator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreateSystemPromptForMultiRecordsChatFunction extends Function {
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "createSystemPromptForMultiRecordsChat";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Argument names in position order: eval reads availableRecordTypes from value[0] and
     * promptTemplateOverride from value[1].
     */
    private static final String[] KEYWORDS = new String[] {
        "availableRecordTypes",
        "promptTemplateOverride"
    };

    private final transient PromptManager promptManager;
    private final transient MultiRecordsChatConfiguration configuration;
    private final transient RecordSchemaTextGenerator recordSchemaTextGenerator;

    public CreateSystemPromptForMultiRecordsChatFunction(
        PromptManager promptManager,
        MultiRecordsChatConfiguration configuration,
        RecordSchemaTextGenerator recordSchemaTextGenerator
    ) {
        this.promptManager = promptManager;
        this.configuration = configuration;
        this.recordSchemaTextGenerator = recordSchemaTextGenerator;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value<String> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 2);

        // The type is checked before castStorage, so a wrong first argument fails with a message
        // that names availableRecordTypes.
        if (!Type.isType(Type.LIST_OF_MAP, value[0].getType())) {
            throw new ScriptException("Invalid argument for 'availableRecordTypes'");
        }
        ImmutableDictionary[] availableRecordTypes = Type.LIST_OF_MAP.castStorage(value[0], context);
        // With only one argument the override is null, and that null is what PromptManager
        // receives.
        String promptTemplateOverride = value.length > 1 ? Type.STRING.castStorage(value[1], context) : null;

        List<MultiRecordChatRecordType> multiRecordChatRecordTypes = MultiRecordChatRecordTypeConverter.convert(availableRecordTypes);
        LocalDate currentDate = getCurrentDate(context);
        // Map.of throws NullPointerException on a null value, so a null schema text or username
        // format fails here instead of reaching PromptManager.
        Map<String, String> templateMap = Map.of(
            "SCHEMA", recordSchemaTextGenerator.generateRecordSchemaForSystemPrompt(multiRecordChatRecordTypes),
            "USERNAME_FORMAT", configuration.getUsernameFormat(),
            "CURRENT_DATE", getCurrentDateString(currentDate)
        );
        String initialSystemPrompt = promptManager.getSystemPrompt(templateMap, promptTemplateOverride);

        return Type.STRING.valueOf(initialSystemPrompt);
    }

    LocalDate getCurrentDate(AppianScriptContext context) {
        // Taking the zone from the context rather than the JVM default means the date can differ
        // from the server's by a day near midnight.
        ZoneId zoneId = context.getTimeZone().toZoneId();
        return LocalDate.now(zoneId);
    }

    static String getCurrentDateString(LocalDate currentDate) {
        // Day and month names are spelled out in English whatever the context locale; the day has
        // no leading zero, so the fifth prints as 5, and the year prints with four digits.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH);
        return currentDate.format(formatter);
    }

}
