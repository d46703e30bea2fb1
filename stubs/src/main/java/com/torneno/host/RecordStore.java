// Stand-in for the platform's record store: the record types and rows of the JSON file named by the
// system property records.file (default stubs/data/records.json), see README.md.
package com.torneno.host;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.torneno.enduserreporting.records.EndUserRecordType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class RecordStore {
  private static final String FILE_PROPERTY = "records.file";
  private static final String DEFAULT_FILE = "stubs/data/records.json";

  private static String loadedFile;
  private static RecordStore loaded;

  private final List<StoredRecordType> recordTypes;

  private RecordStore(List<StoredRecordType> recordTypes) {
    this.recordTypes = List.copyOf(recordTypes);
  }

  /** The store of the current records.file; loaded again when the setting changed since the last load. */
  public static synchronized RecordStore current() {
    String file = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
    if (loaded == null || !file.equals(loadedFile)) {
      loaded = load(Path.of(file));
      loadedFile = file;
    }
    return loaded;
  }

  private static RecordStore load(Path file) {
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      List<StoredRecordType> types = new Gson().fromJson(reader, new TypeToken<List<StoredRecordType>>() { }.getType());
      return new RecordStore(types == null ? List.of() : types);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read record store " + file.toAbsolutePath(), e);
    }
  }

  /** All record types in file order. */
  public List<StoredRecordType> recordTypes() {
    return recordTypes;
  }

  public Optional<StoredRecordType> byUuid(String uuid) {
    return recordTypes.stream().filter(type -> type.getUuid().equals(uuid)).findFirst();
  }

  /** One record type of the file. */
  public static class StoredRecordType implements SupportsReadOnlyReplicatedRecordType, EndUserRecordType {
    private String uuid;
    private String name;
    private String pluralName;
    private String description;
    private String displayName;
    private Boolean endUser;
    private List<StoredField> fields;
    private List<StoredRelationship> relationships;
    private List<Map<String, Object>> rows;

    @Override
    public String getUuid() {
      return uuid;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getPluralName() {
      return pluralName;
    }

    @Override
    public String getDescription() {
      return description;
    }

    /** The end-user display name; the plural name when the file gives none. */
    @Override
    public String getDisplayName() {
      return displayName == null ? pluralName : displayName;
    }

    /** Whether end users are offered the type (default true). */
    public boolean isEndUser() {
      return endUser == null || endUser;
    }

    @Override
    public List<StoredField> getRecordFieldsReadOnly() {
      return fields == null ? List.of() : fields;
    }

    @Override
    public List<StoredRelationship> getRecordRelationshipCfgsReadOnly() {
      return relationships == null ? List.of() : relationships;
    }

    /** Rows as Gson read them: String, Double, Boolean or null values keyed by field name. */
    public List<Map<String, Object>> getRows() {
      return rows == null ? List.of() : rows;
    }
  }

  /** One field of a record type. */
  public static class StoredField implements ReadOnlyRecordSourceField {
    private String uuid;
    private String name;
    private String displayName;
    private String type;
    private String description;
    private boolean isRecordId;
    private Boolean visible;

    @Override
    public String getUuid() {
      return uuid;
    }

    @Override
    public String getFieldName() {
      return name;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    @Override
    public String getType() {
      return type;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public boolean getIsRecordId() {
      return isRecordId;
    }

    /** Whether the logged-in user may see the field (default true). */
    public boolean isVisible() {
      return visible == null || visible;
    }
  }

  /** One relationship of a record type. */
  public static class StoredRelationship implements ReadOnlyRecordRelationship {
    private String uuid;
    private String name;
    @SerializedName("type")
    private String typeDisplayText;
    private String sourceRecordTypeFieldUuid;
    private String targetRecordTypeUuid;
    private String targetRecordTypeFieldUuid;

    @Override
    public String getUuid() {
      return uuid;
    }

    @Override
    public String getRelationshipName() {
      return name;
    }

    @Override
    public RelationshipType getRelationshipType() {
      return new RelationshipType(typeDisplayText);
    }

    @Override
    public String getSourceRecordTypeFieldUuid() {
      return sourceRecordTypeFieldUuid;
    }

    @Override
    public String getTargetRecordTypeUuid() {
      return targetRecordTypeUuid;
    }

    @Override
    public String getTargetRecordTypeFieldUuid() {
      return targetRecordTypeFieldUuid;
    }
  }
}
