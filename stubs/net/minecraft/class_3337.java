package net.minecraft;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

/**
 * Stand-in for Minecraft's whitelist, backed by whitelist.json.
 */
public class class_3337 extends ProfileListFile<class_3340> {
    public class_3337() {
        super("whitelist.json");
    }

    @Override
    protected class_3340 fromJson(JsonObject json) {
        return new class_3340(json);
    }

    /** Whether the player is whitelisted. */
    public boolean method_14653(GameProfile profile) {
        return find(profile) != null;
    }
}
