package com.dormerix.timer.fs;

import com.dormerix.invoker.JSON;
import com.dormerix.timer.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Saves objects of one type as JSON files "store-name.json" in the data folder. The JSON is made
 * on the caller's thread and written by {@link PersistTaskRunner}, so saves land in order and a
 * load or exists check sees every save made before it.
 */
public class Persist<T> {
    private final String store;
    private final Class<T> type;
    /** The JSON last saved or loaded per name, for saves that only write changes. */
    private final Map<String, String> lastJSON = new ConcurrentHashMap<>();

    public Persist(String store, Class<T> type) {
        this.store = store;
        this.type = type;
    }

    private File getFile(String name) {
        return FileSystem.getFile(store + "-" + name + ".json");
    }

    /** Null when nothing was saved under the name. */
    public T load(String name) {
        // Drains queued writes first, so a save made just before is on disk when the file is read.
        PersistTaskRunner.getInstance().waitForPending();
        File file = getFile(name);
        if (!file.exists()) {
            return null;
        }
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            T obj = JSON.getGson().fromJson(json, type);
            // The loaded text is remembered, so an onlyIfChanged save of the unchanged object
            // writes nothing.
            lastJSON.put(name, json);
            return obj;
        } catch (IOException e) {
            // Read errors surface unchecked. Gson parse errors also pass straight to the caller.
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String name) {
        PersistTaskRunner.getInstance().waitForPending();
        return getFile(name).exists();
    }

    public void save(T obj, String name, boolean onlyIfChanged) {
        save(obj, name, onlyIfChanged, false);
    }

    /**
     * @param onlyIfChanged skip the write when the JSON is the same as last saved or loaded
     * @param wait return only once the file is written
     */
    public void save(T obj, String name, boolean onlyIfChanged, boolean wait) {
        // The JSON is built here, so later changes to obj do not alter what gets written.
        String json = getJSON(obj);
        if (onlyIfChanged && json.equals(lastJSON.get(name))) {
            return;
        }
        // Recorded when queued, before the write runs and regardless of whether it succeeds.
        lastJSON.put(name, json);
        File file = getFile(name);
        // Write errors are logged inside the task and not passed to the caller.
        Future<?> written = PersistTaskRunner.getInstance().submit(() -> {
            try {
                Files.writeString(file.toPath(), json, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.log("Persist", "Could not save " + file, e);
            }
        });
        if (wait) {
            PersistTaskRunner.waitFor(written);
        }
    }

    public String getJSON(T obj) {
        return JSON.getGson().toJson(obj);
    }
}
