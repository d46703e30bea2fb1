/*
 * Holds a text builder and an integer shift; getResult returns that same builder, so callers can
 * still change its contents.
 */
package com.torneno.multirecordschat.execution.formatter;

public class WrapDatetimeResult {
    private final StringBuilder result;
    private final int shift;

    public WrapDatetimeResult(StringBuilder result, int shift) {
        this.result = result;
        this.shift = shift;
    }

    public StringBuilder getResult() {
        return result;
    }

    public int getShift() {
        return shift;
    }
}
