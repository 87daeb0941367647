/*
 * Wraps the Twitch Helix REST API for channel point rewards and redemptions, chat messages, and
 * bans and timeouts, using one OkHttp client to send requests and Gson to build and read JSON.
 * authenticate() fills the token fields. Each public request method first checks whether
 * accessToken is null or expired and, if so, calls authenticate() again, then sends its request
 * with a bearer token and the configured Client-ID header. Methods that take a Twitch username
 * first turn it into a user ID through the users endpoint. Most failures are logged and become
 * null, false or an early return rather than an exception; shutdown() releases the OkHttp
 * resources.
 */
package com.torsavel.twitch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torsavel.config.TwitchConfig;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the token state shared by all its requests, and nothing here synchronizes
 * reads or writes of those fields.
 */
public class TwitchApiClient {
    /**
     * The logger is fetched by a fixed name rather than by class, so every message here lands
     * under that name's category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
    // A JVM system property can point the client at another Helix address, such as a local test
    // service; real servers keep the default.
    private static final String TWITCH_API_URL = System.getProperty("torsavel.twitchApiUrl", "https://api.twitch.tv/helix");

    /**
     * A single Gson instance is reused for all parsing; it keeps no per-call state.
     */
    private static final Gson GSON = new Gson();

    /**
     * Every request goes through execute(), which is synchronous, so each public method blocks its
     * calling thread for the full round trip, including any re-authentication and user-ID lookups
     * it performs.
     */
    private final OkHttpClient client;
    /**
     * Kept by reference, and clientId, clientSecret, the configured tokens and rewardCost are read
     * at each call rather than copied here.
     */
    private final TwitchConfig config;

    /**
     * Null until authenticate() succeeds; that null is what makes the first public call
     * authenticate. Every request except chat uses this token.
     */
    private String accessToken;      // Broadcaster token for redemptions
    /**
     * Set only when a broadcaster token is configured; the client-credentials path never assigns
     * it, so sendChatMessage falls back to accessToken while this stays null.
     */
    private String botToken;          // Bot token for chat (can be same as accessToken)
    /**
     * Epoch milliseconds after which accessToken counts as expired. Each expiry check uses >=, so
     * a value equal to the current time already triggers re-authentication.
     */
    private long tokenExpiresAt;

    /**
     * Keeps the token-usage info line to at most one per client instance, even if authenticate()
     * runs more than once.
     */
    private boolean hasLoggedTokenUsage = false;

    /**
     * No network traffic happens here; tokens are obtained on the first public request or by an
     * explicit authenticate() call.
     */
    public TwitchApiClient(TwitchConfig config) {
        this.config = config;
        this.client = new OkHttpClient();
    }

