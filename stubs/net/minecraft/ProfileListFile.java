package net.minecraft;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helper: a server list backed by a JSON file in the working directory. The file is read
 * as it stands on each call, so an operator's hand edit counts at once, and each change is written
 * back, as the server does.
 */
public abstract class ProfileListFile<E extends ProfileEntry> {
    private final Path file;

    protected ProfileListFile(String fileName) {
        this.file = Paths.get(fileName);
        if (!Files.exists(file)) {
            save(new ArrayList<>());
        }
    }

    protected abstract E fromJson(JsonObject json);

    /**
     * Minecraft keeps the list in memory, loaded at start and on reload; this stub rereads the
     * file on every call.
     */
    private List<E> entries() {
        List<E> entries = new ArrayList<>();
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                entries.add(fromJson(element.getAsJsonObject()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    private void save(List<E> entries) {
        JsonArray array = new JsonArray();
        entries.forEach(entry -> array.add(entry.toJson()));
        try {
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(array));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the entry, in place of any for the same player. */
    public synchronized void method_14633(E entry) {
        List<E> entries = entries();
        entries.removeIf(existing -> existing.matches(entry.getProfile()));
        entries.add(entry);
        save(entries);
    }

    /** Removes the player's entry. */
    public synchronized void method_14635(GameProfile profile) {
        List<E> entries = entries();
        if (entries.removeIf(existing -> existing.matches(profile))) {
            save(entries);
        }
    }

    /** The names on the list. */
    public String[] method_14636() {
        return entries().stream().map(entry -> entry.getProfile().getName()).toArray(String[]::new);
    }

    protected E find(GameProfile profile) {
        return entries().stream().filter(entry -> entry.matches(profile)).findFirst().orElse(null);
    }
}
