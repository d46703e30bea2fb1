/*
 * Exercises the checks LLMActionExecutor applies to a model-written query, against one TestHost
 * shared by both tests. Each case builds query text, runs it through run with a chosen list of
 * available record types, and asserts on the response. Most failures are checked through
 * assertRecoverable: the response must stay continuable, and its PROCESS_HQ text must begin with
 * the expected error message. Only the ghost record type case expects the chat to end. The host is
 * started once in start and closed in stop, so every case reads the same record data.
 */
package com.torneno.multirecordschat;

import static com.torneno.multirecordschat.TestHost.CUSTOMER;
import static com.torneno.multirecordschat.TestHost.CUSTOMER_NAME;
import static com.torneno.multirecordschat.TestHost.ORDER;
import static com.torneno.multirecordschat.TestHost.ORDER_CUSTOMER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.multirecordschat.execution.MultiRecordsChatTranslator;
import com.torneno.multirecordschat.execution.llmaction.LLMActionExecutor;
import com.torneno.multirecordschat.execution.llmaction.LLMActionResponse;
import com.torneno.multirecordschat.execution.llmaction.RecordQueryErrorResponse;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The allowlist and record type checks LLMActionExecutor makes before it runs a formatted query. */
class QueryValidationTest {
    /**
     * Opening of a quoted reference to the ORDER type. Callers append either a closing quote or a
     * .fields or .relationships path and then the quote, so a reference and its field paths share
     * one prefix.
     */
    private static final String ORDER_REF = "'recordType!{" + ORDER + "}Order";
    /**
     * Supplies the paging argument and the closing parenthesis, so query strings that end with it
     * leave the call open.
     */
    private static final String PAGING = ", pagingInfo: a!pagingInfo(startIndex: 1, batchSize: 5))";
    private static TestHost host;
    /**
     * Every record type the host exposes; filtered copies of it narrow what counts as available.
     */
    private static List<MultiRecordChatRecordType> types;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost();
        types = host.recordTypes();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Runs one query through the executor bean with a fresh script context, always under
     * PROCESS_HQ. The available list is what the record type check compares against.
     */
    private static LLMActionResponse run(String query, List<MultiRecordChatRecordType> available) {
        return host.bean(LLMActionExecutor.class).executeLLMAction(query, new AppianScriptContext(), available,
                MultiRecordsChatSource.PROCESS_HQ);
    }

    /** Asserts an error the model is told about, so it can correct its query. */
    private static void assertRecoverable(LLMActionResponse response, String messageStart) {
        assertTrue(response.isContinuable());
        String text = response.getString(MultiRecordsChatSource.PROCESS_HQ);
        // Errors are wrapped as [errorMessage=...; with an empty messageStart, only that wrapper
        // is required.
        assertTrue(text.startsWith("[errorMessage=" + messageStart), text);
    }

    @Test
    void onlyAllowlistedFunctionsRulesAndNoVariablesPass() {
        // A bare a!queryFilter is refused because the top-level call must be the query function,
        // so its contents are never examined.
        assertRecoverable(run("a!queryFilter(field: " + ORDER_REF + ".fields.{" + TestHost.ORDER_TOTAL + "}total', operator: \">\","
                + " value: 100)", types), "Top level expression must be a!queryRecordType]");
        // A call cut off after its first argument is still recoverable; only the wrapper is
        // asserted, not the wording.
        assertRecoverable(run("a!multirecordschat_queryRecordType(recordType: " + ORDER_REF + "',", types), "");
        // Every offending name is reported at once, and nothing is evaluated.
        LLMActionResponse response = run("a!multirecordschat_queryRecordType(recordType: " + ORDER_REF + "', filters:"
                + " a!queryFilter(field: " + ORDER_REF + ".fields.{" + TestHost.ORDER_TOTAL + "}total', operator: \">\","
                + " value: sum(local!limit, 1)), fields: a!forEach(items: {1}, expression: 1)" + PAGING, types);
        assertRecoverable(response, "Query record type contains expressions that are not allowed: ");
        String text = response.getString(MultiRecordsChatSource.PROCESS_HQ);
        // The sum function, the local variable limit and the forEach function all appear in the
        // one message; forEach is matched in lower case.
        assertTrue(text.contains("sum") && text.contains("limit") && text.contains("foreach"), text);
    }

