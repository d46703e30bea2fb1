/*
 * Reports whether the current region supports multi-record chat by asking
 * MultiRecordsChatRegionChecker and wrapping its answer with Type.getBooleanValue.
 */
package com.torneno.multirecordschat.execution.functions.utils;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.execution.MultiRecordsChatRegionChecker;

public class IsRegionSupportedForMultiRecordsChatFunction extends Function {
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "isRegionSupportedForMultiRecordsChat";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * This checker makes the whole region decision; the function adds no logic of its own.
     */
    private final transient MultiRecordsChatRegionChecker multiRecordsChatRegionChecker;

    public IsRegionSupportedForMultiRecordsChatFunction(MultiRecordsChatRegionChecker multiRecordsChatRegionChecker) {
        this.multiRecordsChatRegionChecker = multiRecordsChatRegionChecker;
    }

    @Override
    public Value<Integer> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 0, 0);
        // Both bounds passed to check are zero, and the checker is consulted only after that check
        // returns.
        return Type.getBooleanValue(multiRecordsChatRegionChecker.isRegionSupported());
    }
}
