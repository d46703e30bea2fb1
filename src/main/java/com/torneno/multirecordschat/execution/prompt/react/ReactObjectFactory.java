package com.torneno.multirecordschat.execution.prompt.react;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

// This ObjectFactory relies on instances of JAXBElement to identify the tagnames with which the
// certain fields are associated.
// To include a field, annotate a method with a return type JAXBElement<T> with the @XmlElementDecl
// annotation, specifying the tagname associated with that field.
@XmlRegistry
public class ReactObjectFactory {
    @XmlElementDecl(name = "answer")
    JAXBElement<String> createAnswer(String value) {
        return new JAXBElement<>(
            new QName("answer"),
            String.class, value);
    }

    @XmlElementDecl(name = "thought")
    JAXBElement<String> createThought(String value) {
        return new JAXBElement<>(
            new QName("thought"),
            String.class, value);
    }

    @XmlElementDecl(name = "clarify")
    JAXBElement<String> createClarify(String value) {
        return new JAXBElement<>(
            new QName("clarify"),
            String.class, value);
    }

    @XmlElementDecl(name = "record-query")
    JAXBElement<String> createRecordQuery(String value) {
        return new JAXBElement<>(
            new QName("record-query"),
            String.class, value);
    }
}
