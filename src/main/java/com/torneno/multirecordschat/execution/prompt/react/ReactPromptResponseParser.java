/*
 * Adapts the shared XML response parser to ReAct replies. It passes the ReAct schema file name to
 * the base class, builds a JAXB context from the response DTO and the ReAct element factory, and
 * unmarshals the stream into that DTO to return its sub-messages.
 */
package com.torneno.multirecordschat.execution.prompt.react;

import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.prompt.XMLPromptResponseParser;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.SAXException;

public class ReactPromptResponseParser extends XMLPromptResponseParser  {
    private static final String LLM_RESPONSE_XSD_FILENAME = "LLMResponseXMLSchema.xsd";

    public ReactPromptResponseParser() throws SAXException {
        super(LLM_RESPONSE_XSD_FILENAME);
    }

    @Override
    public JAXBContext getJAXBContext()
            throws JAXBException {
        return JAXBContext.newInstance(ReactPromptResponseXMLDto.class, ReactObjectFactory.class);
    }

    @Override
    public List<LLMSubMessage> getLLMSubMessages(Unmarshaller jaxbUnmarshaller, XMLStreamReader xsr)
        throws JAXBException {
        // The cast holds only while getJAXBContext keeps ReactPromptResponseXMLDto as the bound
        // root class.
        final ReactPromptResponseXMLDto responseDTO = (ReactPromptResponseXMLDto) jaxbUnmarshaller.unmarshal(xsr);
        return responseDTO.getMessages();
    }
}
