package com.torneno.multirecordschat.execution.prompt.react;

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
public class ReactPromptResponseXMLDto implements LLMResponseDto {
    private static final Map<QName, LLMSubMessage.Type> QNAME_TO_TYPE_MAPPING = Map.of(
        new QName("answer"), LLMSubMessage.Type.ANSWER,
        new QName("clarify"), LLMSubMessage.Type.CLARIFY,
        new QName("thought"), LLMSubMessage.Type.THOUGHT,
        new QName("record-query"), LLMSubMessage.Type.QUERY_RECORD_TYPE
    );

    // @XmlElementRefs allows us to bind the given elements to a JAXBElement. Using this we can access the element's
    // name at runtime, allowing us to treat the message content being associated with one element as if it had one tag
    // name.
    @XmlElementRefs({
        @XmlElementRef(name = "answer"),
        @XmlElementRef(name = "thought"),
        @XmlElementRef(name = "clarify"),
        @XmlElementRef(name = "record-query")
    })
    private final List<JAXBElement<String>> messages = new ArrayList<>();

    @Override
    public List<LLMSubMessage> getMessages() {
        // Document order is kept, so thoughts, queries and answers come out in the order the model
        // wrote them. Text is trimmed, and elements with no mapped type are skipped rather than
        // failing. An empty response gives an empty, unmodifiable list.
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
