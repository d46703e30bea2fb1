/*
 * Reads and writes evaluation CSV documents through the content API. downloadDocument fetches the
 * current version of a document by its id. writeEvaluationQuestionsToDocument turns each
 * EvaluationQuestion into one CSV row under a fixed header, uploads the result as content for the
 * given document and returns the new content id. Nested objects are stored as JSON text, and
 * EvaluationQuestion.fromLine parses that text back.
 */
package com.torneno.multirecordschat.evaluation;

import au.com.bytecode.opencsv.CSVWriter;

import com.torneno.content.api.ContentApi;
import com.torneno.content.api.ContentDocument;
import com.torneno.core.Constants;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentHandler {

    /**
     * The column order must match the indices used in serializeEvaluationQuestions and in
     * EvaluationQuestion.fromLine. The eight entries also set how long each row is.
     */
    private static final String[] COLUMN_HEADERS = {"questionId", "question", "conversationHistory", "latency", "expectedRecordQuery", "expectedResponse", "response", "llmCorrect"};
    private static final Logger LOG = LoggerFactory.getLogger(DocumentHandler.class);
    private final ContentApi content;
    private static final Gson gson = new Gson();
    
    public DocumentHandler(ContentApi content) {
        this.content = content;
    }
    
    /**
     * Only the first element of the returned list is used, cast to ContentDocument. The checked
     * content exceptions are logged and then rethrown as RuntimeException.
     */
    public ContentDocument downloadDocument(Long documentId) {
        try {
            return (ContentDocument) content.download(documentId, Constants.VERSION_CURRENT, false).get(0);
        } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
            LOG.error("Error downloading document for evaluation", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The header is written first, then one row per question in list order. An empty list produces
     * a file that holds only the header.
     */
    public Long writeEvaluationQuestionsToDocument(ContentDocument document, List<EvaluationQuestion> evaluationQuestions) {
        
        List<String[]> serializedEvaluationQuestions = serializeEvaluationQuestions(evaluationQuestions);
        
        // Both resources close in reverse order when the block ends, so the CSV writer is closed
        // before the upload stream. Text is encoded as UTF-8. The content id is read inside the
        // block, before either resource closes.
        try (ContentUploadOutputStream outputStream = content.uploadDocument(document, ContentConstants.UNIQUE_NONE);
             CSVWriter csvWriter =  new CSVWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            csvWriter.writeNext(COLUMN_HEADERS);
            csvWriter.writeAll(serializedEvaluationQuestions);
            return outputStream.getContentId();
        } catch (IOException | InvalidContentException | AppianStorageException | PrivilegeException | InsufficientNameUniquenessException | StorageLimitException | DuplicateUuidException e) {
            LOG.error("Error writing file or uploading document to system: {}", document.externalFileName(), e);
            // Failures are logged with the file name and reported as -1 instead of being thrown,
            // so callers have to check for that value.
            return -1L;
        }
    }
    
    static List<String[]> serializeEvaluationQuestions(List<EvaluationQuestion> evaluationQuestions) {
        List<String[]> serializedEvaluationQuestions = new ArrayList<>();
        for (EvaluationQuestion evaluationQuestion : evaluationQuestions) {
            // Each row takes its length from the header, so a new column needs a new header entry
            // as well as a new index here.
            String[] serializedEvaluationQuestion = new String[COLUMN_HEADERS.length];
            serializedEvaluationQuestion[0] = evaluationQuestion.questionId();
            serializedEvaluationQuestion[1] = evaluationQuestion.question();
            
            // JSON objects saved as strings
            serializedEvaluationQuestion[2] = gson.toJson(evaluationQuestion.conversationHistory()).strip();
            // Gson writes a null latency as the four-character text null, and fromLine reads that
            // back as null.
            serializedEvaluationQuestion[3] = gson.toJson(evaluationQuestion.latency()).strip();
            
            // The text columns have leading and trailing whitespace stripped before they are
            // written.
            serializedEvaluationQuestion[4] = evaluationQuestion.expectedRecordQuery().strip();
            serializedEvaluationQuestion[5] = evaluationQuestion.expectedResponse().strip();
            serializedEvaluationQuestion[6] = evaluationQuestion.response().strip();
            // Written in lowercase; fromLine compares this value without regard to case.
            serializedEvaluationQuestion[7] = evaluationQuestion.llmCorrect() ? "true" : "false";
            serializedEvaluationQuestions.add(serializedEvaluationQuestion);
        }
        return serializedEvaluationQuestions;
    }
    
}
