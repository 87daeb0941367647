package net.minecraft.server;

import net.minecraft.class_3312;
import net.minecraft.class_3324;

/**
 * Stand-in for the Minecraft dedicated server, holding its player manager and user cache; its
 * files live in the working directory.
 */
public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();

    /** The player manager. */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** The user cache. */
    public class_3312 method_3793() {
        return userCache;
    }
}
