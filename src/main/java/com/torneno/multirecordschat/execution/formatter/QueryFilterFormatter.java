package com.torneno.multirecordschat.execution.formatter;

import com.torneno.common.query.FilterOperator;
import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordField;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for formatting filters in the query record type string.
 */
public class QueryFilterFormatter {

    /**
     * The pattern of a query filter, which is {@code a!queryFilter} and its parameters in parens.
     */
    static final Pattern QUERY_FILTER_PATTERN = Pattern.compile("a!queryFilter\\([^()]*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * The pattern for the field parameter, which is either in quotes or no quotes at all.
     */
    static final Pattern RECORD_FIELD_REFERENCE_PATTERN = Pattern.compile(
        "field:\\s*('?)(?<field>" + FormatterConstants.RECORD_TYPE_TAG_PATTERN + ")('?)",
        Pattern.CASE_INSENSITIVE);

    /**
     * The pattern for the operator parameter, whose value is in single or double quotes.
     */
    static final Pattern OPERATOR_PATTERN =
        Pattern.compile("operator:\\s*['\"](?<operator>[^'\"]*)['\"]", Pattern.CASE_INSENSITIVE);

    /**
     * The pattern for the value parameter. It accepts a quoted text, or any value without
     * whitespace, commas or closing parentheses.
     */
    static final Pattern VALUE_PATTERN =
        Pattern.compile("value:\\s*(?<value>\"[^\"]*\"|'[^']*'|[^\\s,)]+)\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Every part is optional, so besides values like 42 and -3.5 it also counts "-", "." and "5."
     * as numeric.
     */
    static final Pattern NUMERIC_VALUE_PATTERN = Pattern.compile("^-?\\d*\\.?\\d*$");

    /**
     * Used with find(), so any value holding two quote characters counts as text, such as "abc" or
     * 'x'.
     */
    static final Pattern STRING_VALUE_PATTERN = Pattern.compile("['\"].*['\"]");

    /**
     * These are compared with the exact type name from the field's type(), and fields of any other
     * type skip the type checks.
     */
    private static final String TEXT_TYPE_NAME = "{http://www.appian.com/ae/types/2009}Text";
    private static final String INTEGER_TYPE_NAME = "{http://www.appian.com/ae/types/2009}Integer";
    private static final String DECIMAL_TYPE_NAME = "{http://www.appian.com/ae/types/2009}Decimal";

    private final RecordTypeFieldResolver recordTypeFieldResolver;

    /**
     * Creates a new instance.
     */
    public QueryFilterFormatter() {
        this.recordTypeFieldResolver = new RecordTypeFieldResolver();
    }

    /**
     * Takes a query record type expression, validates that the field and value types of each query filter
     * match, and replaces the includes operator for numeric values with the equals operator.
     */
    public String formatQueryFilters(
        String qrtString,
        List<MultiRecordChatRecordType> availableRecordTypes) throws RecordTypeFormattingException {

        // Marks the end of the last copied filter, so text between filters is copied unchanged.
        int currentCursorIndex = 0;
        StringBuilder newQrtStringBuilder = new StringBuilder();

        // Because the body is [^()]*, a filter whose arguments contain parentheses, such as a
        // todate(...) value, is not matched and passes through untouched.
        Matcher queryFilterMatcher = QUERY_FILTER_PATTERN.matcher(qrtString);

        while (queryFilterMatcher.find()) {
            // First append everything since the last cursor index up to the index where the new
            // query filter string starts.
            newQrtStringBuilder.append(qrtString, currentCursorIndex, queryFilterMatcher.start());

            String queryFilterString = queryFilterMatcher.group();

            // Validation runs before any rewrite, so a mismatched filter throws and no partially
            // rebuilt string is returned.
            validateFieldAndValueTypeMatch(availableRecordTypes, queryFilterString);
            appendRevisitedQueryFilter(qrtString, queryFilterString, newQrtStringBuilder,
                    queryFilterMatcher);

            currentCursorIndex = queryFilterMatcher.end();
        }

        // Append everything after the cursor index to the building string.
        newQrtStringBuilder.append(qrtString.substring(currentCursorIndex));
        return newQrtStringBuilder.toString();
    }

    /**
     * Throws if a text field is filtered with a numeric value, or a numeric field is filtered
     * with a text value.
     */
    private void validateFieldAndValueTypeMatch(List<MultiRecordChatRecordType> availableRecordTypes,
            String queryFilterString) throws RecordTypeFormattingException {
        Matcher valueMatcher = VALUE_PATTERN.matcher(queryFilterString);
        Matcher fieldMatcher = RECORD_FIELD_REFERENCE_PATTERN.matcher(queryFilterString);

        // A filter without a recognisable field tag or value is copied without a type check rather
        // than rejected.
        if (fieldMatcher.find() && valueMatcher.find()) {
            String recordTypeFieldReference = fieldMatcher.group("field");
            String value = valueMatcher.group("value");

            ResolvedRecordTypeField resolvedRecordTypeField = recordTypeFieldResolver
                    .resolveFieldReference(recordTypeFieldReference, availableRecordTypes);
            MultiRecordChatRecordField multiRecordChatRecordField =
                    resolvedRecordTypeField.multiRecordChatRecordField();

            boolean isValueStringBased = STRING_VALUE_PATTERN.matcher(value).find();
            boolean isValueNumeric = NUMERIC_VALUE_PATTERN.matcher(value).find();

            boolean isFieldReferenceTextType = TEXT_TYPE_NAME.equals(multiRecordChatRecordField.type());
            boolean isFieldReferenceNumberType = INTEGER_TYPE_NAME.equals(multiRecordChatRecordField.type()) ||
                    DECIMAL_TYPE_NAME.equals(multiRecordChatRecordField.type());

            // A value such as 5 or -1.5 on a Text field is rejected.
            if (isFieldReferenceTextType && isValueNumeric) {
                String errorMessage = String.format(FormatterErrorMessageFormats.NUMERIC_VALUE_ERROR,
                        // Trim excess whitespace
                        value.trim(),
                        recordTypeFieldReference.trim()
                );
                throw new QueryFilterFormatterException(errorMessage);
            }

            // A quoted value on an Integer or Decimal field is rejected. Unquoted non-numeric
            // values pass both checks.
            if (isFieldReferenceNumberType && isValueStringBased) {
                String errorMessage = String.format(FormatterErrorMessageFormats.TEXT_VALUE_ERROR,
                        value.trim(),
                        recordTypeFieldReference.trim()
                );
                throw new QueryFilterFormatterException(errorMessage);
            }
        }
    }

    /**
     * Copies the filter, swapping the operator to equals when a numeric value is used with
     * includes. Otherwise the filter is copied as it is.
     */
    private void appendRevisitedQueryFilter(String qrtString, String queryFilterString,
            StringBuilder newQrtStringBuilder, Matcher queryFilterMatcher) {
        Matcher operatorMatcher = OPERATOR_PATTERN.matcher(queryFilterString);
        Matcher valueMatcher = VALUE_PATTERN.matcher(queryFilterString);

        if (operatorMatcher.find() && valueMatcher.find()) {
            if (isValueNumericAndOperatorIncludes(valueMatcher, operatorMatcher)) {
                // This builds Operator:"<equals symbol>", dropping the original quote style and
                // spacing of the operator argument.
                String operatorReplacement = String.format(
                    "Operator:\"%s\"",
                    FilterOperator.EQUALS.getSymbol());
                String queryFilterWithNewOperator = operatorMatcher
                    .replaceFirst(operatorReplacement);
                newQrtStringBuilder.append(queryFilterWithNewOperator);
            } else {
                newQrtStringBuilder.append(queryFilterString);
            }
        } else {
            // This is the same text as queryFilterString, taken from the full string by the match
            // bounds.
            newQrtStringBuilder.append(qrtString, queryFilterMatcher.start(),
                    queryFilterMatcher.end());
        }
    }

    private boolean isValueNumericAndOperatorIncludes(Matcher valueMatcher, Matcher operatorMatcher) {
        String value = valueMatcher.group("value");
        String operator = operatorMatcher.group("operator");

        boolean isValueNumeric = NUMERIC_VALUE_PATTERN.matcher(value).find();
        boolean isOperatorIncludes = FilterOperator.INCLUDES.getSymbol().equals(operator);

        return isValueNumeric && isOperatorIncludes;
    }

}
