package com.torneno.multirecordschat.execution.prompt.schemareduction;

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
public class SchemaReductionPromptResponseXMLDto implements LLMResponseDto {
    /**
     * Only "record-schema" maps to a type. Any other element bound into the list is dropped by
     * getMessages.
     */
    private static final Map<QName, LLMSubMessage.Type> QNAME_TO_TYPE_MAPPING = Map.of(
            new QName("record-schema"), LLMSubMessage.Type.RECORD_SCHEMA
    );

    // @XmlElementRefs allows us to bind the given elements to a JAXBElement. Using this we can access the element's
    // name at runtime, allowing us to treat the message content being associated with one element as if it had one tag
    // name.
    @XmlElementRefs({
            @XmlElementRef(name = "record-schema")
    })
    private final List<JAXBElement<String>> messages = new ArrayList<>();

    @Override
    public List<LLMSubMessage> getMessages() {
        // Text is trimmed and document order kept. Unmapped elements are skipped, and an empty
        // response gives an empty, unmodifiable list.
        return messages.stream()
                .map(obj -> {
                    LLMSubMessage.Type type = QNAME_TO_TYPE_MAPPING.get(obj.getName());
                    if (type == null) {
                        return null;
                    }
                    return new LLMSubMessage(obj.getValue().trim(), type);
                })
                .filter(Objects::nonNull)
                .toList();
    }
}
