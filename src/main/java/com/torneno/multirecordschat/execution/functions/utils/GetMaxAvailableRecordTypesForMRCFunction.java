package com.torneno.multirecordschat.execution.functions.utils;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;

/**
 * Function that returns the maximum number of record types that can be available to the multi-record chat functions, see
 * MultiRecordsChatConfiguration.getMaxAvailableRecordTypes() for more on how this property is configured.
 */
public class GetMaxAvailableRecordTypesForMRCFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "getMaxAvailableRecordTypesForMRC";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient MultiRecordsChatConfiguration multiRecordsChatConfiguration;

    public GetMaxAvailableRecordTypesForMRCFunction(MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
    }

    /**
     * Any arguments passed are ignored; unlike its sibling functions, this one performs no
     * argument-count check.
     */
    @Override
    public Value<Integer> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Reads the limit from configuration on every evaluation, so the result tracks the
        // configured value rather than a copy held by this function.
        return Type.INTEGER.valueOf(multiRecordsChatConfiguration.getMaxAvailableRecordTypes());
    }
}
