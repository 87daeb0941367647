package com.torsavel;

import com.torsavel.config.TwitchConfig;
import com.torsavel.twitch.EventSubListener;
import com.torsavel.twitch.TwitchApiClient;
import com.torsavel.whitelist.BanSyncManager;
import com.torsavel.whitelist.WhitelistManager;
import com.torsavel.whitelist.WhitelistWatcher;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class that coordinates the Twitch channel point redemption listener
 * Handles initialization, authentication, and lifecycle management
 */
public class TwitchRedemptionListener {
    /**
     * Logs under the mod id so output from this class groups with the mod's own logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TorsaVelMod.MOD_ID);

    private final MinecraftServer server;
    private final TwitchConfig config;
    private final TwitchApiClient apiClient;
    private final WhitelistManager whitelistManager;
    private final EventSubListener eventSubListener;
    /**
     * Not final: created only in start(), and only when ban sync is enabled and a broadcaster id
     * is known; stays null otherwise.
     */
    private BanSyncManager banSyncManager;
    /**
     * Created in start() after authentication succeeds, so it stays null when start() returns
     * early on bad config or failed auth.
     */
    private WhitelistWatcher whitelistWatcher;

    /**
     * Create a new Twitch redemption listener
     * @param server The Minecraft server instance
     */
    public TwitchRedemptionListener(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("MinecraftServer cannot be null");
        }

        this.server = server;

