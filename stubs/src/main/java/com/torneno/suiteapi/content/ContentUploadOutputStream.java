// Stand-in for the platform type: the content of a document being uploaded to the stand-in content
// store (see README.md).
package com.torneno.suiteapi.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a part file whose name already holds the new document's id; closing it stores the
 * document under its final name.
 */
public class ContentUploadOutputStream extends OutputStream {
  private final Long contentId;
  private final Path partFile;
  private final Path documentFile;
  private final OutputStream out;
  private boolean closed;

  public ContentUploadOutputStream(Long contentId, Path partFile, Path documentFile) throws IOException {
    this.contentId = contentId;
    this.partFile = partFile;
    this.documentFile = documentFile;
    this.out = Files.newOutputStream(partFile);
  }

  /** The new document's id, fixed when the upload opened. */
  public Long getContentId() {
    return contentId;
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    out.close();
    Files.move(partFile, documentFile, StandardCopyOption.ATOMIC_MOVE);
  }
}
