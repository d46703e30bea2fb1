/*
 * Adapts the shared XML response parser to schema reduction replies. It passes the schema
 * reduction XSD file name to the base class, builds a JAXB context from the response DTO and the
 * record-schema element factory, and unmarshals the stream into that DTO to return its
 * record-schema sub-messages.
 */
package com.torneno.multirecordschat.execution.prompt.schemareduction;

import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.prompt.XMLPromptResponseParser;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.SAXException;

public class SchemaReductionPromptResponseParser extends XMLPromptResponseParser {
    private static final String LLM_RESPONSE_XSD_FILENAME = "SchemaReductionPromptResponseXMLSchema.xsd";

    public SchemaReductionPromptResponseParser() throws SAXException {
        super(LLM_RESPONSE_XSD_FILENAME);
    }

    @Override
    public JAXBContext getJAXBContext()
            throws JAXBException {
        // The object factory has to be listed here: without its declaration of record-schema, JAXB
        // cannot resolve the element reference on the DTO.
        return JAXBContext.newInstance(SchemaReductionPromptResponseXMLDto.class, SchemaReductionObjectFactory.class);
    }

    @Override
    public List<LLMSubMessage> getLLMSubMessages(Unmarshaller jaxbUnmarshaller, XMLStreamReader xsr)
            throws JAXBException {
        final SchemaReductionPromptResponseXMLDto responseDTO = (SchemaReductionPromptResponseXMLDto) jaxbUnmarshaller.unmarshal(xsr);
        return responseDTO.getMessages();
    }
}
