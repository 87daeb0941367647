package net.minecraft;

/**
 * Stand-in for Minecraft's player manager: its whitelist and ban list, and no players online.
 */
public class class_3324 {
    private final class_3337 whitelist = new class_3337();
    private final class_3335 banList = new class_3335();

    /** The whitelist. */
    public class_3337 method_14590() {
        return whitelist;
    }

    /** The player ban list. */
    public class_3335 method_14563() {
        return banList;
    }

    /** The online player of that name; the stand-in server has none. */
    public class_3222 method_14566(String name) {
        return null;
    }

    /** The whitelisted names. */
    public String[] method_14560() {
        return whitelist.method_14636();
    }
}
