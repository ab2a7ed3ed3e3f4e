/*
 * Models one update record for an event as parsed by Gson: an id, an object_id, a data payload
 * parsed as EventUpdateDataSchema, and a type read through the nested TypeEnum adapter. Gson reads
 * the type by calling Adapter.read, which takes the JSON string and maps it with fromValue. An
 * unrecognized type therefore still yields an object instead of an exception. All four fields are
 * exposed only through getters.
 */
package com.dormerix.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GetEventUpdateSchema {
  /**
   * The kind of change an update carries. The wire value is the constant name in lower case. A
   * value this program does not know reads as UNKNOWN_DEFAULT_OPEN_API, so one new kind of update
   * from the backend does not fail the whole reply.
   */
  @JsonAdapter(TypeEnum.Adapter.class)
  public enum TypeEnum {
    ENTRY_CREATED("entry_created"),
    ENTRY_UPDATED("entry_updated"),
    ENTRY_DELETED("entry_deleted"),
    PENALTY_CREATED("penalty_created"),
    PENALTY_UPDATED("penalty_updated"),
    PENALTY_DELETED("penalty_deleted"),
    RUN_RESULT_CREATED("run_result_created"),
    RUN_RESULT_UPDATED("run_result_updated"),
    RUN_RESULT_DELETED("run_result_deleted"),
    VEHICLE_CREATED("vehicle_created"),
    VEHICLE_UPDATED("vehicle_updated"),
    COMP_CLASS_CREATED("comp_class_created"),
    COMP_CLASS_UPDATED("comp_class_updated"),
    COMP_CLASS_DELETED("comp_class_deleted"),
    REGISTRATION_CREATED("registration_created"),
    REGISTRATION_UPDATED("registration_updated"),
    REGISTRATION_DELETED("registration_deleted"),
    REGISTRATION_ADDON_CREATED("registration_addon_created"),
    REGISTRATION_ADDON_UPDATED("registration_addon_updated"),
    REGISTRATION_ADDON_DELETED("registration_addon_deleted"),
    DEFERRED_PAYMENT_CREATED("deferred_payment_created"),
    DEFERRED_PAYMENT_UPDATED("deferred_payment_updated"),
    PAYMENT_CREATED("payment_created"),
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    /**
     * Kept apart from the constant name so that lookups and output use the exact wire spelling;
     * fromValue compares it case-sensitively.
     */
    private final String value;

    TypeEnum(String value) {
      this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose wire string equals the
     * argument. For example, "penalty_updated" returns PENALTY_UPDATED, while "Penalty_Updated" or
     * null matches nothing and returns UNKNOWN_DEFAULT_OPEN_API rather than throwing.
     */
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : TypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return UNKNOWN_DEFAULT_OPEN_API;
    }

    public static class Adapter extends TypeAdapter<TypeEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final TypeEnum enumeration) throws IOException {
        // Emits the wire string, not the Java name, so PAYMENT_CREATED is written as
        // payment_created. A value read as UNKNOWN_DEFAULT_OPEN_API is written back as
        // unknown_default_open_api, because the text that was read is not kept.
        jsonWriter.value(enumeration.value);
      }

      @Override
      public TypeEnum read(final JsonReader jsonReader) throws IOException {
        // JsonReader.nextString also accepts a number token and returns its text. That text then
        // matches no constant and becomes UNKNOWN_DEFAULT_OPEN_API.
        String value = jsonReader.nextString();
        return TypeEnum.fromValue(value);
      }
    }
  }

  public static final String SERIALIZED_NAME_DATA = "data";
  @SerializedName(SERIALIZED_NAME_DATA)
  private EventUpdateDataSchema data;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_OBJECT_ID = "object_id";
  @SerializedName(SERIALIZED_NAME_OBJECT_ID)
  private Long objectId;

  public static final String SERIALIZED_NAME_TYPE = "type";
  @SerializedName(SERIALIZED_NAME_TYPE)
  private TypeEnum type;

  /**
   * Get data
   * @return data
   */
  @javax.annotation.Nullable
  public EventUpdateDataSchema getData() {
    return data;
  }


  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  /**
   * Get objectId
   * @return objectId
   */
  @javax.annotation.Nullable
  public Long getObjectId() {
    return objectId;
  }


  /**
   * Get type
   * @return type
   */
  @javax.annotation.Nullable
  public TypeEnum getType() {
    return type;
  }
}
