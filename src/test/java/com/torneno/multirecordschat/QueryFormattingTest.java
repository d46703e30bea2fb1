/*
 * Checks how QueryRecordTypeFormatter.format rewrites model-written record queries into the form
 * the record query rule runs. It gets the formatter bean and the record types once from a shared
 * TestHost. The tests cover quote and uuid normalization of references, date values cast to the
 * filtered field's type, and rejection of filter values that don't match the field type. They also
 * cover the rewrite of "includes" on numbers and errors for unknown record types, fields and
 * relationship targets.
 */
package com.torneno.multirecordschat;

import static com.torneno.multirecordschat.TestHost.CUSTOMER_NAME;
import static com.torneno.multirecordschat.TestHost.CUSTOMER_SINCE;
import static com.torneno.multirecordschat.TestHost.ORDER;
import static com.torneno.multirecordschat.TestHost.ORDER_CUSTOMER;
import static com.torneno.multirecordschat.TestHost.ORDER_ID;
import static com.torneno.multirecordschat.TestHost.ORDER_PLACED;
import static com.torneno.multirecordschat.TestHost.ORDER_TOTAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.formatter.QueryFilterFormatterException;
import com.torneno.multirecordschat.execution.formatter.QueryRecordTypeFormatter;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The steps QueryRecordTypeFormatter.format applies to a model-written query, over the TestHost record types. */
class QueryFormattingTest {
    /**
     * The opening quote and the uuid-qualified record type come with no closing quote. The
     * expected strings add the rest of the path and then one closing quote, so each whole
     * reference is a single quoted string.
     */
    private static final String ORDER_REF = "'recordType!{" + ORDER + "}Order";
    private static TestHost host;
    private static QueryRecordTypeFormatter formatter;
    private static List<MultiRecordChatRecordType> types;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost();
        formatter = host.bean(QueryRecordTypeFormatter.class);
        types = host.recordTypes();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Formats against both record types. The relationship test passes a narrower list to the
     * formatter directly.
     */
    private static String format(String query) throws RecordTypeFormattingException {
        return formatter.format(query, types);
    }

    @Test
    void quotesAndUuidsAreNormalizedAroundEveryReference() throws Exception {
        // Unquoted references get quotes, quoted name parts lose theirs, relationship hops get their
        // uuid, 'text' literals become "text"; also the rule rename, [] lists, ).data and "is not null".
        String formatted = format("a!queryRecordType(recordType: recordType!Orders, fields: [recordType!Orders.fields.'total',"
                + " 'recordType!Orders.relationships.\"customer\".fields.`name`'], filters: {a!queryFilter(field:"
                + " recordType!Orders.fields.total, operator: '>', value: 100), a!queryFilter(field: recordType!Orders.fields.id,"
                + " operator: \"is not null\")}, pagingInfo: a!pagingInfo(startIndex: 1, batchSize: 5)).data");
        // The expected output shows the function renamed to a!multirecordschat_queryRecordType,
        // the [] list turned into {}, the trailing .data dropped, "is not null" turned into "not
        // null" and '>' turned into ">". Each hop and field carries its uuid in braces.
        assertEquals("a!multirecordschat_queryRecordType(recordType: " + ORDER_REF + "', fields: {" + ORDER_REF + ".fields.{"
                + ORDER_TOTAL + "}total', " + ORDER_REF + ".relationships.{" + ORDER_CUSTOMER + "}customer.fields.{" + CUSTOMER_NAME
                + "}name'}, filters: {a!queryFilter(field: " + ORDER_REF + ".fields.{" + ORDER_TOTAL + "}total', operator: \">\","
                + " value: 100), a!queryFilter(field: " + ORDER_REF + ".fields.{" + ORDER_ID + "}id', operator: \"not null\")},"
                + " pagingInfo: a!pagingInfo(startIndex: 1, batchSize: 5))", formatted);
        // Escaped quotes inside a single-quoted literal are unescaped once it is double-quoted.
        assertTrue(format("a!queryRecordType(recordType: recordType!Customers, filters: a!queryFilter(field:"
                + " recordType!Customers.fields.name, operator: \"=\", value: 'it\\'s'))").contains("value: \"it's\")"));
        // The formatted query is one the record query rule runs.
        assertEquals("2", ((ImmutableDictionary) host.eval(formatted).getValue()).get("totalCount").toString());
    }

