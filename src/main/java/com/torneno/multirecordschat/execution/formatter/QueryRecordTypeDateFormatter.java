package com.torneno.multirecordschat.execution.formatter;

import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordField;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Responsible for formatting date and datetime values in query filters in the query record type so that
 * they match the type of the filtered field.
 */
public class QueryRecordTypeDateFormatter {

    private final SafeTracer tracer;
    private final RecordTypeFieldResolver recordTypeFieldResolver;

    /**
     * These are case-sensitive, unlike the tag patterns. "todate(" never matches inside
     * "todatetime(", so the two index lists never share a position.
     */
    private static final Pattern DATE_FUNCTION_PATTERN = Pattern.compile("todate\\(");
    private static final Pattern DATETIME_FUNCTION_PATTERN = Pattern.compile("todatetime\\(");

    private static final String DATE_TYPE = "{http://www.appian.com/ae/types/2009}Date";
    private static final String DATETIME_TYPE = "{http://www.appian.com/ae/types/2009}Datetime";
    private static final String DATE_FUNCTION_STRING = "todate(";
    private static final String DATETIME_FUNCTION_STRING = "todatetime(";
    private static final String GMT_FUNCTION_STRING = "gmt(";
    /**
     * 11 for "todatetime(" minus 7 for "todate(" gives 4.
     */
    private static final int DATE_DATETIME_STRING_LENGTH_DIFF = DATETIME_FUNCTION_STRING.length() - DATE_FUNCTION_STRING.length();

    public QueryRecordTypeDateFormatter(SafeTracer tracer) {
        this.tracer = tracer;
        this.recordTypeFieldResolver = new RecordTypeFieldResolver();
    }

    /**
     * Matches each todate( or todatetime( call to the field of the nearest preceding record tag.
     * On a Date field, todatetime( becomes todate(. On a Datetime field, todate( becomes
     * gmt(todatetime(...)). Any todatetime( on a non-Date field is wrapped in gmt(...).
     */
    public String castDateQueryFilterValues(String qrtString, List<MultiRecordChatRecordType> availableRecordTypes) throws RecordTypeFormattingException {
        // The span is closed even when field resolution throws.
        try (CloseableSpan span = tracer.createCloseableSpan("Cast Date and Datetime values to correct type")) {
            StringBuilder result = new StringBuilder(qrtString);

            // the date and datetime function indices come from different matchers, so the merged
            // list is sorted to process them in order of their appearance in the string
            List<MatchResult> recordTagResults = FormatterConstants.RECORD_TYPE_TAG_PATTERN.matcher(qrtString).results().toList();
            // These are positions in the unmodified string, compared only with function positions
            // from that same string.
            List<Integer> recordTagIndices = recordTagResults.stream().map(MatchResult::start).toList();
            List<Integer> dateFunctionIndices =
                    DATE_FUNCTION_PATTERN.matcher(qrtString).results().map(MatchResult::start).toList();
            List<Integer> datetimeFunctionIndices =
                    DATETIME_FUNCTION_PATTERN.matcher(qrtString).results().map(MatchResult::start).toList();

            List<Integer> mergedDateFunctionIndices = new ArrayList<>(dateFunctionIndices);
            mergedDateFunctionIndices.addAll(datetimeFunctionIndices);
            Collections.sort(mergedDateFunctionIndices);

            // Net length change of result so far. Adding it to an original index gives the
            // position in result.
            int shift = 0;
            for (Integer functionIndex : mergedDateFunctionIndices) {
                // The last tag starting at or before the function is used. A function before the
                // first tag is paired with the first tag.
                MatchResult recordTagMatch =
                        recordTagResults.get(findQueryFilterIndexForDateFunctionIndex(recordTagIndices, functionIndex));
                String recordTypeFieldReference = recordTagMatch.group(0);
                ResolvedRecordTypeField resolvedRecordTypeField =
                        recordTypeFieldResolver.resolveFieldReference(recordTypeFieldReference, availableRecordTypes);
                MultiRecordChatRecordField multiRecordChatRecordField =
                        resolvedRecordTypeField.multiRecordChatRecordField();

                // if we're working with a date field and there's a todate function, we can leave it as-is. however if we're
                // working with a datetime field and there's a todate function, we need to change date to datetime and wrap
                // it in gmt
                if (dateFunctionIndices.contains(functionIndex) && DATETIME_TYPE.equals(multiRecordChatRecordField.type())) {
                    // Example: todate( at 50 with shift 0 becomes gmt(todatetime( (15 characters
                    // replacing 7) plus one ")", so shift becomes 9.
                    int shiftedIndex = functionIndex + shift;
                    WrapDatetimeResult wrapDatetimeWithGmtResult = wrapDatetimeWithGmt(result, true, shiftedIndex, shift);
                    result = wrapDatetimeWithGmtResult.getResult();
                    shift = wrapDatetimeWithGmtResult.getShift();

                // if there's a todatetime function, it depends on the type of the field.
                } else if (datetimeFunctionIndices.contains(functionIndex)){
                    int shiftedIndex = functionIndex + shift;
                    // if we're working with a date field and there's a todatetime function, we need to change datetime to date
                    if (DATE_TYPE.equals(multiRecordChatRecordField.type())) {
                        // Shrinks the text by 4, so later positions move left.
                        result.replace(shiftedIndex, shiftedIndex + DATETIME_FUNCTION_STRING.length(), DATE_FUNCTION_STRING);
                        shift -= DATE_DATETIME_STRING_LENGTH_DIFF;
                    // otherwise we need to wrap the todatetime function in gmt().
                    } else {
                        // Replacing 11 characters with 15 and adding one ")" raises shift by 5.
                        WrapDatetimeResult wrapDatetimeWithGmtResult = wrapDatetimeWithGmt(result, false, shiftedIndex, shift);
                        result = wrapDatetimeWithGmtResult.getResult();
                        shift = wrapDatetimeWithGmtResult.getShift();
                    }
                }
            }

            return result.toString();
        }
    }

