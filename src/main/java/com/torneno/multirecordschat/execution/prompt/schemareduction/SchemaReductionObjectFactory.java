/*
 * Registers the record-schema element with JAXB, so the schema reduction DTO can bind each such
 * element to a JAXBElement that keeps both its text and its tag name.
 */
package com.torneno.multirecordschat.execution.prompt.schemareduction;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class SchemaReductionObjectFactory {

    @XmlElementDecl(name = "record-schema")
    JAXBElement<String> createRecordSchema(String value) {
        return new JAXBElement<>(
                new QName("record-schema"),
                String.class, value);
    }
}
