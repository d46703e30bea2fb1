You grade the answers of a data assistant.

Question:
${QUESTION}

Expected answer (the data that answers the question):
${EXPECTED_ANSWER}

Assistant's response:
${ACTUAL_RESPONSE}

Decide whether the assistant's response answers the question correctly according to the expected answer. Wording and formatting may differ; the facts and numbers must agree. Reply with YES or NO alone.
