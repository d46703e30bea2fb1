package com.torneno.multirecordschat.execution.prompt;

public class CDataTagWrapper {

    /**
     * Literal form of the CDATA opener, used in the replacement text where brackets need no
     * escaping.
     */
    private static final String OPEN_CDATA_TAG = "<![CDATA[";
    /**
     * Same opener with '[' escaped, since an unescaped '[' would start a character class in the
     * regex.
     */
    private final static String OPEN_CDATA_TAG_REGEX = "<!\\[CDATA\\[";
    private static final String END_CDATA_TAG = "]]>";

    /**
     * Wraps the contents of any response tag (e.g. <answer> or <explanation>) in a CDATA tag for XML parsing.
     */
    public String wrapLLMSubMessageContentInCData(String xml) {
        // $1 is the tag name and $2 the content, so `<answer>a < b</answer>` becomes
        // `<answer><![CDATA[a < b]]></answer>`.
        String replacementWrappedInCData = "<$1>" + OPEN_CDATA_TAG + "$2" + END_CDATA_TAG + "</$1>";

        String regex = createResponseChildElementRegex();
        // Every non-overlapping match is rewritten; text outside the listed tags is left as is.
        return xml.replaceAll(regex, replacementWrappedInCData);
    }

    /**
     * Creates a regular expression that will match any response tag (e.g. `<answer>` and `<explanation>`), as well as
     * any of their contents that are NOT already wrapped in a CDATA tag.
     */
    String createResponseChildElementRegex() {
        // Used to capture only the kind of tag that was opened, so that the same tag can be closed in the replacement
        String customTagNamesCapturingGroup = "(" + String.join("|", LLMResponseDto.RESPONSE_TAG_NAMES) + ")";

        String openingCustomTag = "<" + customTagNamesCapturingGroup + ">";

        /* Negative lookahead that prevents matching the opening CDataTag `<![CDATA[`, even with leading whitespace.
        For example, matches `<answer> This is the answer</answer>` but not `<explanation><![CDATA[This is the explanation]]></explanation>`
        or `<explanation> <![CDATA[This is the explanation]]></explanation>`.
       */
        String negativeOpenCDataLookAhead = "(?!" + "[\\s]*" + OPEN_CDATA_TAG_REGEX + ")";

        // Match anything, including whitespace and newlines, as few times as possible
        String contentWithWhitespace = "[\\s\\S]*?";

        /* Negative lookahead that prevents matching the closing CDataTag `]]>`, even with trailing whitespace.
        For example, matches `<answer> This is the answer</answer>` but not `<explanation><![CDATA[This is the explanation]]></explanation>`
         */
        String negativeCloseCDataLookAhead = "(?!" + " ]]>[\\s]*" + ")";

        // The content between the opening and closing tags that ISN'T already wrapped in a CDATA tag
        String contentCapturingGroup =
                "(" + negativeOpenCDataLookAhead + contentWithWhitespace + negativeCloseCDataLookAhead + ")";

        // Needs to be the same as the tag that opened, so it's captured by a capturing group (which is just the "\1" below)
        String closingCustomTag = "</" + "\\1>";

        // The reluctant content makes the first following closing tag with the same name end the
        // match.
        return openingCustomTag + contentCapturingGroup + closingCustomTag;
    }
}
