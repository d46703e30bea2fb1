/*
 * Parses explanation-prompt replies by combining the base class's CDATA wrapping and XSD
 * validation with JAXB binding to ExplanationResponseXMLDto.
 */
package com.torneno.multirecordschat.execution.prompt.explanation;

import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.prompt.XMLPromptResponseParser;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.SAXException;

public class ExplanationPromptResponseParser extends XMLPromptResponseParser {

    private static final String LLM_RESPONSE_XSD_FILENAME = "LLMExplanationResponseXMLSchema.xsd";

    public ExplanationPromptResponseParser() throws SAXException {
        super(LLM_RESPONSE_XSD_FILENAME);
    }

    @Override
    public JAXBContext getJAXBContext() throws JAXBException {
        // ExplanationObjectFactory must be registered with the DTO so the `explanation` element
        // reference resolves; a new context is built on each parse call.
        return JAXBContext.newInstance(ExplanationResponseXMLDto.class,
                ExplanationObjectFactory.class);
    }

    @Override
    public List<LLMSubMessage> getLLMSubMessages(Unmarshaller jaxbUnmarshaller, XMLStreamReader xsr)
            throws JAXBException {
        // The cast relies on the base class wrapping every reply in <response>, which binds to
        // ExplanationResponseXMLDto.
        ExplanationResponseXMLDto responseDTO = (ExplanationResponseXMLDto) jaxbUnmarshaller.unmarshal(xsr);
        return responseDTO.getMessages();
    }
}
