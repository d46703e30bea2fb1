/*
 * Declares the `explanation` element as a JAXBElement of String, so the `explanation` element
 * reference in ExplanationResponseXMLDto can bind when this factory is in the JAXB context.
 */
package com.torneno.multirecordschat.execution.prompt.explanation;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ExplanationObjectFactory {

    @XmlElementDecl(name = "explanation")
    JAXBElement<String> createExplanation(String value) {
        return new JAXBElement<>(new QName("explanation"), String.class, value);
    }
}