    /**
     * Chooses between two modes and returns whether a usable token is now stored. A configured
     * broadcaster token is accepted as is, with no request to verify it. Without one, it fetches
     * an app token through the client-credentials grant.
     */
    public boolean authenticate() {
        // If user provided a broadcaster access token, use that instead
        if (config.broadcasterAccessToken != null && !config.broadcasterAccessToken.isEmpty()) {
            this.accessToken = config.broadcasterAccessToken;
            // With Long.MAX_VALUE, the expiry check in every public method can never pass, so a
            // configured token is never replaced by this class. If the service rejects it, that
            // shows up only as failed responses.
            this.tokenExpiresAt = Long.MAX_VALUE;

            // Use bot token if provided, otherwise use broadcaster token for chat too
            if (config.botAccessToken != null && !config.botAccessToken.isEmpty()) {
                this.botToken = config.botAccessToken;
                if (!hasLoggedTokenUsage) {
                    LOGGER.info("Using broadcaster token for redemptions and bot token for chat");
                    hasLoggedTokenUsage = true;
                }
            } else {
                this.botToken = config.broadcasterAccessToken;
                if (!hasLoggedTokenUsage) {
                    LOGGER.info("Using broadcaster token for both redemptions and chat");
                    hasLoggedTokenUsage = true;
                }
            }
            // Returns without any HTTP call, so true here only means a token string was
            // configured.
            return true;
        }

        // Otherwise, use client credentials (won't work for redemptions)
        LOGGER.warn("============================================================");
        LOGGER.warn("Using client credentials OAuth (limited functionality)");
        LOGGER.warn("To access channel point rewards and chat, add 'broadcasterAccessToken' to config");
        LOGGER.warn("Generate at: https://id.twitch.tv/oauth2/authorize?");
        LOGGER.warn("  client_id=" + config.clientId);
        LOGGER.warn("  &redirect_uri=http://localhost");
        LOGGER.warn("  &response_type=token");
        LOGGER.warn("  &scope=channel:read:redemptions+channel:manage:redemptions+user:write:chat");
        LOGGER.warn("============================================================");

        try {
            // A system property can redirect the token endpoint in the same way that
            // torsavel.twitchApiUrl redirects the API base. The client ID, secret and grant type
            // are all sent in the query string.
            String url = System.getProperty("torsavel.twitchAuthUrl", "https://id.twitch.tv/oauth2/token") +
                    "?client_id=" + config.clientId +
                    "&client_secret=" + config.clientSecret +
                    "&grant_type=client_credentials";

            // The POST carries an empty form-encoded body because all parameters are already in
            // the URL.
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create("", MediaType.get("application/x-www-form-urlencoded")))
                    .build();

            // try-with-resources closes the response on every path, which returns its connection
            // to the pool.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    LOGGER.error("Failed to authenticate with Twitch: " + response.code());
                    return false;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    LOGGER.error("Empty response body from Twitch authentication");
                    return false;
                }

                // If access_token or expires_in is missing, get() returns null and getAsString()
                // throws. The outer catch turns that into a false result.
                JsonObject json = GSON.fromJson(responseBody.string(), JsonObject.class);
                this.accessToken = json.get("access_token").getAsString();
                // expires_in is in seconds, so it is scaled to milliseconds. For example, 3600
                // makes the token expire 3,600,000 ms after now. botToken is left untouched.
                this.tokenExpiresAt = System.currentTimeMillis() + (json.get("expires_in").getAsLong() * 1000);

