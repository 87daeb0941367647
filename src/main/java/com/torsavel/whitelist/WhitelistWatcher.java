/*
 * Keeps redemption records in step with the server whitelist. A daemon thread watches the working
 * directory for modifications to whitelist.json, and each matching event triggers a diff of the
 * server's whitelist names against a cached lowercase set. Names that disappeared have their
 * redemptions marked inactive, new names have them marked active, and then the current set
 * replaces the cache. start takes the baseline before launching the thread, and shutdown stops the
 * loop and waits up to five seconds for it.
 */
package com.torsavel.whitelist;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3324;
import net.minecraft.class_3337;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhitelistWatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
    private final MinecraftServer server;
    private final RedemptionDatabase database;
    private Thread watchThread;
    /**
     * Volatile so that the watch thread's loop sees the false written by shutdown on another
     * thread.
     */
    private volatile boolean running = false;
    /**
     * Holds lowercase names. start fills it before the thread starts; after that only the watch
     * thread replaces it, and it is swapped as a whole after each successful diff.
     */
    private Set<String> processedWhitelist = new HashSet<>();

    public WhitelistWatcher(MinecraftServer server, RedemptionDatabase database) {
        this.server = server;
        this.database = database;
    }

    /**
     * Start watching for whitelist changes.
     */
    public void start() {
        // Loading the baseline first means the first event is compared against the names already
        // present; with an empty cache, every existing name would be treated as newly added.
        loadExistingWhitelist();
        running = true;
        watchThread = new Thread(this::watchWhitelist, "WhitelistWatcher");
        // As a daemon, this thread does not keep the JVM alive after other threads finish.
        watchThread.setDaemon(true);
        watchThread.start();
        LOGGER.info("Whitelist watcher started - will mark redemptions inactive when players are removed");
    }

    /**
     * Load the existing whitelist as the baseline for later comparisons.
     */
    private void loadExistingWhitelist() {
        try {
            class_3324 playerList = server.method_3760();
            class_3337 whitelist = playerList.method_14590();
            
            for (String username : whitelist.method_14636()) {
                // Lowercasing makes the diff case-insensitive, so "Steve" and "steve" count as one
                // entry.
                processedWhitelist.add(username.toLowerCase());
            }
            
            LOGGER.info("Loaded " + processedWhitelist.size() + " existing whitelist entries");
        } catch (Exception e) {
            // On failure the baseline stays empty or partial, so the first detected change marks
            // the missing names active.
            LOGGER.error("Error loading existing whitelist", e);
        }
    }

    /**
     * Watch the whitelist file for changes.
     */
    private void watchWhitelist() {
        try {
            // This relative single-name path has no parent, so the fallback below watches ".", the
            // process working directory.
            Path whitelistPath = Paths.get("whitelist.json");
            Path parentDir = whitelistPath.getParent();

            if (parentDir == null) {
                parentDir = Paths.get(".");
            }

            try (WatchService watchService = parentDir.getFileSystem().newWatchService()) {
                // Only modifications are watched; creating or deleting the file produces no event
                // here.
                parentDir.register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_MODIFY
                );

                LOGGER.info("Watching " + parentDir.toAbsolutePath() + " for changes to whitelist.json");

                while (running) {
                    WatchKey key;
                    try {
                        // The one-second timeout lets the loop recheck running at least once per
                        // second, even when no events arrive.
                        key = watchService.poll(1, TimeUnit.SECONDS);
                        if (key == null) {
                            continue;
                        }
                    } catch (InterruptedException e) {
                        // The interrupt sent by shutdown ends the loop here while the thread is
                        // waiting.
                        break;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        String fileName = event.context().toString();
                        // Events for other files in the same directory are ignored, and each
                        // matching event in a key triggers its own check.
                        if (fileName.equals("whitelist.json")) {
                            LOGGER.debug("Detected change to whitelist.json, checking for changes...");
                            // An interrupt during this sleep throws InterruptedException, which
                            // the outer catch logs as an error; that ends the thread.
                            Thread.sleep(100); // Brief delay before re-reading the whitelist
                            checkForWhitelistChanges();
                        }
                    }

                    // Resetting the key is what lets it queue further events for this directory.
                    key.reset();
                }
            }
        } catch (Exception e) {
            // Any exception that escapes the loop ends the thread for good, and nothing restarts
            // it.
            LOGGER.error("Error in whitelist watch thread", e);
        }
    }

    /**
     * Check for whitelist changes by comparing with the cached state.
     */
    private void checkForWhitelistChanges() {
        try {
            class_3324 playerList = server.method_3760();
            class_3337 whitelist = playerList.method_14590();
            
            // The diff reads the server's in-memory list through method_14636, not the file
            // itself; the file event only triggers the check.
            Set<String> currentWhitelist = new HashSet<>();
            for (String username : whitelist.method_14636()) {
                currentWhitelist.add(username.toLowerCase());
            }
            
            // Find players that were removed from whitelist
            for (String previousUsername : processedWhitelist) {
                // Example: with cache {alice, bob} and current {bob, carol}, alice is marked
                // inactive, carol is marked active, and the cache becomes {bob, carol}.
                if (!currentWhitelist.contains(previousUsername)) {
                    handlePlayerRemoved(previousUsername);
                }
            }
            
            // Find players that were added to whitelist
            for (String currentUsername : currentWhitelist) {
                if (!processedWhitelist.contains(currentUsername)) {
                    handlePlayerAdded(currentUsername);
                }
            }
            
            // Update cache
            processedWhitelist = currentWhitelist;
        } catch (Exception e) {
            // An exception skips the cache swap, so names already handled in this pass are handled
            // again on the next check.
            LOGGER.error("Error checking for whitelist changes", e);
        }
    }

    /**
     * Handle a player being removed from the whitelist.
     */
    private void handlePlayerRemoved(String minecraftUsername) {
        LOGGER.info("Player removed from whitelist: " + minecraftUsername);
        // The name arrives lowercased, which is the form the database call receives.
        database.markRedemptionsInactive(minecraftUsername);
    }

    /**
     * Handle a player being added to the whitelist.
     */
    private void handlePlayerAdded(String minecraftUsername) {
        LOGGER.debug("Player added to whitelist: " + minecraftUsername);
        // Re-adding a removed name reactivates its redemptions, and a name with no records is
        // passed just the same.
        database.markRedemptionsActive(minecraftUsername);
    }

    /**
     * Stop watching for whitelist changes.
     */
    public void shutdown() {
        running = false;
        if (watchThread != null) {
            try {
                watchThread.interrupt();
                // Waits at most five seconds and then returns, even if the thread is still
                // running, for example inside a database call.
                watchThread.join(5000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which catching InterruptedException
                // cleared.
                Thread.currentThread().interrupt();
            }
        }
    }
}
