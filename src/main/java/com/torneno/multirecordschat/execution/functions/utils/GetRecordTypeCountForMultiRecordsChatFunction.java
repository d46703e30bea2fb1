/*
 * Returns, as an integer value, the count of end-user record types reported by RecordTypeFetcher.
 * eval ignores its arguments and does nothing beyond that one call.
 */
package com.torneno.multirecordschat.execution.functions.utils;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.execution.schema.RecordTypeFetcher;

public class GetRecordTypeCountForMultiRecordsChatFunction extends Function {
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "getRecordTypeCountForMultiRecordsChat";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient RecordTypeFetcher recordTypeFetcher;

    public GetRecordTypeCountForMultiRecordsChatFunction(RecordTypeFetcher recordTypeFetcher) {
        this.recordTypeFetcher = recordTypeFetcher;
    }

    @Override
    public Value<Integer> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // The count is asked of the fetcher on each evaluation, not taken from a value held by
        // this function.
        return Type.INTEGER.valueOf(recordTypeFetcher.getEndUserRecordTypeCount());
    }
}
