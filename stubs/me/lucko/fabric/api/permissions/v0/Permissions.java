package me.lucko.fabric.api.permissions.v0;

import java.util.function.Predicate;

import net.minecraft.class_2168;

/**
 * Stand-in for fabric-permissions-api. The stand-in server runs no permissions plugin, so every
 * check falls back to the source's operator level.
 */
public final class Permissions {
    private Permissions() {
    }

    public static Predicate<class_2168> require(String permission, int defaultRequiredLevel) {
        return source -> source.method_9259(defaultRequiredLevel);
    }
}
