// Stand-in for the platform type: a document of the stand-in content store, a file named
// <id>-<name>.<extension> in its folder (see README.md).
package com.torneno.content.api;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class ContentDocument {
  private final Path parent;
  private final String name;
  private final String extension;
  /** The stored file; null for a document not stored yet. */
  private final Path file;

  /**
   * A new document for the given folder. The stand-in store keeps only id, name and extension (in
   * the file name), so the description and uuid are not kept.
   */
  public ContentDocument(Path parent, String name, String extension, String description, String uuid) {
    this(parent, name, extension, (Path) null);
  }

  ContentDocument(Path parent, String name, String extension, Path file) {
    this.parent = parent;
    this.name = name;
    this.extension = extension;
    this.file = file;
  }

  /** The folder that holds the document. */
  public Path parent() {
    return parent;
  }

  public String name() {
    return name;
  }

  /** The name with its extension, as a file outside the store would be called. */
  public String externalFileName() {
    return extension == null || extension.isEmpty() ? name : name + "." + extension;
  }

  public InputStream getInputStream() throws AppianStorageException {
    if (file == null) {
      throw new AppianStorageException("Document " + externalFileName() + " has no stored content");
    }
    try {
      return Files.newInputStream(file);
    } catch (IOException e) {
      throw new AppianStorageException("Cannot read document " + file + ": " + e);
    }
  }
}
