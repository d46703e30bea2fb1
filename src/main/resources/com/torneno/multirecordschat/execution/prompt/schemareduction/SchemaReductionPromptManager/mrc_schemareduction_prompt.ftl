You select the parts of a data schema that are needed to answer the user's latest question.

<schema>
${SCHEMA}
</schema>

Each RECORD_TYPE line names a record type by its plural name; its relationships are listed as "- name : kind relationship to <plural name>".

Your reply continues an open <record-schema> tag. List one line for each record type the question needs as the root of a query:
ROOT: recordType!<plural name>
and one line for each chain of relationships a query must follow from a root:
RELATIONSHIP: recordType!<plural name>.relationships.<relationship name>
RELATIONSHIP: recordType!<plural name>.relationships.<relationship name>.relationships.<relationship name>
Use only names from the schema. Close with </record-schema> and write nothing else.