                LOGGER.info("Authenticated with client credentials (limited access)");
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error during Twitch authentication", e);
            return false;
        }
    }

    /**
     * Marks one redemption FULFILLED with a PATCH to the redemptions endpoint. No result is
     * returned, so callers learn about failures only from the log.
     */
    public void fulfillChannelPoints(String redemptionId, String rewardId, String broadcasterUserId) {
        // Authenticates lazily: on the first call, or once a client-credentials token has passed
        // its expiry time.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before fulfilling redemption");
                return;
            }
        }

        try {
            // The IDs are joined into the query string without URL encoding, so callers must pass
            // values that are already valid there.
            String url = TWITCH_API_URL + "/channel_points/custom_rewards/redemptions" +
                    "?id=" + redemptionId +
                    "&broadcaster_id=" + broadcasterUserId +
                    "&reward_id=" + rewardId;

            JsonObject body = new JsonObject();
            body.addProperty("status", "FULFILLED");

            // The JSON body holds only the new status; the redemption is identified entirely by
            // the query parameters.
            Request request = new Request.Builder()
                    .url(url)
                    .patch(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // Success is logged at info level. A 403 is dropped with no log entry, and any
                // other status logs the code and the response body.
                if (response.isSuccessful()) {
                    LOGGER.info("Successfully fulfilled redemption: " + redemptionId);
                } else if (response.code() == 403) {
                    // Silently ignore 403
                } else {
                    // The error body is read only for logging; when there is no body, a
                    // placeholder text is logged instead.
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to fulfill redemption: " + response.code() + " " + errorBody);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here, so a runtime exception from the request builder
            // would reach the caller.
            LOGGER.error("Error while fulfilling redemption", e);
        }
    }

    /**
     * Refunds channel points for a redemption by marking it as CANCELED.
     * This gives the user their points back.
     * @return true if successfully refunded
     */
    public boolean refundChannelPoints(String redemptionId, String rewardId, String broadcasterUserId) {
        // Same lazy-authentication check as in the other public methods, but here a failure yields
        // false instead of a silent return.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before refunding points");
                return false;
            }
        }

        try {
            String url = TWITCH_API_URL + "/channel_points/custom_rewards/redemptions" +
                    "?id=" + redemptionId +
                    "&broadcaster_id=" + broadcasterUserId +
                    "&reward_id=" + rewardId;

            JsonObject body = new JsonObject();
            body.addProperty("status", "CANCELED"); // This refunds the points

            Request request = new Request.Builder()
                    .url(url)
                    .patch(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            // True only for a 2xx response. A 403 returns false without logging, so it looks the
            // same to the caller as any other failure.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    LOGGER.info("Successfully refunded channel points for redemption: " + redemptionId);
                    return true;
                } else if (response.code() == 403) {
                    return false;
                } else {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to refund channel points: " + response.code() + " " + errorBody);
                    return false;
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error while refunding channel points", e);
            return false;
        }
    }

    /**
     * Gets the sender's user ID from the OAuth token.
     * Required by the chat messages endpoint.
     */
    private String getSenderUserId(String token) {
        // Resolves the account that owns the given token. Called with the chat token, it can
        // identify the bot account rather than the broadcaster.
        try {
            // With no login parameter, the users endpoint describes the user the bearer token
            // belongs to, so the first entry's id is the sender.
            String url = TWITCH_API_URL + "/users";
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    LOGGER.error("Failed to get user ID from token: " + response.code());
                    return null;
                }

                ResponseBody responseBody = response.body();
                // A missing body returns null without logging, unlike the non-2xx case above.
                if (responseBody == null) return null;

                JsonObject json = GSON.fromJson(responseBody.string(), JsonObject.class);
                JsonArray users = json.getAsJsonArray("data");
                // An empty data array falls through to the null return at the end of the method.
                if (users.size() > 0) {
                    return users.get(0).getAsJsonObject().get("id").getAsString();
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error getting sender user ID", e);
        }
        return null;
    }

    // Sends a chat message via POST /helix/chat/messages
    public void sendChatMessage(String message, String broadcasterUserId) {
        // The expiry check looks at accessToken even though the message is sent with the chat
        // token. In the configured-token mode, both tokens come from config in the same call and
        // neither is ever treated as expired.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before sending chat message");
                return;
            }
        }

        try {
            // Use bot token if available, otherwise use main access token
            String chatToken = (botToken != null) ? botToken : accessToken;

            // Get the sender's user ID from their token
            String senderId = getSenderUserId(chatToken);
            // The sender ID is looked up on every message, so each successful send costs two HTTP
            // requests.
            if (senderId == null) {
                LOGGER.error("Failed to get sender user ID for chat message");
                return;
            }

            String url = TWITCH_API_URL + "/chat/messages";

            // The chat endpoint needs both the channel (broadcaster_id) and the posting account
            // (sender_id), and the sender must match the token used in the Authorization header.
            JsonObject body = new JsonObject();
            body.addProperty("broadcaster_id", broadcasterUserId);
            body.addProperty("sender_id", senderId);
            body.addProperty("message", message);

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + chatToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            // Success and failure are only logged. The message text is included in the success log
            // line.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    LOGGER.info("Chat message sent: " + message);
                } else {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to send chat message: " + response.code() + " " + errorBody);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error while sending chat message", e);
        }
    }

    /**
     * Turns a broadcaster login name into a user ID, returning null if the lookup fails or the
     * name is unknown. Unlike getUserIdByUsername, it logs each outcome.
     */
    public String getBroadcasterUserId(String broadcasterUsername) {
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before looking up broadcaster");
                return null;
            }
        }

        try {
            // The login is appended without encoding, so it must be a plain login name.
            String url = TWITCH_API_URL + "/users?login=" + broadcasterUsername;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    LOGGER.error("Failed to fetch broadcaster info: " + response.code());
                    return null;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    LOGGER.error("Empty response body from broadcaster lookup");
                    return null;
                }

                JsonObject json = GSON.fromJson(responseBody.string(), JsonObject.class);

                JsonArray users = json.getAsJsonArray("data");

                // The users endpoint returns an empty data array for an unknown login rather than
                // an error status, so an empty array is treated as not found.
                if (users.size() > 0) {
                    String userId = users.get(0).getAsJsonObject().get("id").getAsString();
                    LOGGER.info("Resolved broadcaster ID " + userId + " for username: " + broadcasterUsername);
                    return userId;
                } else {
                    LOGGER.error("Broadcaster not found with username: " + broadcasterUsername);
                    return null;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error looking up broadcaster login", e);
            return null;
        }
    }

    /**
     * Fetches all custom rewards of the channel in one request, logs each one, then returns the ID
     * of the first reward whose title matches exactly. It returns null when nothing matches or
     * anything fails.
     */
    public String getRewardIdByTitle(String rewardTitle, String broadcasterUserId) {
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before looking up reward");
                return null;
            }
        }

        try {
            // No paging or filter parameters are sent, so matching covers only the rewards
            // returned in this single response.
            String url = TWITCH_API_URL + "/channel_points/custom_rewards?broadcaster_id=" + broadcasterUserId;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    LOGGER.error("Failed to fetch channel point rewards: " + response.code());
                    return null;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    LOGGER.error("Empty response body from reward lookup");
                    return null;
                }

                JsonObject json = GSON.fromJson(responseBody.string(), JsonObject.class);

                JsonArray rewards = json.getAsJsonArray("data");

                // The whole reward list is logged on every lookup, so the log shows what titles
                // were available whenever a match fails.
                LOGGER.info("============================================================");
                LOGGER.info("Found " + rewards.size() + " channel point rewards:");
                for (int i = 0; i < rewards.size(); i++) {
                    JsonObject reward = rewards.get(i).getAsJsonObject();
                    // A reward missing title, id, is_enabled or cost makes get() return null and
                    // the call throw. The outer catch then turns the whole lookup into null, even
                    // if a matching reward exists.
                    String title = reward.get("title").getAsString();
                    String id = reward.get("id").getAsString();
                    boolean enabled = reward.get("is_enabled").getAsBoolean();
                    int cost = reward.get("cost").getAsInt();
                    LOGGER.info("  [" + (i + 1) + "] \"" + title + "\" (ID: " + id + ", Cost: " + cost + ", Enabled: " + enabled + ")");
                }
                LOGGER.info("============================================================");

                // A second pass does the matching, so the full list is logged before any early
                // return. If two rewards share a title, the one listed first wins.
                for (int i = 0; i < rewards.size(); i++) {
                    JsonObject reward = rewards.get(i).getAsJsonObject();
                    String title = reward.get("title").getAsString();
                    // String.equals is exact and case-sensitive. For example, "Whitelist" does not
                    // match "whitelist", nor a title with a trailing space.
                    if (title.equals(rewardTitle)) {
                        String rewardId = reward.get("id").getAsString();
                        LOGGER.info("✓ Matched reward ID '" + rewardId + "' for title '" + rewardTitle + "'");
                        return rewardId;
                    }
                }

                LOGGER.error("============================================================");
                LOGGER.error("✗ No reward found matching title: '" + rewardTitle + "'");
                LOGGER.error("  Make sure the title matches exactly (case-sensitive)");
                LOGGER.error("  Check the list above for available rewards");
                LOGGER.error("============================================================");
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("Error looking up reward by title", e);
            return null;
        }
    }

    /**
     * Creates a new channel point reward with the specified title.
     * The reward will have the cost from config and require user input.
     * Returns the reward ID if successful, null otherwise.
     */
    public String createReward(String rewardTitle, String broadcasterUserId) {
        // Same lazy-authentication check; a failure returns null before any reward is created.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before creating reward");
                return null;
            }
        }

        try {
            String url = TWITCH_API_URL + "/channel_points/custom_rewards?broadcaster_id=" + broadcasterUserId;

            // Build the reward request body
            JsonObject body = new JsonObject();
            // The body sets title, cost taken from config.rewardCost, a fixed prompt, and enabled
            // status. Requiring user input means each redemption carries the text the viewer
            // typed.
            body.addProperty("title", rewardTitle);
            body.addProperty("cost", config.rewardCost);
            body.addProperty("prompt", "Enter your Minecraft username to join the whitelist!");
            body.addProperty("is_enabled", true);
            body.addProperty("is_user_input_required", true);

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to create channel point reward: " + response.code() + " " + errorBody);
                    return null;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    LOGGER.error("Empty response body from reward creation");
                    return null;
                }

                JsonObject json = GSON.fromJson(responseBody.string(), JsonObject.class);
                JsonArray data = json.getAsJsonArray("data");

                // The new reward's ID is the id of the first data element. An empty array returns
                // null without a log entry.
                if (data.size() > 0) {
                    String rewardId = data.get(0).getAsJsonObject().get("id").getAsString();
                    LOGGER.info("✓ Successfully created channel point reward '" + rewardTitle + "' (ID: " + rewardId + ")");
                    return rewardId;
                }

                return null;
            }
        } catch (Exception e) {
            LOGGER.error("Error creating channel point reward", e);
            return null;
        }
    }

    /**
     * Times out a user in the Twitch channel via Helix API.
     * @param twitchUsername The Twitch username to timeout
     * @param broadcasterUserId The broadcaster's user ID
     * @param reason The reason for the timeout
     * @param durationSeconds Duration in seconds
     * @return true if successful
     */
    public boolean timeoutUser(String twitchUsername, String broadcasterUserId, String reason, int durationSeconds) {
        // Same lazy-authentication check as elsewhere; a failure returns false before any lookup.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before timing out user");
                return false;
            }
        }

        try {
            // First, get the user ID from username
            String userId = getUserIdByUsername(twitchUsername);
            // Null here covers an unknown name, a failed users request, and a lookup exception
            // alike, since getUserIdByUsername folds all of them into null.
            if (userId == null) {
                LOGGER.error("Failed to resolve user ID for Twitch username: " + twitchUsername);
                return false;
            }

            // moderator_id is set to the broadcaster's own ID, so the request acts as the
            // broadcaster moderating their own channel with accessToken.
            String url = TWITCH_API_URL + "/moderation/bans?broadcaster_id=" + broadcasterUserId + "&moderator_id=" + broadcasterUserId;

            // The ban fields are nested inside a data object, not placed at the top level of the
            // body.
            JsonObject body = new JsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("user_id", userId);
            // Including duration is what makes this a timeout rather than a ban; banUser sends the
            // same request without it.
            data.addProperty("duration", durationSeconds);
            // A null or empty reason is left out entirely rather than sent as an empty string.
            if (reason != null && !reason.isEmpty()) {
                data.addProperty("reason", reason);
            }
            body.add("data", data);

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to timeout user " + twitchUsername + " on Twitch: " + response.code() + " " + errorBody);
                    return false;
                }

                // The formatted duration is used only in the success log line.
                String durationStr = formatDuration(durationSeconds);
                LOGGER.info("✓ Successfully timed out " + twitchUsername + " on Twitch channel for " + durationStr);
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error timing out user on Twitch", e);
            return false;
        }
    }

    /**
     * Permanently bans a user from the Twitch channel via Helix API.
     * @param twitchUsername The Twitch username to ban
     * @param broadcasterUserId The broadcaster's user ID
     * @param reason The reason for the ban
     * @return true if successful
     */
    public boolean banUser(String twitchUsername, String broadcasterUserId, String reason) {
        // Same lazy-authentication check; a failure returns false.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before banning user");
                return false;
            }
        }

        try {
            // First, get the user ID from username
            String userId = getUserIdByUsername(twitchUsername);
            if (userId == null) {
                LOGGER.error("Failed to resolve user ID for Twitch username: " + twitchUsername);
                return false;
            }

            String url = TWITCH_API_URL + "/moderation/bans?broadcaster_id=" + broadcasterUserId + "&moderator_id=" + broadcasterUserId;

            // Same endpoint and body shape as timeoutUser, but with no duration field.
            JsonObject body = new JsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("user_id", userId);
            // No duration = permanent ban
            if (reason != null && !reason.isEmpty()) {
                data.addProperty("reason", reason);
            }
            body.add("data", data);

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to ban user " + twitchUsername + " on Twitch: " + response.code() + " " + errorBody);
                    return false;
                }

                LOGGER.info("✓ Successfully banned " + twitchUsername + " on Twitch channel");
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error banning user on Twitch", e);
            return false;
        }
    }

    /**
     * Helper to format duration in human-readable format
     */
    private String formatDuration(int seconds) {
        // Values below 60 are shown in seconds, with singular wording only for exactly 1. So 0
        // gives "0 seconds" and 1 gives "1 second".
        if (seconds < 60) return seconds + " second" + (seconds != 1 ? "s" : "");
        if (seconds < 3600) {
            // Integer division truncates: 90 gives "1 minute", and 3599 gives "59 minutes".
            int minutes = seconds / 60;
            return minutes + " minute" + (minutes != 1 ? "s" : "");
        }
        if (seconds < 86400) {
            // Hours are truncated the same way: 5400 gives "1 hour", and 7200 gives "2 hours".
            int hours = seconds / 3600;
            return hours + " hour" + (hours != 1 ? "s" : "");
        }
        // From 86400 up, the value is shown in whole days: 90000 gives "1 day", and 172800 gives
        // "2 days".
        int days = seconds / 86400;
        return days + " day" + (days != 1 ? "s" : "");
    }

    /**
     * Checks if a user is banned on Twitch.
     * @param twitchUsername The Twitch username to check
     * @param broadcasterUserId The broadcaster's user ID
     * @return true if user is banned (permanent ban, not timeout)
     */
    public boolean isUserBanned(String twitchUsername, String broadcasterUserId) {
        // Every failure path in this method returns false, which is the same value as "not
        // banned", so false cannot tell an unbanned user from a check that could not run.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before checking ban status");
                return false;
            }
        }

        try {
            // Get user ID from username
            String userId = getUserIdByUsername(twitchUsername);
            if (userId == null) {
                LOGGER.error("Failed to resolve user ID for Twitch username: " + twitchUsername);
                return false;
            }

            // Filtering by user_id limits the result to this one user's ban entry, if there is
            // one.
            String url = TWITCH_API_URL + "/moderation/banned?broadcaster_id=" + broadcasterUserId + "&user_id=" + userId;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // A failed check is logged only at debug level, unlike most failures in this
                    // class.
                    LOGGER.debug("Failed to check ban status for " + twitchUsername + ": " + response.code());
                    return false;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) return false;

                JsonObject json = GSON.fromJson(responseBody.string(), JsonObject.class);
                JsonArray data = json.getAsJsonArray("data");

                // If data array is not empty, user is banned
                if (data.size() > 0) {
                    // Treat a missing or null end_time as a permanent ban
                    JsonObject banInfo = data.get(0).getAsJsonObject();
                    // Only the first entry is examined. A timeout carries a non-null end_time, so
                    // it returns false; a missing or JSON-null end_time returns true.
                    if (!banInfo.has("end_time") || banInfo.get("end_time").isJsonNull()) {
                        LOGGER.debug("User " + twitchUsername + " is permanently banned on Twitch");
                        return true;
                    }
                }

                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Error checking ban status on Twitch", e);
            return false;
        }
    }

    /**
     * Unbans a user from the Twitch channel.
     * @param twitchUsername The Twitch username to unban
     * @param broadcasterUserId The broadcaster's user ID
     * @return true if successful
     */
    public boolean unbanUser(String twitchUsername, String broadcasterUserId) {
        // Same lazy-authentication check; a failure returns false.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before unbanning user");
                return false;
            }
        }

        try {
            // Get user ID from username
            String userId = getUserIdByUsername(twitchUsername);
            if (userId == null) {
                LOGGER.error("Failed to resolve user ID for Twitch username: " + twitchUsername);
                return false;
            }

            // The unban is a DELETE with the target user in the query string and no request body.
            String url = TWITCH_API_URL + "/moderation/bans?broadcaster_id=" + broadcasterUserId + "&moderator_id=" + broadcasterUserId + "&user_id=" + userId;

            Request request = new Request.Builder()
                    .url(url)
                    .delete()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to unban user " + twitchUsername + " on Twitch: " + response.code() + " " + errorBody);
                    return false;
                }

                LOGGER.info("✓ Successfully unbanned " + twitchUsername + " on Twitch channel");
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error unbanning user on Twitch", e);
            return false;
        }
    }

    /**
     * Helper method to get Twitch user ID from username.
     */
    private String getUserIdByUsername(String username) {
        // Relies on accessToken already being set; each public caller runs the authentication
        // check before calling this.
        try {
            String url = TWITCH_API_URL + "/users?login=" + username;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // A non-2xx response or a missing body returns null without logging; only
                // exceptions are logged, in the catch below.
                if (!response.isSuccessful()) return null;

                ResponseBody responseBody = response.body();
                if (responseBody == null) return null;

                JsonObject json = GSON.fromJson(responseBody.string(), JsonObject.class);
                JsonArray data = json.getAsJsonArray("data");
                // With an empty data array, the method falls through to the null return at the
                // end.
                if (data.size() > 0) {
                    return data.get(0).getAsJsonObject().get("id").getAsString();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error looking up user ID", e);
        }
        return null;
    }

    /**
     * Updates an existing channel point reward.
     * @param rewardId The existing reward ID
     * @param broadcasterUserId The broadcaster's user ID
     * @param newTitle The new title for the reward (null to keep existing)
     * @param newCost The new cost for the reward (null to keep existing)
     * @return true if successful
     */
    public boolean updateReward(String rewardId, String broadcasterUserId, String newTitle, Integer newCost) {
        // Same lazy-authentication check; a failure returns false.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before updating reward");
                return false;
            }
        }

        try {
            String url = TWITCH_API_URL + "/channel_points/custom_rewards?broadcaster_id=" + broadcasterUserId + "&id=" + rewardId;

            JsonObject body = new JsonObject();
            // The title is sent only when it is non-empty, so null and "" both leave the current
            // title unchanged.
            if (newTitle != null && !newTitle.isEmpty()) {
                body.addProperty("title", newTitle);
            }
            // The cost is sent only when it is positive. Null, zero and negative values all leave
            // the current cost unchanged.
            if (newCost != null && newCost > 0) {
                body.addProperty("cost", newCost);
            }

            // If no field survived the checks above, no request is made. For example, newTitle ""
            // with newCost 0 returns false at once.
            if (body.size() == 0) {
                LOGGER.error("No valid update parameters provided");
                return false;
            }

            // PATCH changes only the fields present in the body; every other reward setting is
            // left as it is.
            Request request = new Request.Builder()
                    .url(url)
                    .patch(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to update channel point reward: " + response.code() + " " + errorBody);
                    return false;
                }

                LOGGER.info("✓ Successfully updated channel point reward (ID: " + rewardId + ")");
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error updating channel point reward", e);
            return false;
        }
    }

    /**
     * Deletes a channel point reward.
     * @param rewardId The reward ID to delete
     * @param broadcasterUserId The broadcaster's user ID
     * @return true if successful
     */
    public boolean deleteReward(String rewardId, String broadcasterUserId) {
        // Same lazy-authentication check; a failure returns false.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            if (!authenticate()) {
                LOGGER.error("Failed to authenticate before deleting reward");
                return false;
            }
        }

        try {
            // The reward is chosen by both the broadcaster ID and the reward ID in the query
            // string; no body is sent.
            String url = TWITCH_API_URL + "/channel_points/custom_rewards?broadcaster_id=" + broadcasterUserId + "&id=" + rewardId;

            Request request = new Request.Builder()
                    .url(url)
                    .delete()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("Client-ID", config.clientId)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : "No response body";
                    LOGGER.error("Failed to delete channel point reward: " + response.code() + " " + errorBody);
                    return false;
                }

                LOGGER.info("✓ Successfully deleted channel point reward (ID: " + rewardId + ")");
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error deleting channel point reward", e);
            return false;
        }
    }

    /**
     * Gets the current access token.
     */
    public String getAccessToken() {
        // Returns the stored token as is, without an expiry check. It is null if no authentication
        // has succeeded yet.
        return accessToken;
    }

    /**
     * Frees OkHttp resources once the client is no longer needed. It does not clear the stored
     * tokens.
     */
    public void shutdown() {
        // Shuts down the dispatcher's thread pool, then closes all idle pooled connections.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
