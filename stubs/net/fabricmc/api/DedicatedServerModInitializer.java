package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's dedicated-server entrypoint: the host runs it after the "main"
 * ones, from the "server" entries of fabric.mod.json.
 */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