        // Any failure while building components is logged and rethrown as a RuntimeException, so a
        // half-built listener is never returned.
        try {
            // Load configuration
            this.config = TwitchConfig.load();
            if (config == null) {
                throw new IllegalStateException("Failed to load Twitch configuration");
            }

            // Initialize components
            this.apiClient = new TwitchApiClient(config);
            this.whitelistManager = new WhitelistManager(server);

            this.eventSubListener = new EventSubListener(config, apiClient, whitelistManager);

            // Ban sync manager is initialized in start() once the broadcaster ID is available
        } catch (Exception e) {
            LOGGER.error("Failed to initialize Twitch Redemption Listener", e);
            throw new RuntimeException("Unable to initialize Twitch integration", e);
        }
    }

    /**
     * Start the Twitch listener
     * @return false if the config is invalid, authentication failed or starting threw
     */
    public boolean start() {
        try {
            // Check if configuration is valid
            if (!config.isValid()) {
                LOGGER.error("============================================================");
                LOGGER.error("Twitch configuration is invalid!");
                LOGGER.error("Please edit: config/torsavel/config.json");
                LOGGER.error("Required fields:");
                LOGGER.error("  - clientId: Your Twitch Application Client ID");
                LOGGER.error("  - clientSecret: Your Twitch Application Client Secret");
                LOGGER.error("  - broadcasterUsername: Your Twitch username");
                LOGGER.error("  - rewardTitle: Your Channel Point Reward title");
                LOGGER.error("See SERVER-SETUP.md for setup instructions");
                LOGGER.error("============================================================");
                return false;
            }

            // Authenticate with Twitch API
            LOGGER.info("Authenticating with Twitch API...");
            // EventSub and the watchers need an authenticated client, so nothing after this runs
            // when authentication fails.
            if (!apiClient.authenticate()) {
                LOGGER.error("============================================================");
                LOGGER.error("Failed to authenticate with Twitch API");
                LOGGER.error("Please check:");
                LOGGER.error("  1. Your Client ID and Client Secret are correct");
                LOGGER.error("  2. Your Twitch application is configured as 'Confidential'");
                LOGGER.error("  3. Your internet connection is working");
                LOGGER.error("============================================================");
                return false;
            }

            // Start EventSub listener
            LOGGER.info("Starting Twitch channel point redemption listener...");
            eventSubListener.start();

            // Start whitelist watcher to detect manual whitelist changes
            whitelistWatcher = new WhitelistWatcher(server, whitelistManager.getDatabase());
            whitelistWatcher.start();

            // Initialize ban sync manager if enabled (after event sub listener starts)
            if (config.banTwitchOnMinecraftBan) {
                String broadcasterUserId = eventSubListener.getBroadcasterUserId();
                // With no broadcaster id, ban sync is silently skipped even when enabled in
                // config.
                if (broadcasterUserId != null) {
                    banSyncManager = new BanSyncManager(server, config, apiClient, whitelistManager.getDatabase());
                    banSyncManager.start(broadcasterUserId);
                    // Handed to the EventSub listener only once it has been started, so the
                    // listener never sees a manager that isn't running.
                    eventSubListener.setBanSyncManager(banSyncManager);
                }
            }
            return true;

        } catch (Exception e) {
            LOGGER.error("Unexpected error starting Twitch listener", e);
            LOGGER.error("Twitch integration will be disabled. Server will continue normally.");
            return false;
        }
    }

    /**
     * Update the channel point reward
     * @param newTitle New reward title (optional)
     * @param newCost New reward cost (optional)
     * @return true if update was successful
     */
    public boolean updateReward(String newTitle, Integer newCost) {
        try {
            // Both ids come from the EventSub listener, so updates fail until start() has
            // completed successfully.
            String broadcasterUserId = eventSubListener.getBroadcasterUserId();
            if (broadcasterUserId == null) {
                LOGGER.error("Cannot update reward: broadcaster user ID not available");
                return false;
            }

            String rewardId = eventSubListener.getRewardId();
            if (rewardId == null) {
                LOGGER.error("Cannot update reward: reward ID not available");
                return false;
            }

            LOGGER.info("Updating channel point reward...");

            boolean success = apiClient.updateReward(
                rewardId,
                broadcasterUserId,
                newTitle,
                newCost
            );

            // Update local config if successful
            if (success && newTitle != null) {
                config.rewardTitle = newTitle;
                if (newCost != null) {
                    config.rewardCost = newCost;
                }
                config.save();
            } else if (success && newCost != null) {
                config.rewardCost = newCost;
                config.save();
            }

            return success;
        } catch (Exception e) {
            LOGGER.error("Error updating reward", e);
            return false;
        }
    }

    /**
     * Lookup account information by username
     * Automatically detects if the username is a Minecraft or Twitch username
     * @param username Username to lookup (Minecraft or Twitch)
     * @return Formatted message describing the account link, or null if not found
     */
    public String lookupAccount(String username) {
        // Guard kept for safety, though the constructor always sets this field or throws.
        if (whitelistManager == null) {
            LOGGER.error("WhitelistManager is not initialized");
            return null;
        }

        // Try as Minecraft username first
        String twitchUsername = whitelistManager.getTwitchUsername(username);
        if (twitchUsername != null) {
            // § codes are Minecraft formatting: §b aqua for Minecraft names, §d light purple for
            // Twitch names, §r reset.
            return "Minecraft username '§b" + username + "§r' is linked to Twitch user '§d" + twitchUsername + "§r'";
        }

        // Try as Twitch username
        List<String> minecraftUsernames = whitelistManager.getMinecraftUsernames(username);
        if (minecraftUsernames != null && !minecraftUsernames.isEmpty()) {
            if (minecraftUsernames.size() == 1) {
                return "Twitch user '§d" + username + "§r' is linked to Minecraft username '§b" + minecraftUsernames.get(0) + "§r'";
            } else {
                // Example: three linked accounts give "... is linked to 3 Minecraft accounts: a,
                // b, c" with each name coloured.
                StringBuilder result = new StringBuilder("Twitch user '§d" + username + "§r' is linked to " + minecraftUsernames.size() + " Minecraft accounts: ");
                for (int i = 0; i < minecraftUsernames.size(); i++) {
                    if (i > 0) result.append(", ");
                    result.append("§b").append(minecraftUsernames.get(i)).append("§r");
                }
                return result.toString();
            }
        }

        // Null means no link in either direction; callers produce their own "not found" text.
        return null;
    }

    /**
     * Lookup Twitch username for a Minecraft username
     * @param minecraftUsername Minecraft username
     * @return Formatted message describing the Twitch link, or null if not found
     */
    public String lookupTwitchUsername(String minecraftUsername) {
        if (whitelistManager == null) {
            LOGGER.error("WhitelistManager is not initialized");
            return null;
        }

        String twitchUsername = whitelistManager.getTwitchUsername(minecraftUsername);
        if (twitchUsername != null) {
            return "Minecraft username '§b" + minecraftUsername + "§r' is linked to Twitch user '§d" + twitchUsername + "§r'";
        }
        return null;
    }

    /**
     * Lookup Minecraft usernames for a Twitch username
     * @param twitchUsername Twitch username
     * @return Formatted message describing the Minecraft links, or null if not found
     */
    public String lookupMinecraftUsernames(String twitchUsername) {
        if (whitelistManager == null) {
            LOGGER.error("WhitelistManager is not initialized");
            return null;
        }

        List<String> minecraftUsernames = whitelistManager.getMinecraftUsernames(twitchUsername);
        // A null or empty list both mean no linked Minecraft accounts.
        if (minecraftUsernames != null && !minecraftUsernames.isEmpty()) {
            if (minecraftUsernames.size() == 1) {
                return "Twitch user '§d" + twitchUsername + "§r' is linked to Minecraft username '§b" + minecraftUsernames.get(0) + "§r'";
            } else {
                StringBuilder result = new StringBuilder("Twitch user '§d" + twitchUsername + "§r' is linked to " + minecraftUsernames.size() + " Minecraft accounts: ");
                for (int i = 0; i < minecraftUsernames.size(); i++) {
                    if (i > 0) result.append(", ");
                    result.append("§b").append(minecraftUsernames.get(i)).append("§r");
                }
                return result.toString();
            }
        }
        return null;
    }

    /**
     * Shutdown the listener and cleanup resources
     */
    public void shutdown() {
        // Each component is stopped in its own try block so one failure does not keep later
        // components running.
        try {
            LOGGER.info("Shutting down Twitch redemption listener...");

            // Shutdown all components with individual error handling
            if (whitelistWatcher != null) {
                // Null when start() exited early or was never called.
                try {
                    whitelistWatcher.shutdown();
                } catch (Exception e) {
                    LOGGER.warn("Error shutting down whitelist watcher", e);
                }
            }

            if (banSyncManager != null) {
                try {
                    banSyncManager.shutdown();
                } catch (Exception e) {
                    LOGGER.warn("Error shutting down ban sync manager", e);
                }
            }

            if (eventSubListener != null) {
                try {
                    eventSubListener.shutdown();
                } catch (Exception e) {
                    LOGGER.warn("Error shutting down EventSub listener", e);
                }
            }

            if (apiClient != null) {
                try {
                    apiClient.shutdown();
                } catch (Exception e) {
                    LOGGER.warn("Error shutting down API client", e);
                }
            }

            if (whitelistManager != null) {
                try {
                    whitelistManager.shutdown();
                } catch (Exception e) {
                    LOGGER.warn("Error shutting down whitelist manager", e);
                }
            }

            LOGGER.info("Twitch listener shutdown complete");
        } catch (Exception e) {
            // Top-level error handler - catch anything that individual handlers missed
            LOGGER.error("Unexpected error during shutdown", e);
        }
    }
}
