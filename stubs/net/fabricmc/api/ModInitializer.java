package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's common entrypoint: the host runs it first, from the "main" entries
 * of fabric.mod.json.
 */
public interface ModInitializer {
    void onInitialize();
}
