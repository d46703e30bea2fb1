/*
 * Exposes the configured data catalog intro dialog video source URL to expressions as a string
 * value. eval takes no arguments and reads the value from MultiRecordsChatConfiguration on every
 * call rather than holding a copy.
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
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;

public class GetMrcDataCatalogVideoSourceUrlFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "getMrcDataCatalogVideoSourceUrl";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient MultiRecordsChatConfiguration multiRecordsChatConfiguration;

    public GetMrcDataCatalogVideoSourceUrlFunction(MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
    }

    @Override
    public Value<String> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // The argument check runs with zero as the expected count, and it runs before the
        // configuration is read.
        check(value, 0);
        return Type.STRING.valueOf(multiRecordsChatConfiguration.getDataCatalogIntroDialogVideoSourceUrl());
    }
}
