/*
 * Links a Twitch channel to a Minecraft server's whitelist and ban list through an EventSub
 * WebSocket. start() first turns the configured broadcaster name and reward title into IDs,
 * creating the reward if config allows, and then opens the socket. Each welcome message carries a
 * session ID, which the subscription POSTs to the Helix EventSub endpoint then use. Notifications
 * go to the redemption, ban and unban handlers; these call WhitelistManager and its database and
 * answer in chat through TwitchApiClient. Closes and failures schedule a reconnect thread after a
 * 5 second delay, and shutdown() sets a volatile flag that stops those threads, deletes a reward
 * that start() created, and stops the HTTP client.
 */
package com.torsavel.twitch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torsavel.config.TwitchConfig;
import com.torsavel.whitelist.BanSyncManager;
import com.torsavel.whitelist.WhitelistManager;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSubListener {

    /**
     * The logger is looked up by a fixed name rather than by this class, so its output appears
     * under that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
    // The same system property as TwitchApiClient's Helix address.
    private static final String EVENTSUB_URL = System.getProperty("torsavel.twitchApiUrl", "https://api.twitch.tv/helix") + "/eventsub/subscriptions";
    /**
     * One Gson instance parses every incoming frame; Gson instances can be used from several
     * threads.
     */
    private static final Gson GSON = new Gson();

    private final TwitchConfig config;
    private final TwitchApiClient apiClient;
    private final WhitelistManager whitelistManager;
    /**
     * Not final and may stay null; it is set through setBanSyncManager after construction, and
     * while it is null Twitch bans and unbans are applied without marking them to be skipped by
     * ban sync.
     */
    private BanSyncManager banSyncManager;
    /**
     * This one client carries both the WebSocket and the blocking subscription POSTs; shutdown()
     * stops its dispatcher executor, after which it can no longer schedule new asynchronous work
     * such as a reconnect.
     */
    private final OkHttpClient client;
    /**
     * Volatile because it is written by connectWebSocket on reconnect threads and by onOpen on the
     * socket's thread, and read by shutdown() on the caller's thread.
     */
    private volatile WebSocket webSocket;
    /**
     * Replaced by every welcome message, so after a reconnect the subscriptions are made again for
     * the new session.
     */
    private String sessionId;
    /**
     * Set once by start(); it stays null if start() returns early, and handleRedemption compares
     * incoming reward IDs against it.
     */
    private String resolvedRewardId;
    /**
     * Set by start() before the reward lookup, and passed by every fulfil, refund and chat call.
     */
    private String resolvedBroadcasterUserId;
    /**
     * True only when start() created the reward itself, so shutdown() never deletes a reward that
     * already existed in the channel.
     */
    private boolean rewardWasAutoCreated = false;
    /**
     * Read by the close and failure callbacks and by the delayed reconnect threads, so it must be
     * volatile for a write from shutdown() to be seen there.
     */
    private volatile boolean isShuttingDown = false;

    /**
     * Makes no network calls; nothing happens with Twitch until start() runs.
     */
    public EventSubListener(TwitchConfig config, TwitchApiClient apiClient, WhitelistManager whitelistManager) {
        this.config = config;
        this.apiClient = apiClient;
        this.whitelistManager = whitelistManager;
        this.client = new OkHttpClient();
    }

    /**
     * Returns null until start() has resolved the broadcaster.
     */
    public String getBroadcasterUserId() {
        return resolvedBroadcasterUserId;
    }

    public String getRewardId() {
        return resolvedRewardId;
    }

    /**
     * Set this before Twitch ban or unban events can arrive, or those events reach the ban
     * handlers while the field is still null.
     */
    public void setBanSyncManager(BanSyncManager banSyncManager) {
        this.banSyncManager = banSyncManager;
    }

    /**
     * Runs on the caller's thread and blocks on each Helix lookup. Any failed step logs and
     * returns before the socket is opened, so the listener stays idle, and no exception reaches
     * the caller.
     */
    public void start() {
        try {
            LOGGER.info("Starting EventSub listener...");

            // Resolve broadcaster username to user ID
            if (config.broadcasterUsername == null || config.broadcasterUsername.isEmpty()) {
                LOGGER.error("Broadcaster username is not configured");
                return;
            }

            LOGGER.info("Looking up broadcaster user ID for: " + config.broadcasterUsername);
            // The broadcaster ID has to be known before this point, because both the reward lookup
            // and reward creation below take it as an argument.
            resolvedBroadcasterUserId = apiClient.getBroadcasterUserId(config.broadcasterUsername);
            if (resolvedBroadcasterUserId == null) {
                LOGGER.error("============================================================");
                LOGGER.error("Failed to resolve broadcaster user ID for username: " + config.broadcasterUsername);
                LOGGER.error("Please check:");
                LOGGER.error("  1. The username is spelled correctly");
                LOGGER.error("  2. The Twitch account exists");
                LOGGER.error("  3. Your internet connection is working");
                LOGGER.error("============================================================");
                return;
            }

            // Resolve reward title to reward ID
            if (config.rewardTitle == null || config.rewardTitle.isEmpty()) {
                LOGGER.error("Reward title is not configured");
                return;
            }

            LOGGER.info("Looking up reward ID for: " + config.rewardTitle);
            // Any null result takes the not-found path, whether the title is missing or the lookup
            // failed.
            resolvedRewardId = apiClient.getRewardIdByTitle(config.rewardTitle, resolvedBroadcasterUserId);
            if (resolvedRewardId == null) {
                // Check if we should auto-create the reward
                if (config.autoCreateReward) {
                    LOGGER.info("Reward not found. Auto-creating channel point reward: " + config.rewardTitle);
                    resolvedRewardId = apiClient.createReward(config.rewardTitle, resolvedBroadcasterUserId);

                    if (resolvedRewardId == null) {
                        LOGGER.error("============================================================");
                        LOGGER.error("Failed to auto-create reward: " + config.rewardTitle);
                        LOGGER.error("Please create the reward manually in Twitch Creator Dashboard");
                        LOGGER.error("============================================================");
                        return;
                    }
                    // Set only after createReward returned an ID, so a failed creation leaves
                    // nothing for shutdown() to delete.
                    rewardWasAutoCreated = true;
                } else {
                    LOGGER.error("============================================================");
                    LOGGER.error("Failed to resolve reward ID for title: " + config.rewardTitle);
                    LOGGER.error("Please check:");
                    LOGGER.error("  1. A Channel Point Reward with this exact title exists");
                    LOGGER.error("  2. The title matches exactly (case-sensitive)");
                    LOGGER.error("  3. You created the reward in your Twitch Creator Dashboard");
                    LOGGER.error("  OR set 'autoCreateReward' to true in config to auto-create it");
                    LOGGER.error("============================================================");
                    return;
                }
            }

            // Connect to Twitch EventSub WebSocket
            connectWebSocket();

        } catch (Exception e) {
            // Catches runtime errors from the lookups, so a failure here disables the integration
            // without stopping the caller.
            LOGGER.error("Unexpected error starting EventSub listener", e);
            LOGGER.error("Twitch integration will be disabled");
        }
    }

    /**
     * Each call builds a fresh listener and socket. It runs from start() and from every reconnect
     * thread, and the new socket replaces the shared reference.
     */
    private void connectWebSocket() {
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                LOGGER.info("WebSocket connected to Twitch EventSub");
                // Stores the socket the handshake opened, which is the same object that
                // newWebSocket returned below.
                EventSubListener.this.webSocket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // handleMessage catches its own exceptions, so a malformed frame is logged and
                // never reaches OkHttp's failure path.
                handleMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                LOGGER.warn("WebSocket closing: " + reason);
                // Answers the server's close frame with the normal code 1000 to finish the close
                // handshake, which then leads to onClosed and its reconnect.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // A normal close also ends in a reconnect unless shutdown() has set the flag.
                LOGGER.info("WebSocket closed");
                // Only reconnect if we're not shutting down
                if (!isShuttingDown) {
                    // Reconnect after 5 seconds
                    new Thread(() -> {
                        try {
                            // The delay is a fixed 5000 ms with no backoff and no limit on
                            // retries; each close starts one new thread.
                            Thread.sleep(5000);
                            // Checked again after the sleep, so a shutdown() that comes during the
                            // 5 second wait still cancels the reconnect.
                            if (!isShuttingDown) {
                                connectWebSocket();
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and lets the thread end without
                            // reconnecting.
                            Thread.currentThread().interrupt();
                        }
                    }).start();
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Only log and reconnect if we're not shutting down
                if (!isShuttingDown) {
                    // Once shutdown has started, failures are neither logged nor retried, since
                    // closing the socket during shutdown can itself cause one.
                    LOGGER.error("WebSocket error", t);
                    // Reconnect after 5 seconds
                    new Thread(() -> {
                        try {
                            Thread.sleep(5000);
                            if (!isShuttingDown) {
                                connectWebSocket();
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }).start();
                }
            }
        };

        // The endpoint can be changed with the torsavel.eventSubUrl system property; by default it
        // is Twitch's public EventSub WebSocket.
        Request request = new Request.Builder()
                .url(System.getProperty("torsavel.eventSubUrl", "wss://eventsub.wss.twitch.tv/ws"))
                .build();

        // Kept before the handshake finishes, so a shutdown() meanwhile closes this socket too.
        webSocket = client.newWebSocket(request, listener);
    }

    /**
     * Routes each frame by metadata.message_type. A frame of any other type is dropped without a
     * log line.
     */
    private void handleMessage(String message) {
        try {
            JsonObject json = GSON.fromJson(message, JsonObject.class);
            // A frame with no metadata or message_type throws here, and the catch below logs it.
            String messageType = json.get("metadata").getAsJsonObject().get("message_type").getAsString();

            if ("session_welcome".equals(messageType)) {
                handleSessionWelcome(json);
            } else if ("notification".equals(messageType)) {
                handleNotification(json);
            } else if ("session_keepalive".equals(messageType)) {
                // Just a keepalive, ignore
                LOGGER.debug("Received keepalive message");
            }
        } catch (Exception e) {
            LOGGER.error("Error handling WebSocket message", e);
        }
    }

    /**
     * Runs on every welcome, including those that follow a reconnect, so the subscriptions are
     * registered again on each new session.
     */
    private void handleSessionWelcome(JsonObject json) {
        try {
            JsonObject payload = json.get("payload").getAsJsonObject();
            JsonObject session = payload.get("session").getAsJsonObject();
            // Must be stored before the subscribe calls below, because each of them puts this ID
            // in its transport block.
            sessionId = session.get("id").getAsString();

            LOGGER.info("EventSub session established with ID: " + sessionId);

            // Subscribe to channel point redemptions
            subscribeToRedemptions();

            // Subscribe to ban and unban events if ban sync is enabled
            if (config.banMinecraftOnTwitchBan) {
                // Ban and unban subscriptions are only made when ban sync is turned on, and each
                // is requested on its own, so one can fail while the other succeeds.
                subscribeToBanEvents();
                subscribeToUnbanEvents();
            }
        } catch (Exception e) {
            LOGGER.error("Error handling session welcome", e);
        }
    }

    /**
     * Blocks the socket's callback thread while it makes a synchronous POST. authenticate() runs
     * first so that getAccessToken has a token to put in the Bearer header.
     */
    private void subscribeToRedemptions() {
        try {
            if (!apiClient.authenticate()) {
                LOGGER.error("Failed to authenticate for EventSub subscription");
                return;
            }

            JsonObject body = new JsonObject();
            body.addProperty("type", "channel.channel_points_custom_reward_redemption.add");
            body.addProperty("version", "1");

            JsonObject condition = new JsonObject();
            // The condition filters by broadcaster only, so redemptions of every reward on the
            // channel arrive; handleRedemption drops the ones for other rewards.
            condition.addProperty("broadcaster_user_id", resolvedBroadcasterUserId);
            body.add("condition", condition);

            JsonObject transport = new JsonObject();
            transport.addProperty("method", "websocket");
            // Binds the subscription to the current socket session; with the welcome's session ID
            // the server sends these events over this socket.
            transport.addProperty("session_id", sessionId);
            body.add("transport", transport);

            Request request = new Request.Builder()
                    .url(EVENTSUB_URL)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + apiClient.getAccessToken())
                    .addHeader("Client-ID", config.clientId)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // try-with-resources closes the response on both the success and the error path.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    LOGGER.info("Successfully subscribed to channel point redemptions");
                } else {
                    // A rejected subscription is only logged; the socket stays open, but events of
                    // this type do not arrive.
                    LOGGER.error("Failed to subscribe to channel point redemptions: " + response.code() + " " + response.body().string());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error subscribing to redemptions", e);
        }
    }

    /**
     * Built the same way as the redemption subscription, except for the type string and the log
     * text.
     */
    private void subscribeToBanEvents() {
        try {
            if (!apiClient.authenticate()) {
                LOGGER.error("Failed to authenticate for ban event subscription");
                return;
            }

            JsonObject body = new JsonObject();
            body.addProperty("type", "channel.ban");
            body.addProperty("version", "1");

            JsonObject condition = new JsonObject();
            condition.addProperty("broadcaster_user_id", resolvedBroadcasterUserId);
            body.add("condition", condition);

            JsonObject transport = new JsonObject();
            transport.addProperty("method", "websocket");
            transport.addProperty("session_id", sessionId);
            body.add("transport", transport);

            Request request = new Request.Builder()
                    .url(EVENTSUB_URL)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + apiClient.getAccessToken())
                    .addHeader("Client-ID", config.clientId)
                    .addHeader("Content-Type", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    LOGGER.info("Successfully subscribed to channel ban events");
                } else {
                    LOGGER.error("Failed to subscribe to channel ban events: " + response.code() + " " + response.body().string());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error subscribing to ban events", e);
        }
    }

    /**
     * Built the same way as the redemption subscription, except for the type string and the log
     * text.
     */
    private void subscribeToUnbanEvents() {
        try {
            if (!apiClient.authenticate()) {
                LOGGER.error("Failed to authenticate for unban event subscription");
                return;
            }

            JsonObject body = new JsonObject();
            body.addProperty("type", "channel.unban");
            body.addProperty("version", "1");

            JsonObject condition = new JsonObject();
            condition.addProperty("broadcaster_user_id", resolvedBroadcasterUserId);
            body.add("condition", condition);

            JsonObject transport = new JsonObject();
            transport.addProperty("method", "websocket");
            transport.addProperty("session_id", sessionId);
            body.add("transport", transport);

            Request request = new Request.Builder()
                    .url(EVENTSUB_URL)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + apiClient.getAccessToken())
                    .addHeader("Client-ID", config.clientId)
                    .addHeader("Content-Type", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    LOGGER.info("Successfully subscribed to channel unban events");
                } else {
                    LOGGER.error("Failed to subscribe to channel unban events: " + response.code() + " " + response.body().string());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error subscribing to unban events", e);
        }
    }

    /**
     * Routes by metadata.subscription_type rather than by the event's fields; other types are
     * ignored.
     */
    private void handleNotification(JsonObject json) {
        try {
            JsonObject payload = json.get("payload").getAsJsonObject();
            JsonObject event = payload.get("event").getAsJsonObject();
            String subscriptionType = json.get("metadata").getAsJsonObject().get("subscription_type").getAsString();

            if ("channel.channel_points_custom_reward_redemption.add".equals(subscriptionType)) {
                handleRedemption(event);
            } else if ("channel.ban".equals(subscriptionType)) {
                handleTwitchBan(event);
            } else if ("channel.unban".equals(subscriptionType)) {
                handleTwitchUnban(event);
            }
        } catch (Exception e) {
            LOGGER.error("Error handling notification", e);
        }
    }

    /**
     * The checks run in a fixed order: reward filter, username extraction, already-whitelisted
     * check, per-user limit, then the whitelist add. Each path records the redemption once and
     * then refunds or fulfils it and replies in chat.
     */
    private void handleRedemption(JsonObject event) {
        try {
            String redemptionId = event.get("id").getAsString();
            String twitchUsername = event.get("user_login").getAsString();
            // user_input is optional in the event; when it is absent the empty string here makes
            // extraction fall back to the Twitch login.
            String chatMessage = event.has("user_input") ? event.get("user_input").getAsString() : "";
            String rewardId = event.get("reward").getAsJsonObject().get("id").getAsString();

            // Ignore redemptions for rewards other than the configured one
            if (!rewardId.equals(resolvedRewardId)) {
                // Expected whenever the channel has other rewards, because the subscription is not
                // filtered by reward.
                LOGGER.debug("Ignoring redemption for different reward: " + rewardId);
                return;
            }

            LOGGER.info("Channel point redemption received from " + twitchUsername + " with message: " + chatMessage);

            String minecraftUsername = extractMinecraftUsername(chatMessage, twitchUsername);

            // Check if player is already whitelisted
            if (whitelistManager.isPlayerWhitelisted(minecraftUsername)) {
                LOGGER.info("Player " + minecraftUsername + " is already whitelisted");
                // Recorded as not successful, which the database's active count can tell apart
                // from redemptions that did add a player.
                whitelistManager.recordRedemption(redemptionId, minecraftUsername, twitchUsername, chatMessage, false);
                handleAlreadyWhitelisted(redemptionId, rewardId, twitchUsername, minecraftUsername);
                return;
            }

            // Check if user has reached max active whitelists limit
            List<String> whitelistedPlayers = whitelistManager.getWhitelistedPlayers();
            // The current whitelist is passed in with the user's name. For example, with
            // maxActiveWhitelistsPerUser of 2, a count of 2 is rejected and a count of 1 goes on
            // to the add.
            int activeCount = whitelistManager.getDatabase()
                    .countActiveWhitelistedRedemptions(twitchUsername, whitelistedPlayers);

            // Uses >=, so a configured limit of 0 rejects every redemption because 0 >= 0.
            if (activeCount >= config.maxActiveWhitelistsPerUser) {
                LOGGER.info("User " + twitchUsername + " has reached max active whitelists (" +
                           activeCount + "/" + config.maxActiveWhitelistsPerUser + ")");
                whitelistManager.recordRedemption(redemptionId, minecraftUsername, twitchUsername, chatMessage, false);
                handleMaxActiveWhitelistsReached(redemptionId, rewardId, twitchUsername, minecraftUsername, activeCount);
                return;
            }

            // Whitelist the player
            boolean success = whitelistManager.addPlayerToWhitelist(minecraftUsername);
            // Records the outcome of the add before any Twitch calls, so the database entry does
            // not depend on whether the refund, fulfilment or chat message works.
            whitelistManager.recordRedemption(redemptionId, minecraftUsername, twitchUsername, chatMessage, success);

            // Handle response
            if (!success) {
                handleRedemptionFailure(redemptionId, rewardId, twitchUsername, minecraftUsername);
            } else {
                handleRedemptionSuccess(redemptionId, rewardId, twitchUsername, minecraftUsername);
            }

        } catch (Exception e) {
            LOGGER.error("Error handling channel point redemption", e);
        }
    }

    /**
     * Handles a Twitch ban event. Bans the Minecraft player associated with the
     * Twitch username based on redemption history. If no redemption history exists,
     * the ban is not processed.
     *
     * @param event The Twitch ban event data
     */
    private void handleTwitchBan(JsonObject event) {
        try {
            String twitchUsername = event.get("user_login").getAsString();
            // A missing or empty reason becomes "No reason provided", so a ban with no reason is
            // stored as "Banned on Twitch: No reason provided".
            String twitchReason = event.has("reason") && !event.get("reason").getAsString().isEmpty()
                    ? event.get("reason").getAsString()
                    : "No reason provided";
            String reason = "Banned on Twitch: " + twitchReason;

            LOGGER.info("Twitch ban detected for user: " + twitchUsername);

            // Look up all linked Minecraft usernames for this Twitch user
            List<String> minecraftUsernames = whitelistManager.getDatabase()
                    .getMinecraftUsernamesByTwitchUsername(twitchUsername);

            // Only Twitch users who appear in the redemption history have linked names, so bans of
            // other users do nothing on the server.
            if (minecraftUsernames.isEmpty()) {
                LOGGER.info("No Minecraft usernames found for Twitch user " + twitchUsername + " in redemption history");
                return;
            }

            LOGGER.info("Found " + minecraftUsernames.size() + " Minecraft username(s) linked to " + twitchUsername + ": " + String.join(", ", minecraftUsernames));

            // Ban each linked Minecraft username
            for (String minecraftUsername : minecraftUsernames) {
                // Ignore the next ban event for this username so we don't sync it back to Twitch
                if (banSyncManager != null) {
                    banSyncManager.ignoreNextBan(minecraftUsername);
                }

                // The loop goes on after a failed ban, so one bad name does not protect the others
                // linked to the same Twitch user.
                boolean success = whitelistManager.banPlayer(minecraftUsername, reason);

                if (success) {
                    LOGGER.info("Successfully banned Minecraft player " + minecraftUsername + " (linked to Twitch user " + twitchUsername + ")");
                    // Written only after a successful ban, with "twitch" as the source.
                    whitelistManager.getDatabase().recordBanEvent(minecraftUsername, twitchUsername, "twitch", reason);
                } else {
                    LOGGER.error("Failed to ban Minecraft player " + minecraftUsername);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error handling Twitch ban event", e);
        }
    }

    /**
     * Handles a Twitch unban event. Unbans the Minecraft player associated with the
     * Twitch username based on redemption history.
     *
     * @param event The Twitch unban event data
     */
    private void handleTwitchUnban(JsonObject event) {
        try {
            // Unlike the ban handler, no reason is read, and the database record below carries
            // none.
            String twitchUsername = event.get("user_login").getAsString();

            LOGGER.info("Received Twitch unban event for user: " + twitchUsername);

            // Look up all linked Minecraft usernames for this Twitch user
            List<String> minecraftUsernames = whitelistManager.getDatabase()
                    .getMinecraftUsernamesByTwitchUsername(twitchUsername);

            if (minecraftUsernames.isEmpty()) {
                LOGGER.info("No linked Minecraft usernames found for Twitch user " + twitchUsername);
                return;
            }

            LOGGER.info("Found " + minecraftUsernames.size() + " Minecraft username(s) linked to " + twitchUsername + ": " + String.join(", ", minecraftUsernames));

            // Unban each linked Minecraft username
            for (String minecraftUsername : minecraftUsernames) {
                // Ignore the next unban event for this username so we don't sync it back to Twitch
                if (banSyncManager != null) {
                    // Marked before unbanPlayer runs, so the entry is already there when the
                    // resulting unban event reaches BanSyncManager.
                    banSyncManager.ignoreNextUnban(minecraftUsername);
                }

                // A failed unban is logged and the loop moves on to the next linked name.
                boolean success = whitelistManager.unbanPlayer(minecraftUsername);

                if (success) {
                    LOGGER.info("Successfully unbanned Minecraft player " + minecraftUsername + " (linked to Twitch user " + twitchUsername + ")");
                    // Recorded only when the unban succeeded.
                    whitelistManager.getDatabase().recordUnbanEvent(minecraftUsername, twitchUsername, "twitch");
                } else {
                    LOGGER.error("Failed to unban Minecraft player " + minecraftUsername);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error handling Twitch unban event", e);
        }
    }

    /**
     * The result of fulfillChannelPoints is not checked, so the chat message is sent even if
     * fulfilment fails.
     */
    private void handleRedemptionSuccess(String redemptionId, String rewardId, String twitchUsername, String minecraftUsername) {
        // Fulfill the redemption
        apiClient.fulfillChannelPoints(redemptionId, rewardId, resolvedBroadcasterUserId);

        String message = "@" + twitchUsername + " Successfully whitelisted " + minecraftUsername + "! Welcome to the server!";
        apiClient.sendChatMessage(message, resolvedBroadcasterUserId);
    }

    /**
     * The refund result chooses the message: a successful refund tells the user to retry, and a
     * failed one tells them to contact a moderator.
     */
    private void handleRedemptionFailure(String redemptionId, String rewardId, String twitchUsername, String minecraftUsername) {
        // Try to refund Channel Points first
        boolean refunded = apiClient.refundChannelPoints(redemptionId, rewardId, resolvedBroadcasterUserId);

        String message;
        if (refunded) {
            message = "@" + twitchUsername + " Failed to whitelist '" + minecraftUsername + "'. Points have been refunded. Please check the username and try again!";
        } else {
            message = "@" + twitchUsername + " Failed to whitelist '" + minecraftUsername + "'. The username was not found. Please verify it's correct and contact a moderator!";
        }

        apiClient.sendChatMessage(message, resolvedBroadcasterUserId);
    }

    /**
     * The refund is tried first so that the chat message can say whether points came back.
     */
    private void handleAlreadyWhitelisted(String redemptionId, String rewardId, String twitchUsername, String minecraftUsername) {
        // Try to refund Channel Points first
        boolean refunded = apiClient.refundChannelPoints(redemptionId, rewardId, resolvedBroadcasterUserId);

        String message;
        if (refunded) {
            message = "@" + twitchUsername + " The player '" + minecraftUsername + "' is already whitelisted! Points have been refunded.";
        } else {
            message = "@" + twitchUsername + " The player '" + minecraftUsername + "' is already whitelisted!";
        }

        apiClient.sendChatMessage(message, resolvedBroadcasterUserId);
    }

    /**
     * currentCount is the count handleRedemption compared against the limit, so the message shows
     * the number that caused the rejection.
     */
    private void handleMaxActiveWhitelistsReached(String redemptionId, String rewardId, String twitchUsername, String minecraftUsername, int currentCount) {
        // Try to refund Channel Points first
        boolean refunded = apiClient.refundChannelPoints(redemptionId, rewardId, resolvedBroadcasterUserId);

        String message;
        if (refunded) {
            message = "@" + twitchUsername + " You already have " + currentCount + " active whitelist(s). Points have been refunded. Remove an existing player first!";
        } else {
            message = "@" + twitchUsername + " You already have " + currentCount + " active whitelist(s). Remove an existing player to add a new one!";
        }

        apiClient.sendChatMessage(message, resolvedBroadcasterUserId);
    }

    /**
     * Takes the first word after trimming; for example "  Steve_01 please add me" gives
     * "Steve_01". A null or empty message gives the Twitch login instead.
     */
    private String extractMinecraftUsername(String chatMessage, String twitchUsername) {
        if (chatMessage != null && !chatMessage.isEmpty()) {
            // Extract first word as Minecraft username
            String[] parts = chatMessage.trim().split("\\s+");
            if (parts.length > 0) {
                String extracted = parts[0];

                // Validate Minecraft username length (3-16 characters)
                if (extracted.length() >= 3 && extracted.length() <= 16) {
                    return extracted;
                } else {
                    LOGGER.warn("Invalid Minecraft username length: '" + extracted + "' (" + extracted.length() + " chars, must be 3-16). Using as-is.");
                    return extracted; // Still return it, but log the warning
                }
            }
        }

        // Fall back to Twitch username
        LOGGER.warn("No username provided in redemption message, falling back to Twitch username: " + twitchUsername);
        return twitchUsername;
    }

    /**
     * Order matters: the flag is set first so that the close callbacks and any waiting reconnect
     * threads do not open a new socket, and the blocking reward deletion runs before the socket is
     * closed.
     */
    public void shutdown() {
        LOGGER.info("Shutting down EventSub listener...");

        // Set shutdown flag to prevent reconnection
        isShuttingDown = true;

        // Delete auto-created reward if needed
        if (rewardWasAutoCreated && resolvedRewardId != null && resolvedBroadcasterUserId != null) {
            LOGGER.info("Deleting auto-created channel point reward: " + config.rewardTitle);
            // A blocking Helix call on the caller's thread; its result is not checked.
            apiClient.deleteReward(resolvedRewardId, resolvedBroadcasterUserId);
        }

        if (webSocket != null) {
            // Only starts the close handshake; onClosed fires later and sees the flag already set.
            webSocket.close(1000, "Server shutting down");
        }

        // Shutdown executor
        client.dispatcher().executorService().shutdown();
        // Closes idle pooled HTTP connections, while the dispatcher shutdown above keeps new
        // asynchronous calls from being scheduled.
        client.connectionPool().evictAll();
    }
}
