/*
 * Returns replica-enabled record types as a list of maps for use in expressions. When record type
 * references are passed, eval uses RecordTypeFetcherByUuid; otherwise it uses RecordTypeFetcher to
 * get every replica-enabled type. Both results go through MultiRecordChatRecordTypeConverter
 * before being wrapped as LIST_OF_MAP.
 */
package com.torneno.multirecordschat.execution.functions.utils;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordTypeConverter;
import com.torneno.multirecordschat.execution.schema.RecordTypeFetcher;
import com.torneno.multirecordschat.execution.schema.RecordTypeFetcherByUuid;

import java.util.List;

public class QueryRecordsForMultiRecordsChatFunction extends Function {
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "queryRecordsForMultiRecordsChat";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * The single keyword recordTypes names value[0], the only argument eval reads.
     */
    private final static String[] KEYWORDS = new String[] {
        "recordTypes",
    };

    private final transient RecordTypeFetcher recordTypeFetcher;
    private final transient RecordTypeFetcherByUuid recordTypeFetcherByUuid;

    public QueryRecordsForMultiRecordsChatFunction(
        RecordTypeFetcher recordTypeFetcher,
        RecordTypeFetcherByUuid recordTypeFetcherByUuid
    ) {
        this.recordTypeFetcher = recordTypeFetcher;
        this.recordTypeFetcherByUuid = recordTypeFetcherByUuid;

        setKeywords(KEYWORDS);
    }

    @Override
    public Value<ImmutableDictionary[]> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 1);

        List<MultiRecordChatRecordType> multiRecordChatRecordTypes;

        // If no record types are provided (or null), fetch all record types, otherwise fetch only the given record types
        if (value.length != 0 && !value[0].isNull()) {
            RecordTypeReference[] recordTypeReferences =
                Type.LIST_OF_RECORD_TYPE_REFERENCE.castStorage(value[0], context);
            // An empty list returns an empty result at once, whereas a missing or null argument
            // returns all types, so passing zero references never widens the query to everything.
            if (recordTypeReferences.length == 0) {
                return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
            }

            // Only the referenced types are handed to the by-UUID fetcher.
            multiRecordChatRecordTypes = recordTypeFetcherByUuid.fetchReplicaEnabledRecordTypes(recordTypeReferences);
        } else {
            multiRecordChatRecordTypes = recordTypeFetcher.fetchReplicaEnabledRecordTypes();
        }

        // This convert takes the record type list and yields dictionaries, the reverse of the
        // convert call in CreateSystemPromptForMultiRecordsChatFunction, which turns dictionaries
        // into record types.
        return Type.LIST_OF_MAP.valueOf(MultiRecordChatRecordTypeConverter.convert(multiRecordChatRecordTypes));
    }
}
