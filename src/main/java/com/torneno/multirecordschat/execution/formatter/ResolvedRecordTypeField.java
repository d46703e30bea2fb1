/*
 * Pairs the built field reference Id with the schema field it resolved to.
 */
package com.torneno.multirecordschat.execution.formatter;

import com.torneno.core.expr.Id;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordField;

public record ResolvedRecordTypeField(Id recordTypeFieldId, MultiRecordChatRecordField multiRecordChatRecordField) {}
