/*
 * Calls the record, setting and prompt functions through expressions on one TestHost shared by all
 * tests. Settings are system properties under the conf.multi-records-chat. prefix, and the
 * AfterEach clears the three that tests set. The system-prompt test compares the bundled
 * template's output with an inline template override. It also makes a direct call that leaves the
 * override argument out.
 */
package com.torneno.multirecordschat;

import static com.torneno.multirecordschat.TestHost.CUSTOMER;
import static com.torneno.multirecordschat.TestHost.ORDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.ExpressionEngine;
import com.torneno.multirecordschat.execution.functions.utils.CreateSystemPromptForMultiRecordsChatFunction;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The record, setting and prompt functions, called through expressions as the platform does. */
class ExecutionFunctionsTest {
    private static final String CONF = "conf.multi-records-chat.";
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty(CONF + "max-available-record-types");
        System.clearProperty(CONF + "data-catalog.video-source-url");
        System.clearProperty(CONF + "bedrock.region");
    }

    private static ImmutableDictionary[] maps(Value value) {
        return (ImmutableDictionary[]) value.getValue();
    }

    @Test
    void queryRecordsReturnsAllNamedOrNoRecordTypes() throws Exception {
        ImmutableDictionary[] all = maps(host.eval("sys!queryRecordsForMultiRecordsChat()"));
        assertEquals(2, all.length);
        // With no argument, both end-user record types come back, Customers before Orders.
        assertEquals("Customers", all[0].get("pluralName").toString());
        assertEquals("Orders", all[1].get("pluralName").toString());

        // The reference carries the record type uuid in braces, and the match is made by that
        // uuid.
        ImmutableDictionary[] named = maps(host.eval("sys!queryRecordsForMultiRecordsChat({'recordType!{" + ORDER + "}Order'})"));
        assertEquals(1, named.length);
        assertEquals(ORDER, named[0].get("uuid").toString());

        // An empty list gives no record types, not all of them.
        assertEquals(0, maps(host.eval("sys!queryRecordsForMultiRecordsChat({})")).length);
    }

    @Test
    void recordTypeCountCountsEndUserRecordTypes() throws Exception {
        assertEquals(2, host.eval("sys!getRecordTypeCountForMultiRecordsChat()").getValue());
    }

    @Test
    void maxAvailableRecordTypesReadsTheSetting() throws Exception {
        System.setProperty(CONF + "max-available-record-types", "7");
        // The property string "7" comes back as the integer 7.
        assertEquals(7, host.eval("sys!getMaxAvailableRecordTypesForMRC()").getValue());
    }

    @Test
    void dataCatalogVideoSourceUrlReadsTheSetting() throws Exception {
        System.setProperty(CONF + "data-catalog.video-source-url", "https://videos.test/catalog.mp4");
        assertEquals("https://videos.test/catalog.mp4", host.eval("sys!getMrcDataCatalogVideoSourceUrl()").toString());
    }

    @Test
    void regionSupportFollowsTheBedrockRegion() throws Exception {
        System.setProperty(CONF + "bedrock.region", "us-east-1");
        assertTrue(host.eval("sys!isRegionSupportedForMultiRecordsChat()").booleanValue());
        System.setProperty(CONF + "bedrock.region", "eu-west-1");
        // us-east-1 counts as supported and eu-west-1 does not.
        assertFalse(host.eval("sys!isRegionSupportedForMultiRecordsChat()").booleanValue());
    }

    @Test
    void systemPromptFromBundledTemplateAndFromOverride() throws Exception {
        String bundled = host.eval("sys!createSystemPromptForMultiRecordsChat(sys!queryRecordsForMultiRecordsChat())").toString();
        // This is the form the prompt uses: full English weekday and month names, an unpadded day
        // and a four-digit year.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH));
        assertTrue(bundled.startsWith("You are a data assistant."), bundled);
        assertTrue(bundled.contains("Today is " + today + ". Usernames have the format firstname.lastname."), bundled);
        assertTrue(bundled.contains("RECORD_TYPE Customers") && bundled.contains("RECORD_TYPE Orders"), bundled);
        assertTrue(bundled.contains("- customer : many-to-one relationship to Customers"), bundled);
        // The hidden field "secret" is left out of the schema text.
        assertFalse(bundled.contains("secret"), bundled);

        // The override is an inline template. ${USERNAME_FORMAT} and ${SCHEMA} are filled in, and
        // only the Customers schema is passed.
        String override = host.eval("sys!createSystemPromptForMultiRecordsChat(sys!queryRecordsForMultiRecordsChat({'recordType!{"
                + CUSTOMER + "}Customer'}), \"Users: ${USERNAME_FORMAT}|${SCHEMA}\")").toString();
        assertTrue(override.startsWith("Users: firstname.lastname|RECORD_TYPE Customers"), override);
        assertFalse(override.contains("Orders"), override);

        // The override may be left out altogether.
        String withoutOverride = ExpressionEngine.function(CreateSystemPromptForMultiRecordsChatFunction.FN_ID).eval(null,
                new Value[] {host.eval("sys!queryRecordsForMultiRecordsChat()")}, new AppianScriptContext()).toString();
        // The direct call passes a null first argument and a one-element array. It gives the same
        // text as the bundled call.
        assertEquals(bundled, withoutOverride);
    }
}
