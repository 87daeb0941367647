package net.minecraft;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

/**
 * Stand-in helper: one entry of a server list file, naming a player by uuid and name.
 */
public abstract class ProfileEntry {
    private final GameProfile profile;

    protected ProfileEntry(GameProfile profile) {
        this.profile = profile;
    }

    protected ProfileEntry(JsonObject json) {
        this(new GameProfile(json.has("uuid") ? UUID.fromString(json.get("uuid").getAsString()) : null,
                json.get("name").getAsString()));
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** The same uuid, or, where an entry written by hand has none, the same name in any case. */
    boolean matches(GameProfile other) {
        if (profile.getId() != null && other.getId() != null) {
            return profile.getId().equals(other.getId());
        }
        return profile.getName().equalsIgnoreCase(other.getName());
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (profile.getId() != null) {
            json.addProperty("uuid", profile.getId().toString());
        }
        json.addProperty("name", profile.getName());
        return json;
    }
}