    @Test
    void dateValuesAreCastToTheFilteredFieldType() throws Exception {
        String formatted = format("a!queryRecordType(recordType: recordType!Orders, filters: a!queryLogicalExpression(operator:"
                + " \"AND\", filters: {a!queryFilter(field: recordType!Orders.fields.placedOn, operator: \">\", value:"
                + " todate(\"2024-03-01\")), a!queryFilter(field: recordType!Orders.relationships.customer.fields.since, operator:"
                + " \"<\", value: todatetime(\"2021-01-01\")), a!queryFilter(field: recordType!Orders.fields.placedOn, operator:"
                + " \"<\", value: todatetime(\"2024-03-03T00:00:00\")), a!queryFilter(field:"
                + " recordType!Orders.relationships.customer.fields.since, operator: \">\", value: todate(\"2019-01-01\"))}))");
        String since = ORDER_REF + ".relationships.{" + ORDER_CUSTOMER + "}customer.fields.{" + CUSTOMER_SINCE + "}since'";
        String placed = ORDER_REF + ".fields.{" + ORDER_PLACED + "}placedOn'";
        // Values filtered on placedOn become gmt(todatetime(...)), whether they were written with
        // todate or todatetime. Values filtered on the customer's since field become todate(...).
        // For example, todatetime("2021-01-01") becomes todate("2021-01-01").
        assertEquals("a!multirecordschat_queryRecordType(recordType: " + ORDER_REF + "', filters: a!queryLogicalExpression("
                + "operator: \"AND\", filters: {a!queryFilter(field: " + placed + ", operator: \">\", value:"
                + " gmt(todatetime(\"2024-03-01\"))), a!queryFilter(field: " + since + ", operator: \"<\", value:"
                + " todate(\"2021-01-01\")), a!queryFilter(field: " + placed + ", operator: \"<\", value:"
                + " gmt(todatetime(\"2024-03-03T00:00:00\"))), a!queryFilter(field: " + since + ", operator: \">\", value:"
                + " todate(\"2019-01-01\"))}))", formatted);
    }

    @Test
    void filterValuesMustMatchTheFieldTypeAndNumbersDoNotUseIncludes() throws Exception {
        QueryFilterFormatterException numberOnText = assertThrows(QueryFilterFormatterException.class, () -> format(
                "a!queryRecordType(recordType: recordType!Customers, filters: a!queryFilter(field:"
                        + " recordType!Customers.fields.name, operator: \"=\", value: 5))"));
        // The message is worded for the model and names both the value and the field reference as
        // written.
        assertTrue(numberOnText.getMessage().startsWith("You used a numeric value [5] to filter a Text field"
                + " [recordType!Customers.fields.name]"), numberOnText.getMessage());
        QueryFilterFormatterException textOnNumber = assertThrows(QueryFilterFormatterException.class, () -> format(
                "a!queryRecordType(recordType: recordType!Orders, filters: a!queryFilter(field: recordType!Orders.fields.total,"
                        + " operator: \">\", value: \"abc\"))"));
        assertTrue(textOnNumber.getMessage().startsWith("You used a text value [\"abc\"] to filter a numeric field"
                + " [recordType!Orders.fields.total]"), textOnNumber.getMessage());

        String formatted = format("a!queryRecordType(recordType: recordType!Orders, filters: {a!queryFilter(field:"
                + " recordType!Orders.fields.id, operator: \"includes\", value: 11), a!queryFilter(field:"
                + " recordType!Orders.relationships.customer.fields.name, operator: \"includes\", value: \"Ac\")})");
        // On the numeric id, "includes" is rewritten to an "=" comparison. On the text field,
        // "includes" is kept.
        assertTrue(formatted.contains("{" + ORDER_ID + "}id', Operator:\"=\", value: 11)"), formatted);
        assertTrue(formatted.contains("{" + CUSTOMER_NAME + "}name', operator: \"includes\", value: \"Ac\")"), formatted);
    }

    @Test
    void unknownRecordTypesAndFieldsAreRejected() {
        RecordTypeFormattingException type = assertThrows(RecordTypeFormattingException.class,
                () -> format("a!queryRecordType(recordType: recordType!Invoices)"));
        // The error names the reference as the model wrote it.
        assertTrue(type.getMessage().startsWith("Record type not found on the reference 'Invoices'"), type.getMessage());
        // The hidden field is not among the available fields, so it is as unknown as a made-up one.
        RecordTypeFormattingException field = assertThrows(RecordTypeFormattingException.class,
                () -> format("a!queryRecordType(recordType: recordType!Customers, fields: {recordType!Customers.fields.secret})"));
        assertTrue(field.getMessage().startsWith("Invalid field or relationship on the record type field reference"
                + " 'Customers.fields.secret'"), field.getMessage());
        // A relationship whose target record type is not available resolves nothing, not a field of the root.
        List<MultiRecordChatRecordType> ordersOnly = types.stream().filter(t -> t.uuid().equals(ORDER)).toList();
        for (String query : List.of("a!queryRecordType(recordType: recordType!Orders, fields: {recordType!Orders.relationships.customer.fields.id})",
                "a!queryRecordType(recordType: recordType!Orders, filters: a!queryFilter(field:"
                        + " recordType!Orders.relationships.customer.fields.id, operator: \"=\", value: 1))")) {
            RecordTypeFormattingException target = assertThrows(RecordTypeFormattingException.class,
                    () -> formatter.format(query, ordersOnly));
            // Both the fields path and the filters path fail with the relationship error and do
            // not resolve id on Orders.
            assertTrue(target.getMessage().startsWith("Record type not found on the relationship 'customer'"), target.getMessage());
        }
    }
}
