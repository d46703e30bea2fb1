/*
 * An AppianScript function that takes a single document ID and returns that document's full text.
 * eval checks for exactly one argument, casts it to an integer ID, and downloads the current
 * version through ContentApi. It then reads the stream as a UTF-8 string and returns it as a
 * STRING value. Download failures and read failures are each rethrown as a RuntimeException with
 * its own message, so the two cases can be told apart.
 */
package com.torneno.multirecordschat.evaluation.functions;

import com.torneno.content.api.ContentApi;
import com.torneno.content.api.ContentDocument;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * AppianScript function for getting the prompt from a given Appian document.
 */
public class GetPromptFromDocumentFunction extends Function {

  private static final long serialVersionUID = 1L;
  /**
   * Declaring the keyword lets callers pass the argument by the name documentId.
   */
  private static final String[] KEYWORDS = new String[] {"documentId"};
  private static final String FN_NAME = "getPromptFromDocument";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Marked transient so that the API client is excluded when the serializable function is
   * serialized.
   */
  private final transient ContentApi contentApi;

  public GetPromptFromDocumentFunction(ContentApi contentApi) {
    this.contentApi = contentApi;
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value<String> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    Long docId = Type.INTEGER.castStorage(value[0], context.getSession()).longValue();
    try {
      // Only the first element of the download result is used, and it is cast to ContentDocument.
      ContentDocument doc = (ContentDocument) contentApi.download(docId,
          Constants.VERSION_CURRENT, false).get(0);
      // try-with-resources closes the stream whether reading succeeds or throws.
      try (InputStream inputStream = doc.getInputStream()) {
        // The whole stream is decoded as UTF-8, so prompt text in any other encoding would be
        // decoded incorrectly.
        String documentText = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        return Type.STRING.valueOf(documentText);
      } catch (AppianStorageException | IOException e) {
        throw new RuntimeException("Error reading document for converting to text", e);
      }
    } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
      throw new RuntimeException("Error downloading document for converting to text", e);
    }
  }
}
