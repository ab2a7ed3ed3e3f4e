package com.dormerix.invoker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.function.Function;

/**
 * The one Gson used for the REST bodies and for the program's own files. Fields bind by
 * reflection under their @SerializedName; keys a class does not have are skipped, so fields the
 * backend adds are not rejected. The models' strict CustomTypeAdapterFactory classes are not
 * registered here. java.time values, which Gson cannot reach by reflection, are written as ISO-8601
 * text.
 */
public class JSON {
    /**
     * Built once and shared. A Gson instance is thread-safe, so the OkHttp worker threads can use
     * it at the same time.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(OffsetDateTime.class, isoAdapter(OffsetDateTime::parse))
            .registerTypeAdapter(LocalDateTime.class, isoAdapter(LocalDateTime::parse))
            .registerTypeAdapter(LocalDate.class, isoAdapter(LocalDate::parse))
            .create();

    public JSON() {
    }

    public static Gson getGson() {
        return gson;
    }

    private static <T> TypeAdapter<T> isoAdapter(Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    // toString of these types gives ISO-8601 text, which the matching parse reads
                    // back.
                    out.value(value.toString());
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // nextNull consumes the JSON null so the reader stays in step, and the field is
                // left null.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // Malformed text throws DateTimeParseException, a RuntimeException, which
                // handleResponse reports as an ApiException.
                return parse.apply(in.nextString());
            }
        };
    }
}
