package net.minecraft;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

/**
 * Stand-in for Minecraft's whitelist entry.
 */
public class class_3340 extends ProfileEntry {
    public class_3340(GameProfile profile) {
        super(profile);
    }

    class_3340(JsonObject json) {
        super(json);
    }
}
