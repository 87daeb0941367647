/*
 * Mirrors bans and unbans from the Minecraft server's ban list onto Twitch, for players whose name
 * appears in a successful redemption. start seeds processedBans from the current list and launches
 * a daemon thread that watches the working directory for modifications of banned-players.json.
 * Each such event makes checkForNewBans compare the server's list against processedBans, sending
 * names that appeared to handleNewBan and names that vanished to handleUnban. Both map the
 * Minecraft name to a Twitch login through RedemptionDatabase, call TwitchApiClient, and write a
 * ban or unban event row only when that call succeeds. Names queued through ignoreNextBan or
 * ignoreNextUnban are consumed instead of synced, so changes that came from Twitch are not sent
 * back.
 */
package com.torsavel.whitelist;

import com.mojang.authlib.GameProfile;
import com.torsavel.config.TwitchConfig;
import com.torsavel.twitch.TwitchApiClient;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3312;
import net.minecraft.class_3335;
import net.minecraft.class_3336;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BanSyncManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
    
    private final TwitchConfig config;
    private final TwitchApiClient apiClient;
    private final RedemptionDatabase database;
    private final MinecraftServer server;
    private Thread watchThread;
    private volatile boolean running = false;
    /**
     * Lower-cased banned names as of the last scan, the baseline each comparison uses. It is
     * seeded on the thread that calls start before Thread.start, which orders those writes before
     * the watch thread's reads; after that it is read and replaced on the watch thread.
     */
    private Set<String> processedBans = new HashSet<>();
    /**
     * One-shot markers: a name here suppresses exactly one Twitch sync for a new ban, then is
     * removed, so a mark left unused still skips a later ban of that name. Concurrent sets,
     * because the EventSub thread marks while the watch thread reads and removes.
     */
    private Set<String> ignoredBans = ConcurrentHashMap.newKeySet(); // Bans triggered by Twitch
    private Set<String> ignoredUnbans = ConcurrentHashMap.newKeySet(); // Unbans triggered by Twitch
    /**
     * Set by start only when sync is enabled, and passed as the channel id to every
     * TwitchApiClient call in this class.
     */
    private String broadcasterUserId;

    public BanSyncManager(MinecraftServer server, TwitchConfig config, TwitchApiClient apiClient, RedemptionDatabase database) {
        this.server = server;
        this.config = config;
        this.apiClient = apiClient;
        this.database = database;
    }

    /**
     * Returns before touching any state when banTwitchOnMinecraftBan is off, so no watch thread
     * exists. Seeding happens before running is set and the thread starts, so bans already on the
     * list at startup are not treated as new.
     */
    public void start(String broadcasterUserId) {
        if (!config.banTwitchOnMinecraftBan) {
            LOGGER.info("Minecraft-to-Twitch ban sync disabled in config");
            return;
        }

        this.broadcasterUserId = broadcasterUserId;
        loadExistingBans();
        running = true;

        // Start watching for ban changes in a background thread
        watchThread = new Thread(this::watchBanList, "TwitchBanSync");
        watchThread.setDaemon(true);
        watchThread.start();

        LOGGER.info("Minecraft-to-Twitch ban sync enabled - will ban Twitch users when Minecraft players are banned");
    }

    /**
     * Lower-cased because checkForNewBans checks lower-cased names; a null name throws
     * NullPointerException from toLowerCase.
     */
    public void ignoreNextBan(String minecraftUsername) {
        ignoredBans.add(minecraftUsername.toLowerCase());
        LOGGER.debug("Ignoring next ban for " + minecraftUsername + " (triggered by Twitch)");
    }

    /**
     * Matched against processedBans entries, which are already lower case.
     */
    public void ignoreNextUnban(String minecraftUsername) {
        ignoredUnbans.add(minecraftUsername.toLowerCase());
        LOGGER.debug("Ignoring next unban for " + minecraftUsername + " (triggered by Twitch)");
    }

    /**
     * On an exception the set keeps whatever was added before it; if it stays empty, the first
     * file change treats every listed name as a new ban and syncs it.
     */
    private void loadExistingBans() {
        try {
            // The same list that checkForNewBans reads, so the baseline and each later scan
            // compare like with like.
            class_3335 banList = server.method_3760().method_14563();

            // method_14636() returns the banned player names
            for (String bannedName : banList.method_14636()) {
                processedBans.add(bannedName.toLowerCase());
            }

            LOGGER.info("Loaded " + processedBans.size() + " existing bans");

        } catch (Exception e) {
            LOGGER.error("Error loading existing bans", e);
        }
    }

    /**
     * Runs until running is false or the poll is interrupted; any other exception, including an
     * interrupt during the sleep, is logged and also ends the thread, which is not restarted.
     */
    private void watchBanList() {
        try {
            Path banFilePath = Paths.get("banned-players.json");
            // getParent() of a bare file name is null, so the fallback below is what runs and the
            // process's working directory is watched.
            Path parentDir = banFilePath.getParent();
            
            // If no parent, watch current directory
            if (parentDir == null) {
                parentDir = Paths.get(".");
            }

            try (WatchService watchService = parentDir.getFileSystem().newWatchService()) {
                // Only modifications are registered, so creation and deletion events in the
                // directory are not delivered.
                parentDir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                
                LOGGER.info("Watching " + parentDir.toAbsolutePath() + " for changes to banned-players.json");

                while (running) {
                    WatchKey key;
                    try {
                        // The one-second timeout bounds how long the loop takes to notice running
                        // turned false; a null key means nothing changed in that second.
                        key = watchService.poll(1, TimeUnit.SECONDS);
                        if (key == null) continue;
                    } catch (InterruptedException e) {
                        break;
                    }

                    // One key can carry events for several files in the directory. Only
                    // banned-players.json triggers a scan, and each matching event triggers its
                    // own scan, where a repeat finds no differences.
                    for (WatchEvent<?> event : key.pollEvents()) {
                        String fileName = event.context().toString();
                        LOGGER.debug("File modified: " + fileName);
                        if (fileName.equals("banned-players.json")) {
                            LOGGER.info("Detected change to banned-players.json, checking for ban/unban changes...");
                            // Short delay before reading the ban list
                            Thread.sleep(100);
                            // The file change only signals that something happened; the names
                            // themselves are read from server.method_3760().method_14563(), not
                            // parsed from the file.
                            checkForNewBans();
                        }
                    }

                    // Without reset the key is not queued again and no further events for the
                    // directory arrive.
                    key.reset();
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error in ban watch thread", e);
        }
    }

    /**
     * Compares the server's current names against processedBans in two passes. Example:
     * processedBans is {alice, bob}, the list now holds Bob and Carol, and ignoredBans holds
     * carol. carol is new but marked, so the mark is removed and nothing is sent; alice is
     * missing, so handleUnban gets alice; afterwards processedBans is {bob, carol}.
     */
    private void checkForNewBans() {
        try {
            class_3335 banList = server.method_3760().method_14563();
            // Built fresh on each scan and swapped in at the end, so processedBans keeps its old
            // contents until both passes finish.
            Set<String> currentBans = new HashSet<>();

            LOGGER.debug("Checking for ban/unban changes...");
            LOGGER.debug("Previously tracked bans: " + String.join(", ", processedBans));

            // Track all currently banned players
            for (String bannedName : banList.method_14636()) {
                // Stored lower-cased so the unban pass can compare it directly with processedBans
                // entries.
                currentBans.add(bannedName.toLowerCase());
                
                // Check if this is a new ban
                if (!processedBans.contains(bannedName.toLowerCase())) {
                    // Check if this ban should be ignored
                    if (ignoredBans.contains(bannedName.toLowerCase())) {
                        LOGGER.debug("Skipping ban sync for " + bannedName + " (originated from Twitch)");
                        ignoredBans.remove(bannedName.toLowerCase());
                    } else {
                        // Passed with the list's original case, which the profile lookup in
                        // handleNewBan uses; the database lookup ignores case.
                        handleNewBan(bannedName, banList);
                    }
                }
            }

            // Once processedBans is replaced, every name seen here counts as handled whatever
            // handleNewBan or handleUnban achieved, so a failed Twitch call is not attempted again
            // on later scans.
            LOGGER.debug("Current bans in banned-players.json: " + String.join(", ", currentBans));

            // Check for removed bans (unbans)
            for (String previouslyBanned : processedBans) {
                if (!currentBans.contains(previouslyBanned)) {
                    LOGGER.info("Player " + previouslyBanned + " was in processedBans but not in currentBans - this is an unban");
                    // Check if this unban should be ignored
                    if (ignoredUnbans.contains(previouslyBanned)) {
                        LOGGER.debug("Skipping unban sync for " + previouslyBanned + " (originated from Twitch)");
                        ignoredUnbans.remove(previouslyBanned);
                    } else {
                        handleUnban(previouslyBanned);
                    }
                }
            }

            // Update our tracked set
            processedBans = currentBans;

        } catch (Exception e) {
            // An exception leaves processedBans unchanged, so the next change compares against the
            // old baseline again; ignore marks consumed before the failure stay removed.
            LOGGER.error("Error checking for new bans", e);
        }
    }

    /**
     * Ends in one of three ways: nothing when no Twitch link exists, temp sync is off or the user
     * is already banned; a timeout for a temporary ban of up to 14 days; or a permanent Twitch
     * ban. Worked case: an expiry 3 days ahead gives 259,200 s, under 1,209,600, so timeoutUser
     * runs; 20 days gives 1,728,000 s, so banUser runs instead.
     */
    private void handleNewBan(String minecraftUsername, class_3335 banList) {
        LOGGER.info("Detected new Minecraft ban: " + minecraftUsername);

        // Case-insensitive lookup of the newest successful redemption; a database error also
        // returns null and lands in the same skip branch.
        String twitchUsername = database.getTwitchUsernameByMinecraftUsername(minecraftUsername);

        if (twitchUsername == null) {
            LOGGER.info("No Twitch username found for " + minecraftUsername + " in redemption history");
            return;
        }

        // Try to get the ban reason from the ban list
        String minecraftReason = "Banned by operator";
        Date expirationDate = null;

        // Get the GameProfile to look up the ban entry
        class_3312 userCache = server.method_3793();
        // If the cache has no profile for the name, no ban entry is read and the default reason
        // with the permanent-ban path is used.
        Optional<GameProfile> profile = userCache.method_14515(minecraftUsername);
        if (profile.isPresent()) {
            class_3336 banEntry = banList.method_14640(profile.get());
            if (banEntry != null) {
                if (banEntry.method_14503() != null && !banEntry.method_14503().isEmpty()) {
                    minecraftReason = banEntry.method_14503();
                }
                expirationDate = banEntry.method_14502(); // null means permanent ban
            }
        }

        // Example: an entry reason of "griefing" gives "Banned on Minecraft server: griefing",
        // which is sent to Twitch and stored in ban_events.
        String reason = "Banned on Minecraft server: " + minecraftReason;

        // Check if this is a temporary ban
        if (expirationDate != null) {
            long currentTime = System.currentTimeMillis();
            long expirationTime = expirationDate.getTime();
            
            if (expirationTime > currentTime) {
                // This is a temporary ban
                if (!config.syncTempBans) {
                    LOGGER.info("Temp ban detected for " + minecraftUsername + " but syncTempBans is disabled - skipping Twitch timeout");
                    return;
                }
                
                long durationMillis = expirationTime - currentTime;
                // Whole seconds, rounded down: 90,500 ms left gives 90 s, capped so an expiry
                // decades ahead can't overflow. Only values up to 1,209,600 reach the int timeout
                // call.
                int durationSeconds = (int) Math.min(durationMillis / 1000, Integer.MAX_VALUE);
                
                // Check if user is already permanently banned on Twitch
                if (apiClient.isUserBanned(twitchUsername, broadcasterUserId)) {
                    LOGGER.info(twitchUsername + " is already permanently banned on Twitch - skipping temp ban timeout");
                    return;
                }
                
                // Check Twitch timeout limits (max 2 weeks = 1,209,600 seconds)
                if (durationSeconds > 1209600) {
                    LOGGER.warn("Temp ban duration (" + durationSeconds + "s) exceeds Twitch maximum of 14 days, using permanent ban instead");
                    // Sends the same reason string as a permanent Minecraft ban would, and the
                    // event row records no duration.
                    boolean success = apiClient.banUser(twitchUsername, broadcasterUserId, reason);
                    if (success) {
                        LOGGER.info("Successfully banned " + twitchUsername + " on Twitch (permanent - exceeded timeout limit)");
                        database.recordBanEvent(minecraftUsername, twitchUsername, "minecraft", reason);
                    } else {
                        LOGGER.error("Failed to ban " + twitchUsername + " on Twitch");
                    }
                } else {
                    LOGGER.info("Detected temporary ban for " + minecraftUsername + " - will timeout " + twitchUsername + " on Twitch");
                    boolean success = apiClient.timeoutUser(twitchUsername, broadcasterUserId, reason, durationSeconds);
                    if (success) {
                        LOGGER.info("Successfully timed out " + twitchUsername + " on Twitch");
                        // The stored reason gets the duration appended, for example "... (timeout:
                        // 259200s)".
                        database.recordBanEvent(minecraftUsername, twitchUsername, "minecraft", reason + " (timeout: " + durationSeconds + "s)");
                    } else {
                        LOGGER.error("Failed to timeout " + twitchUsername + " on Twitch");
                    }
                }
                // Returning here keeps a temporary ban, whichever branch ran above, from also
                // reaching the permanent banUser call below.
                return;
            }
        }

        LOGGER.info("Attempting to ban " + twitchUsername + " on Twitch (linked to Minecraft user " + minecraftUsername + ")");

        // Entries with no expiry, and names with no cached profile or no ban entry, end here with
        // a permanent ban.
        boolean success = apiClient.banUser(twitchUsername, broadcasterUserId, reason);

        if (success) {
            LOGGER.info("Successfully banned " + twitchUsername + " on Twitch");
            // Record the ban event in the database
            database.recordBanEvent(minecraftUsername, twitchUsername, "minecraft", reason);
        } else {
            LOGGER.error("Failed to ban " + twitchUsername + " on Twitch");
        }
    }

    /**
     * Receives a lower-cased name from checkForNewBans; the database lookup ignores case, so the
     * link is still found. A failed unbanUser is only logged and writes no unban_events row.
     */
    private void handleUnban(String minecraftUsername) {
        LOGGER.info("Detected Minecraft unban: " + minecraftUsername);

        String twitchUsername = database.getTwitchUsernameByMinecraftUsername(minecraftUsername);

        if (twitchUsername == null) {
            LOGGER.info("No Twitch username found for " + minecraftUsername + " in redemption history");
            return;
        }

        LOGGER.info("Attempting to unban " + twitchUsername + " on Twitch (linked to Minecraft user " + minecraftUsername + ")");

        boolean success = apiClient.unbanUser(twitchUsername, broadcasterUserId);

        if (success) {
            LOGGER.info("Successfully unbanned " + twitchUsername + " on Twitch");
            // Record the unban event in the database
            database.recordUnbanEvent(minecraftUsername, twitchUsername, "minecraft");
        } else {
            LOGGER.error("Failed to unban " + twitchUsername + " on Twitch");
        }
    }

    /**
     * Clearing running ends the loop within one poll period; the interrupt cuts a pending poll
     * short, and join waits at most 5 s. When start returned early, watchThread is null and only
     * the flag is cleared.
     */
    public void shutdown() {
        running = false;
        if (watchThread != null) {
            try {
                watchThread.interrupt();
                watchThread.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt status that join's exception cleared, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
