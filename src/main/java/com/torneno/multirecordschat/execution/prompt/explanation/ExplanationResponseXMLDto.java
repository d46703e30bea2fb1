/*
 * JAXB target for a validated explanation reply: the <response> root collects its `explanation`
 * children, and getMessages converts them into trimmed EXPLANATION sub-messages in document order.
 */
package com.torneno.multirecordschat.execution.prompt.explanation;

import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.prompt.LLMResponseDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

@XmlRootElement(name = "response")
public class ExplanationResponseXMLDto implements LLMResponseDto {

    /**
     * Only `explanation` is mapped; an element with any other name would be dropped by
     * getMessages.
     */
    private static final Map<QName, LLMSubMessage.Type> QNAME_TO_TYPE_MAPPING = Map.of(
            new QName("explanation"), LLMSubMessage.Type.EXPLANATION
    );

    @XmlElementRefs({
            @XmlElementRef(name = "explanation"),
    })
    private final List<JAXBElement<String>> messages = new ArrayList<>();

    /**
     * Maps each unmarshalled element to a sub-message, using the element's QName to determine its type. Elements
     * whose QName has no mapped type are skipped.
     */
    @Override
    public List<LLMSubMessage> getMessages() {
        return messages.stream().map(
                obj -> {
                    LLMSubMessage.Type type = QNAME_TO_TYPE_MAPPING.get(obj.getName());
                    if (type == null) {
                        return null;
                    }
                    // Trimming removes the whitespace kept inside CDATA, so `<explanation>\n Done.
                    // \n</explanation>` yields the text `Done.`.
                    return new LLMSubMessage(obj.getValue().trim(), type);
                }
        ).filter(Objects::nonNull).toList();
    }
}
