/*
 * Immutable pair of a record type name and a field name.
 */
package com.torneno.multirecordschat.execution.formatter;

record RecordTypeReference(String recordTypeName, String fieldName) {
}
