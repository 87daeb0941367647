package net.minecraft;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

/**
 * Stand-in for Minecraft's player ban list, backed by banned-players.json.
 */
public class class_3335 extends ProfileListFile<class_3336> {
    public class_3335() {
        super("banned-players.json");
    }

    @Override
    protected class_3336 fromJson(JsonObject json) {
        return new class_3336(json);
    }

    /** The player's ban entry, or null. */
    public class_3336 method_14640(GameProfile profile) {
        return find(profile);
    }
}
