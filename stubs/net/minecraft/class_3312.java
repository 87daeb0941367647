package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for Minecraft's user cache, read from usercache.json in the working directory. The
 * stand-in server knows only the players in it.
 */
public class class_3312 {
    private final Path file = Paths.get("usercache.json");

    /** The cached profile for this name, matched ignoring case. */
    public Optional<GameProfile> method_14515(String name) {
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.get("name").getAsString().equalsIgnoreCase(name)) {
                    return Optional.of(new GameProfile(UUID.fromString(entry.get("uuid").getAsString()),
                            entry.get("name").getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An unknown name stays empty here; Minecraft asks the profile service.
        return Optional.empty();
    }
}
