// Stand-in for the platform type: the content store, the files of the folder named by the system
// property content.dir (default stubs/data/documents), each named <id>-<name>.<extension>
// (see README.md).
package com.torneno.content.api;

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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ContentApi {
  private static final String DIR_PROPERTY = "content.dir";
  private static final String DEFAULT_DIR = "stubs/data/documents";
  /** A stored document's file name: its id, a dash and its external file name. */
  private static final Pattern DOCUMENT_FILE = Pattern.compile("(\\d+)-(.+)");
  /** Suffix of a document whose upload is still open; its id is already taken. */
  private static final String PART_SUFFIX = ".part";

  /**
   * A list whose first item is the document with the given id. The stand-in keeps one version of
   * each document, so only the current version can be asked for; it has no further download form.
   */
  public List<Object> download(Long id, Integer version, boolean withContentDetails)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    if (!Objects.equals(version, Constants.VERSION_CURRENT)) {
      throw new InvalidVersionException("Document " + id + " has no version " + version);
    }
    Path folder = folder();
    Path file = documentFiles(folder)
        .filter(candidate -> String.valueOf(id).equals(part(candidate, 1)))
        .findFirst()
        .orElseThrow(() -> new InvalidContentException("No document with id " + id + " in " + folder.toAbsolutePath()));
    if (!Files.isReadable(file)) {
      throw new PrivilegeException("Document " + id + " cannot be read");
    }
    String externalFileName = part(file, 2);
    int dot = externalFileName.lastIndexOf('.');
    String name = dot < 0 ? externalFileName : externalFileName.substring(0, dot);
    String extension = dot < 0 ? "" : externalFileName.substring(dot + 1);
    return List.of(new ContentDocument(folder, name, extension, file));
  }

  /**
   * Opens the upload of a new document into its parent folder. Its id (one above the highest id
   * there) is taken now; the document is stored when the returned stream closes.
   */
  public ContentUploadOutputStream uploadDocument(ContentDocument document, int unique)
      throws InvalidContentException, AppianStorageException, PrivilegeException,
      InsufficientNameUniquenessException, StorageLimitException, DuplicateUuidException {
    Path folder = document.parent();
    if (folder == null || !Files.isDirectory(folder)) {
      throw new InvalidContentException("No folder " + folder + " for document " + document.externalFileName());
    }
    if (document.name() == null || document.name().isBlank()) {
      throw new InvalidContentException("A document needs a name");
    }
    if (!Files.isWritable(folder)) {
      throw new PrivilegeException("Folder " + folder + " cannot be written");
    }
    String externalFileName = document.externalFileName();
    synchronized (ContentApi.class) {
      if (unique != ContentConstants.UNIQUE_NONE
          && documentFiles(folder).anyMatch(file -> externalFileName.equals(part(file, 2)))) {
        throw new InsufficientNameUniquenessException("Folder " + folder + " already holds " + externalFileName);
      }
      try (Stream<Path> files = Files.list(folder)) {
        long id = files.map(file -> part(file, 1)).filter(Objects::nonNull).mapToLong(Long::parseLong).max().orElse(0L) + 1;
        String fileName = id + "-" + externalFileName;
        return new ContentUploadOutputStream(id, folder.resolve(fileName + PART_SUFFIX), folder.resolve(fileName));
      } catch (IOException e) {
        throw new AppianStorageException("Cannot store " + externalFileName + " in " + folder + ": " + e);
      }
    }
  }

  private static Path folder() {
    return Path.of(System.getProperty(DIR_PROPERTY, DEFAULT_DIR));
  }

  /** The stored documents of the folder (uploads still open left out); none for a missing folder. */
  private static Stream<Path> documentFiles(Path folder) {
    try (Stream<Path> files = Files.list(folder)) {
      return files.filter(Files::isRegularFile)
          .filter(file -> part(file, 1) != null && !file.getFileName().toString().endsWith(PART_SUFFIX))
          .toList()
          .stream();
    } catch (IOException e) {
      return Stream.empty();
    }
  }

  /** Part 1 (the id) or 2 (the external file name) of a document file's name; null for another file. */
  private static String part(Path file, int group) {
    Matcher matcher = DOCUMENT_FILE.matcher(file.getFileName().toString());
    return matcher.matches() ? matcher.group(group) : null;
  }
}
