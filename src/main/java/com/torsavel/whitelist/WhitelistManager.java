/*
 * Wraps server calls that resolve a player name to a GameProfile and then query or change the
 * lists reached through the server's method_3760 result. It also stores Twitch redemption records
 * in a RedemptionDatabase that it creates and owns. Each player operation resolves the name
 * through the method_3793 cache first. A missing profile or any caught Exception is logged and
 * turned into false or an empty list, so those failures never reach callers. Redemption lookups go
 * straight to the database, and shutdown closes it, so shutdown belongs last.
 */
package com.torsavel.whitelist;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_3336;
import net.minecraft.class_3340;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhitelistManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
    private final MinecraftServer server;
    /**
     * Created in the constructor, so each manager has its own instance; getDatabase hands out this
     * same object, and shutdown closes it.
     */
    private final RedemptionDatabase database;

    public WhitelistManager(MinecraftServer server) {
        this.server = server;
        this.database = new RedemptionDatabase();
    }

    /**
     * Check if a player is whitelisted.
     */
    public boolean isPlayerWhitelisted(String username) {
        try {
            class_3324 playerManager = server.method_3760();
            class_3312 userCache = server.method_3793();

            // A name that method_14515 cannot resolve gives an empty Optional, which is answered
            // with false without touching the list.
            Optional<GameProfile> profile = userCache.method_14515(username);
            if (profile.isEmpty()) {
                return false;
            }

            return playerManager.method_14590().method_14653(profile.get());
        } catch (Exception e) {
            // Errors are reported as "not whitelisted", so a false result cannot tell a failure
            // apart from a name that is simply absent.
            LOGGER.error("Error checking whitelist status: " + username, e);
            return false;
        }
    }

    /**
     * Add a player to the whitelist.
     */
    public boolean addPlayerToWhitelist(String username) {
        try {
            class_3324 playerManager = server.method_3760();
            class_3312 userCache = server.method_3793();

            // Resolution happens before anything is added, so an unresolvable name leaves the list
            // unchanged and returns false.
            Optional<GameProfile> profile = userCache.method_14515(username);
            if (profile.isEmpty()) {
                LOGGER.warn("Player profile not found for username: " + username);
                return false;
            }

            // The list takes a new class_3340 entry wrapping the profile, not the bare
            // GameProfile.
            playerManager.method_14590().method_14633(new class_3340(profile.get()));
            LOGGER.info("Successfully added " + username + " to whitelist");
            return true;
        } catch (Exception e) {
            LOGGER.error("Error adding player to whitelist: " + username, e);
            return false;
        }
    }

    /**
     * Ban a player from the server.
     */
    public boolean banPlayer(String username, String reason) {
        try {
            class_3324 playerManager = server.method_3760();
            class_3312 userCache = server.method_3793();

            // If the name cannot be resolved, nothing is banned or kicked, even when a player with
            // that name is online.
            Optional<GameProfile> profile = userCache.method_14515(username);
            if (profile.isEmpty()) {
                LOGGER.warn("Player profile not found for username: " + username);
                return false;
            }

            // Create a ban entry
            class_3336 banEntry = new class_3336(
                profile.get(),
                null,  // created date (null = now)
                "Twitch Integration",  // source
                null,  // expiry (null = permanent)
                reason != null ? reason : "Banned on Twitch channel"
            );

            // Add to ban list
            playerManager.method_14563().method_14633(banEntry);

            // Kick the player if they're online
            class_3222 player = playerManager.method_14566(username);
            // method_14566 may return null, for example when the player is offline; the ban entry
            // already added above still stands, and the method reports success.
            if (player != null) {
                // This uses the same fallback as the ban entry, so a null reason gives "Banned on
                // Twitch channel" both in the list and in the kick message.
                player.field_13987.method_52396(class_2561.method_43470(reason != null ? reason : "Banned on Twitch channel"));
            }

            LOGGER.info("Successfully banned " + username + " from server");
            return true;
        } catch (Exception e) {
            // The ban entry is added before the kick, so an exception during the kick returns
            // false even though the ban was already recorded.
            LOGGER.error("Error banning player: " + username, e);
            return false;
        }
    }

    /**
     * Unban a player from the server.
     */
    public boolean unbanPlayer(String username) {
        try {
            class_3324 playerManager = server.method_3760();
            class_3312 userCache = server.method_3793();

            Optional<GameProfile> profile = userCache.method_14515(username);
            if (profile.isEmpty()) {
                LOGGER.warn("Player profile not found for username: " + username);
                return false;
            }

            // Remove from ban list
            playerManager.method_14563().method_14635(profile.get());

            // True is returned once method_14635 completes; the code does not check whether an
            // entry for the profile existed.
            LOGGER.info("Successfully unbanned " + username + " from server");
            return true;
        } catch (Exception e) {
            LOGGER.error("Error unbanning player: " + username, e);
            return false;
        }
    }

    /**
     * Record a redemption and log its outcome.
     */
    public void recordRedemption(String redemptionId, String username, String twitchUsername, 
                                 String chatMessage, boolean successful) {
        // The timestamp is epoch milliseconds at recording time, and failed attempts are stored as
        // well, with successful set to false.
        RedemptionEntry entry = new RedemptionEntry(
            redemptionId,
            username,
            twitchUsername,
            chatMessage,
            successful,
            System.currentTimeMillis()
        );

        // There is no try here, so an exception from saveRedemption reaches the caller and the log
        // line below is skipped.
        database.saveRedemption(entry);

        String status = successful ? "SUCCESS" : "FAILED";
        LOGGER.info("[REDEMPTION] " + status + " - User: " + twitchUsername + " | Username: " + username + " | Message: " + chatMessage);
    }

    /**
     * Get all whitelisted players.
     */
    public List<String> getWhitelistedPlayers() {
        try {
            class_3324 playerManager = server.method_3760();
            List<String> whitelistedPlayers = new ArrayList<>();

            // The names are copied into a new ArrayList, so callers can change the returned list
            // without affecting the source.
            for (String whitelistedName : playerManager.method_14560()) {
                whitelistedPlayers.add(whitelistedName);
            }

            return whitelistedPlayers;
        } catch (Exception e) {
            LOGGER.error("Error getting whitelisted players", e);
            // The error result is a fresh empty list, which looks the same as an empty whitelist.
            return new ArrayList<>();
        }
    }

    /**
     * Get the redemption database for queries.
     */
    public RedemptionDatabase getDatabase() {
        return database;
    }

    /**
     * Get Twitch username for a Minecraft username.
     */
    public String getTwitchUsername(String minecraftUsername) {
        return database.getTwitchUsernameByMinecraftUsername(minecraftUsername);
    }

    /**
     * Get all Minecraft usernames for a Twitch username.
     */
    public List<String> getMinecraftUsernames(String twitchUsername) {
        return database.getMinecraftUsernamesByTwitchUsername(twitchUsername);
    }

    /**
     * Close the redemption database.
     */
    public void shutdown() {
        // After this, getDatabase still returns the now-closed instance.
        database.close();
    }
}