    /**
     * Rewrites the call at shiftedIndex to gmt(todatetime( and closes gmt( after the call's
     * matching parenthesis. Returns the builder and the updated shift.
     */
    private WrapDatetimeResult wrapDatetimeWithGmt(StringBuilder result, boolean isReplacingDate, int shiftedIndex, int shift) {
        String replacementString = GMT_FUNCTION_STRING + DATETIME_FUNCTION_STRING;
        result.replace(shiftedIndex, shiftedIndex + (isReplacingDate ? DATE_FUNCTION_STRING.length() : DATETIME_FUNCTION_STRING.length()), replacementString);
        shift += GMT_FUNCTION_STRING.length() + (isReplacingDate ? DATE_DATETIME_STRING_LENGTH_DIFF : 0);

        int openParenIndex = shiftedIndex + replacementString.length() - 1;
        // When no matching parenthesis exists this is -1, and the insert below throws
        // StringIndexOutOfBoundsException.
        int closingParenIndex = findClosingParenthesis(result.toString(), openParenIndex);

        // Inserting at the call's closing parenthesis puts the new ")" right after it, closing
        // gmt(.
        result.insert(closingParenIndex, ")");
        shift += 1;
        return new WrapDatetimeResult(result, shift);
    }

    /**
     * Returns the position in recordTagIndices of the last tag starting at or before the function,
     * or 0 when none does. Example: with tags at 10 and 40, a function at 55 gives 1 and a
     * function at 30 gives 0.
     */
    private static int findQueryFilterIndexForDateFunctionIndex(List<Integer> recordTagIndices, Integer dateFunctionIndex) {
        int index = 1;
        // we can get the query filter that a date function index is associated with by finding the latest occurrence
        // of a record tag before the date function index.
        while (index < recordTagIndices.size() && recordTagIndices.get(index) <= dateFunctionIndex) {
            index++;
        }
        return index - 1;
    }

    /**
     * Starts at depth 1 and scans from openingIndex + 1. Returns the ")" that brings the depth to
     * 0, or -1. Parentheses inside string literals are counted too.
     */
    private static int findClosingParenthesis(String text, int openingIndex) {
        int count = 1;
        for (int i = openingIndex + 1; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '(') {
                count++;
            } else if (ch == ')') {
                count--;
                if (count == 0) {
                    return i;
                }
            }
        }
        // If no matching ')' found
        return -1;
    }
}
