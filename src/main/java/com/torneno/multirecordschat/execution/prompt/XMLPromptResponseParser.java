/*
 * Base for parsers that turn an LLM reply into sub-messages through JAXB with XSD validation.
 * parse first wraps the contents of known response tags in CDATA, then encloses the whole reply in
 * a single <response> root, opens a stream reader from the shared factory and hands it, with a
 * schema-validating unmarshaller, to the subclass. Subclasses supply the XSD file name, the JAXB
 * context and the step that unmarshals and converts the result.
 */
package com.torneno.multirecordschat.execution.prompt;

import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.exceptions.LLMResponseParseException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public abstract class XMLPromptResponseParser implements PromptResponseParser {

    private static final String STRUCTURE_STRING_FORMAT = "<response>%s</response>";

    private final Schema schema;

    static final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();

    static final SchemaFactory schemaFactory =
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

    static CDataTagWrapper cDataTagWrapper;

    static {
        // Explicitly disable external entities and DTDs
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

        cDataTagWrapper = new CDataTagWrapper();
    }

    protected XMLPromptResponseParser(String xsdFileName) throws SAXException {
        // The schema path is relative to the concrete subclass and resolved from its package as
        // <SimpleName>/<xsdFileName>; for ExplanationPromptResponseParser that is
        // ExplanationPromptResponseParser/LLMExplanationResponseXMLSchema.xsd beside that class.
        schema = schemaFactory.newSchema(this.getClass().getResource(this.getClass().getSimpleName() + "/" + xsdFileName));
    }


    @Override
    public List<LLMSubMessage> parse(String response) throws LLMResponseParseException {
        // Wrapping before adding the root lets content such as `a < b` inside <answer> reach the
        // parser as `<answer><![CDATA[a < b]]></answer>` instead of breaking the XML.
        String responseXmlTagsWrappedInCData = cDataTagWrapper.wrapLLMSubMessageContentInCData(response);
        String xml = String.format(STRUCTURE_STRING_FORMAT, responseXmlTagsWrappedInCData);
        try {
            JAXBContext jaxbContext = getJAXBContext();

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            Schema schema = getValidXMLSchema();
            // With a schema set, unmarshalling throws a JAXBException when the reply does not
            // match the XSD, and that becomes an LLMResponseParseException below.
            jaxbUnmarshaller.setSchema(schema);

            XMLStreamReader xsr = getSecureXMLStreamReader(xml);
            return getLLMSubMessages(jaxbUnmarshaller, xsr);
        } catch (JAXBException e) {
            throw new LLMResponseParseException(e);
        }
    }

    private Schema getValidXMLSchema() {
        return schema;
    }

    @SuppressFBWarnings("XXE_XMLSTREAMREADER")
    private XMLStreamReader getSecureXMLStreamReader(String xml) throws LLMResponseParseException {
        try {
            return xmlInputFactory.createXMLStreamReader(new StringReader(xml));
        } catch (XMLStreamException e) {
            throw new LLMResponseParseException(e);
        }
    }

    public abstract JAXBContext getJAXBContext()
            throws JAXBException;

    public abstract List<LLMSubMessage> getLLMSubMessages(Unmarshaller jaxbUnmarshaller, XMLStreamReader xsr)
            throws JAXBException;

}