    @Test
    void onlyAvailableRecordTypesAndRelationshipsPass() {
        // Only ORDER is offered, so both Customer and the order-to-customer relationship count as
        // unavailable.
        List<MultiRecordChatRecordType> ordersOnly = types.stream().filter(t -> t.uuid().equals(ORDER)).toList();
        // Querying Customer directly reports the CUSTOMER uuid in brackets.
        assertRecoverable(run("a!multirecordschat_queryRecordType(recordType: 'recordType!{" + CUSTOMER + "}Customer'" + PAGING,
                ordersOnly), "Query record type contains record types or relationships that are not allowed or do not exist: ["
                + CUSTOMER + "]");
        // Filters orders on the Customer name reached through ORDER_CUSTOMER, so the query refers
        // to the ORDER root, the ORDER_CUSTOMER relationship and the CUSTOMER_NAME field.
        String byCustomerName = "a!multirecordschat_queryRecordType(recordType: " + ORDER_REF + "', filters: a!queryFilter(field: "
                + ORDER_REF + ".relationships.{" + ORDER_CUSTOMER + "}customer.fields.{" + CUSTOMER_NAME + "}name', operator: \"=\","
                + " value: \"Acme\")" + PAGING;
        // With only orders offered, the relationship uuid is reported, not its target type.
        assertRecoverable(run(byCustomerName, ordersOnly), "Query record type contains record types or relationships that are not"
                + " allowed or do not exist: [" + ORDER_CUSTOMER + "]");
        List<MultiRecordChatRecordType> customersOnly = types.stream().filter(t -> t.uuid().equals(CUSTOMER)).toList();
        // With only customers offered, the error names just the ORDER root.
        assertRecoverable(run(byCustomerName, customersOnly), "Query record type contains record types or relationships that are"
                + " not allowed or do not exist: [" + ORDER + "]");

        String unknown = "44444444-4444-4444-8444-444444444444";
        // Swapping the relationship segment for an unknown uuid reports that uuid, even with every
        // type available.
        assertRecoverable(run(byCustomerName.replace("{" + ORDER_CUSTOMER + "}customer", "{" + unknown + "}vendor"), types),
                "Query record type contains record types or relationships that are not allowed or do not exist: [" + unknown + "]");

        LLMActionResponse valid = run(byCustomerName, types);
        assertTrue(valid.isContinuable());
        String text = valid.getString(MultiRecordsChatSource.PROCESS_HQ);
        // Acme is customer 1, who owns orders 10 (total 50) and 11 (total 150). So the filter
        // finds 2 rows, and order 10 comes first.
        assertTrue(text.startsWith("[totalCount=2, data=[{id: 10, total: 50, "), text);

        // A type offered to the model that the store does not give access to ends the chat with the access text.
        String ghost = "33333333-3333-4333-8333-333333333333";
        // A copy, because types is shared static state that the other test also reads.
        List<MultiRecordChatRecordType> withGhost = new ArrayList<>(types);
        withGhost.add(new MultiRecordChatRecordType(ghost, "Ghost", "Ghosts", "", List.of(), List.of()));
        LLMActionResponse denied = run("a!multirecordschat_queryRecordType(recordType: 'recordType!{" + ghost + "}Ghost'" + PAGING,
                withGhost);
        // The chat ends: the whole message is the translated access text, with no errorMessage
        // wrapper.
        assertFalse(denied.isContinuable());
        assertEquals(MultiRecordsChatTranslator.getString(RecordQueryErrorResponse.RECORD_TYPE_NOT_ACCESSIBLE_KEY),
                denied.getString(MultiRecordsChatSource.PROCESS_HQ));
    }
}
