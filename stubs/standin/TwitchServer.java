/*
 * Imitates Twitch's Helix API, its client-credentials token endpoint and its EventSub WebSocket on
 * one local port, with users, tokens, rewards, redemptions, bans and sessions kept in memory;
 * console commands act as the dashboard and the viewers, and push EventSub notifications to the
 * sessions subscribed for the channel.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for Twitch: the Helix API, the token endpoint and the EventSub WebSocket, served on one
 * localhost port with their state in memory, written from the calls the mod makes. One channel,
 * the broadcaster's; its console plays the dashboard and the viewers. Each change of its state
 * prints one line.
 */
public class TwitchServer extends Dispatcher {
    private static final int MAX_TIMEOUT_SECONDS = 1209600;

    private final MockWebServer web = new MockWebServer();
    private final String clientId;
    private final String clientSecret;
    private final Consumer<String> out;
    private final String broadcasterId;
    private final Map<String, String> userIds = new LinkedHashMap<>();
    /** Token to its owner's id; app tokens have no owner. */
    private final Map<String, String> tokenOwners = new HashMap<>();
    private final Map<String, JsonObject> rewards = new LinkedHashMap<>();
    private final List<String> apiRewards = new ArrayList<>();
    /** Unfulfilled redemption id to its reward id. */
    private final Map<String, String> unfulfilled = new HashMap<>();
    private final Map<String, JsonObject> bans = new HashMap<>();
    private final Map<String, WebSocket> sessions = new HashMap<>();
    private final Map<String, List<String>> subscriptions = new HashMap<>();

    public TwitchServer(String clientId, String clientSecret, String broadcasterLogin, String broadcasterToken,
                        Consumer<String> out) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.out = out;
        this.broadcasterId = addUser(broadcasterLogin, broadcasterToken);
        web.setDispatcher(this);
    }

    /** A known user with an access token of its own, such as a bot account. */
    public synchronized String addUser(String login, String token) {
        String id = userId(login);
        tokenOwners.put(token, id);
        return id;
    }

    private String userId(String login) {
        return userIds.computeIfAbsent(login.toLowerCase(), l -> String.valueOf(10001 + userIds.size()));
    }

    private String login(String id) {
        return userIds.entrySet().stream().filter(e -> e.getValue().equals(id))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public void start(int port) throws IOException {
        web.start(InetAddress.getByName("localhost"), port);
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/ws")) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        if (path.equals("/oauth2/token")) {
            return token(url);
        }
        if (!clientId.equals(request.getHeader("Client-ID"))) {
            return error(401, "Client-ID header is missing or unknown");
        }
        String auth = request.getHeader("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        // No scopes are checked, so any known token may call any route it reaches, unlike Twitch,
        // which refuses a token that lacks the endpoint's scope.
        if (!tokenOwners.containsKey(token)) {
            return error(401, "Invalid OAuth token");
        }
        String owner = tokenOwners.get(token);
        String text = request.getBody().readUtf8();
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String route = request.getMethod() + " " + path;
        switch (route) {
            case "GET /helix/users":
                return users(url, owner);
            case "POST /helix/chat/messages":
                return chat(body, owner);
            case "POST /helix/eventsub/subscriptions":
                return subscribe(body);
            default:
                break;
        }
        // The remaining routes act on the channel, so the token must be its broadcaster's.
        String channel = url.queryParameter("broadcaster_id");
        // Only the broadcaster's own token passes here, unlike Twitch, where the moderation
        // endpoints also accept a moderator's token with moderator_id set to that moderator.
        if (channel == null || !channel.equals(owner) || !channel.equals(broadcasterId)) {
            return error(403, "The token does not belong to broadcaster_id");
        }
        switch (route) {
            case "GET /helix/channel_points/custom_rewards":
                // The id and only_manageable_rewards query parameters are ignored and every reward
                // is listed, unlike Twitch, which filters by them.
                JsonArray list = new JsonArray();
                rewards.values().forEach(list::add);
                return data(list);
            case "POST /helix/channel_points/custom_rewards":
                return createReward(body);
            case "PATCH /helix/channel_points/custom_rewards":
                return updateReward(url.queryParameter("id"), body);
            case "DELETE /helix/channel_points/custom_rewards":
                return deleteReward(url.queryParameter("id"));
            case "PATCH /helix/channel_points/custom_rewards/redemptions":
                return updateRedemption(url, body);
            case "POST /helix/moderation/bans":
                return ban(url, body.getAsJsonObject("data"));
            case "DELETE /helix/moderation/bans":
                return unban(url);
            case "GET /helix/moderation/banned":
                return banned(url.queryParameter("user_id"));
            default:
                return error(404, "No such endpoint: " + route);
        }
    }

    private MockResponse token(HttpUrl url) {
        // Only the client_credentials grant is served, unlike Twitch, which also serves other
        // grants such as refresh_token.
        if (!"client_credentials".equals(url.queryParameter("grant_type"))) {
            return error(400, "unsupported grant type");
        }
        if (!clientId.equals(url.queryParameter("client_id")) || !clientSecret.equals(url.queryParameter("client_secret"))) {
            return error(403, "invalid client secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenOwners.put(token, null);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        // The expiry is a fixed figure that is never enforced, so a token stays valid until the
        // server stops, unlike Twitch, whose tokens expire.
        json.addProperty("expires_in", 5011271);
        json.addProperty("token_type", "bearer");
        return json(200, json);
    }

    private MockResponse users(HttpUrl url, String owner) {
        // Only the first login parameter is read and id parameters are ignored, unlike Twitch,
        // which looks up every login and id given.
        String login = url.queryParameter("login");
        String id = login != null ? userIds.get(login.toLowerCase()) : owner;
        if (login == null && owner == null) {
            return error(400, "An app access token has no user; give login");
        }
        JsonArray list = new JsonArray();
        if (id != null) {
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("login", login(id));
            user.addProperty("display_name", login(id));
            list.add(user);
        }
        return data(list);
    }

    private MockResponse createReward(JsonObject body) {
        String title = body.has("title") ? body.get("title").getAsString() : "";
        int cost = body.has("cost") ? body.get("cost").getAsInt() : 0;
        if (title.isEmpty() || cost < 1) {
            return error(400, "A reward needs a title and a cost of at least 1");
        }
        if (rewardByTitle(title) != null) {
            return error(400, "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD");
        }
        JsonObject reward = addReward(title, cost, body);
        apiRewards.add(reward.get("id").getAsString());
        return data(reward);
    }

    private JsonObject addReward(String title, int cost, JsonObject body) {
        JsonObject reward = body.deepCopy();
        String id = UUID.randomUUID().toString();
        reward.addProperty("id", id);
        reward.addProperty("broadcaster_id", broadcasterId);
        reward.addProperty("title", title);
        reward.addProperty("cost", cost);
        if (!reward.has("is_enabled")) {
            reward.addProperty("is_enabled", true);
        }
        rewards.put(id, reward);
        out.accept("reward made: " + describe(reward));
        return reward;
    }

    private JsonObject rewardByTitle(String title) {
        return rewards.values().stream().filter(r -> r.get("title").getAsString().equalsIgnoreCase(title))
                .findFirst().orElse(null);
    }

    private static String describe(JsonObject reward) {
        return reward.get("id").getAsString() + " \"" + reward.get("title").getAsString() + "\" cost "
                + reward.get("cost").getAsInt();
    }

    private MockResponse updateReward(String id, JsonObject body) {
        // Any reward may be changed here, including one made from the console, and deleteReward
        // likewise removes any; Twitch gives 403 for a reward made by another client.
        JsonObject reward = rewards.get(id);
        if (reward == null) {
            return error(404, "No reward " + id);
        }
        if (body.has("cost") && body.get("cost").getAsInt() < 1) {
            return error(400, "The cost must be at least 1");
        }
        if (body.has("title")) {
            JsonObject other = rewardByTitle(body.get("title").getAsString());
            if (other != null && other != reward) {
                return error(400, "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD");
            }
            reward.add("title", body.get("title"));
        }
        // Only title and cost are applied; other fields such as is_enabled are accepted but
        // dropped, unlike Twitch, which updates them.
        if (body.has("cost")) {
            reward.add("cost", body.get("cost"));
        }
        out.accept("reward changed: " + describe(reward));
        return data(reward);
    }

    private MockResponse deleteReward(String id) {
        JsonObject reward = rewards.remove(id);
        if (reward == null) {
            return error(404, "No reward " + id);
        }
        apiRewards.remove(id);
        out.accept("reward deleted: " + describe(reward));
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse updateRedemption(HttpUrl url, JsonObject body) {
        String id = url.queryParameter("id");
        String rewardId = url.queryParameter("reward_id");
        if (!rewards.containsKey(rewardId)) {
            return error(404, "No reward " + rewardId);
        }
        // As Twitch does for a reward made by another client, such as one made on the dashboard.
        if (!apiRewards.contains(rewardId)) {
            return error(403, "The reward was not created by this client");
        }
        if (!rewardId.equals(unfulfilled.get(id))) {
            return error(404, "No unfulfilled redemption " + id + " of that reward");
        }
        String status = body.has("status") ? body.get("status").getAsString() : "";
        if (!status.equals("FULFILLED") && !status.equals("CANCELED")) {
            return error(400, "status must be FULFILLED or CANCELED");
        }
        unfulfilled.remove(id);
        out.accept("redemption " + id + (status.equals("FULFILLED") ? " fulfilled" : " cancelled, points refunded"));
        JsonObject redemption = new JsonObject();
        redemption.addProperty("id", id);
        redemption.addProperty("status", status);
        return data(redemption);
    }

    private MockResponse chat(JsonObject body, String owner) {
        String sender = body.get("sender_id").getAsString();
        if (!sender.equals(owner)) {
            return error(403, "sender_id does not own the token");
        }
        if (!broadcasterId.equals(body.get("broadcaster_id").getAsString())) {
            return error(400, "No such channel");
        }
        out.accept("chat " + login(sender) + ": " + body.get("message").getAsString());
        JsonObject sent = new JsonObject();
        sent.addProperty("message_id", UUID.randomUUID().toString());
        sent.addProperty("is_sent", true);
        return data(sent);
    }

    private MockResponse ban(HttpUrl url, JsonObject data) {
        if (!broadcasterId.equals(url.queryParameter("moderator_id"))) {
            return error(403, "moderator_id does not own the token");
        }
        String userId = data.get("user_id").getAsString();
        if (login(userId) == null) {
            return error(400, "No user " + userId);
        }
        if (permanentlyBanned(userId)) {
            return error(400, "The user is already banned");
        }
        String reason = data.has("reason") ? data.get("reason").getAsString() : "";
        Integer duration = data.has("duration") ? data.get("duration").getAsInt() : null;
        if (duration != null && (duration < 1 || duration > MAX_TIMEOUT_SECONDS)) {
            return error(400, "duration must be 1 to " + MAX_TIMEOUT_SECONDS + " seconds");
        }
        JsonObject ban = recordBan(userId, reason, duration);
        return data(ban);
    }

    private JsonObject recordBan(String userId, String reason, Integer duration) {
        JsonObject ban = new JsonObject();
        ban.addProperty("user_id", userId);
        ban.addProperty("user_login", login(userId));
        ban.addProperty("reason", reason);
        ban.addProperty("created_at", Instant.now().toString());
        if (duration == null) {
            ban.add("end_time", JsonNull.INSTANCE);
            out.accept("ban: " + login(userId) + " (" + reason + ")");
        } else {
            ban.addProperty("end_time", Instant.now().plusSeconds(duration).toString());
            out.accept("timeout: " + login(userId) + " for " + duration + " s (" + reason + ")");
        }
        bans.put(userId, ban);
        return ban;
    }

    /** The user's ban or timeout, if it has not run out. */
    private JsonObject activeBan(String userId) {
        JsonObject ban = bans.get(userId);
        if (ban != null && !ban.get("end_time").isJsonNull()
                && Instant.parse(ban.get("end_time").getAsString()).isBefore(Instant.now())) {
            bans.remove(userId);
            return null;
        }
        return ban;
    }

    private boolean permanentlyBanned(String userId) {
        JsonObject ban = activeBan(userId);
        return ban != null && ban.get("end_time").isJsonNull();
    }

    /** Lifts the user's ban or timeout; false when there is none in force. */
    private boolean liftBan(String userId) {
        if (activeBan(userId) == null) {
            return false;
        }
        bans.remove(userId);
        out.accept("unban: " + login(userId));
        return true;
    }

    private MockResponse unban(HttpUrl url) {
        if (!broadcasterId.equals(url.queryParameter("moderator_id"))) {
            return error(403, "moderator_id does not own the token");
        }
        String userId = url.queryParameter("user_id");
        if (!liftBan(userId)) {
            return error(400, "The user is not banned");
        }
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse banned(String userId) {
        JsonArray list = new JsonArray();
        JsonObject ban = activeBan(userId);
        if (ban != null) {
            list.add(ban);
        }
        return data(list);
    }

    private MockResponse subscribe(JsonObject body) {
        // App tokens are accepted and the condition is not matched against the token's user,
        // unlike Twitch, which requires a user token for the WebSocket transport.
        String sessionId = body.getAsJsonObject("transport").get("session_id").getAsString();
        if (!sessions.containsKey(sessionId)) {
            return error(400, "No WebSocket session " + sessionId);
        }
        String type = body.get("type").getAsString();
        String channel = body.getAsJsonObject("condition").get("broadcaster_user_id").getAsString();
        // A subscription that repeats one the session already has is added again, unlike Twitch,
        // which answers 409 for a duplicate.
        subscriptions.get(sessionId).add(type + " " + channel);
        out.accept("subscription: " + type + " for broadcaster " + channel + " on session " + sessionId);
        JsonObject subscription = body.deepCopy();
        subscription.addProperty("id", UUID.randomUUID().toString());
        subscription.addProperty("status", "enabled");
        return json(202, wrap(subscription));
    }

    /** Sends the event to each session subscribed to its type for this channel. */
    private void notify(String type, JsonObject event) {
        // The notification's subscription object holds only its type, unlike Twitch, which also
        // sends the subscription's id, version, condition and transport.
        JsonObject subscription = new JsonObject();
        subscription.addProperty("type", type);
        JsonObject payload = new JsonObject();
        payload.add("subscription", subscription);
        payload.add("event", event);
        String message = message("notification", type, payload);
        sessions.forEach((id, socket) -> {
            if (subscriptions.get(id).contains(type + " " + broadcasterId)) {
                socket.send(message);
            }
        });
    }

    private static String message(String messageType, String subscriptionType, JsonObject payload) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("message_id", UUID.randomUUID().toString());
        metadata.addProperty("message_type", messageType);
        metadata.addProperty("message_timestamp", Instant.now().toString());
        if (subscriptionType != null) {
            metadata.addProperty("subscription_type", subscriptionType);
        }
        JsonObject message = new JsonObject();
        message.add("metadata", metadata);
        message.add("payload", payload);
        return message.toString();
    }

    private JsonObject event(String viewer) {
        JsonObject event = new JsonObject();
        event.addProperty("broadcaster_user_id", broadcasterId);
        event.addProperty("broadcaster_user_login", login(broadcasterId));
        event.addProperty("user_id", userId(viewer));
        event.addProperty("user_login", viewer.toLowerCase());
        return event;
    }

    /** One console line: the dashboard's and the viewers' side. */
    public synchronized void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "reward":
                    if (rest.isEmpty() || rewardByTitle(rest) != null) {
                        out.accept("a reward needs a title that no other reward has");
                        break;
                    }
                    addReward(rest, Integer.parseInt(words[1]), new JsonObject());
                    break;
                case "redeem":
                    String[] parts = rest.split("\\s+", 2);
                    JsonObject reward = rewards.get(parts[0]);
                    if (reward == null) {
                        out.accept("no reward " + parts[0]);
                        break;
                    }
                    String text = parts.length > 1 ? parts[1] : "";
                    JsonObject redemption = event(words[1]);
                    String id = UUID.randomUUID().toString();
                    redemption.addProperty("id", id);
                    redemption.addProperty("user_input", text);
                    redemption.addProperty("status", "unfulfilled");
                    redemption.add("reward", reward.deepCopy());
                    redemption.addProperty("redeemed_at", Instant.now().toString());
                    unfulfilled.put(id, parts[0]);
                    out.accept("redemption " + id + " by " + words[1].toLowerCase() + ": " + text);
                    notify("channel.channel_points_custom_reward_redemption.add", redemption);
                    break;
                case "ban":
                    JsonObject ban = event(words[1]);
                    if (permanentlyBanned(ban.get("user_id").getAsString())) {
                        out.accept(words[1] + " is already banned");
                        break;
                    }
                    recordBan(ban.get("user_id").getAsString(), rest, null);
                    ban.addProperty("reason", rest);
                    ban.addProperty("is_permanent", true);
                    notify("channel.ban", ban);
                    break;
                case "unban":
                    JsonObject unban = event(words[1]);
                    if (!liftBan(unban.get("user_id").getAsString())) {
                        out.accept(words[1] + " is not banned");
                        break;
                    }
                    notify("channel.unban", unban);
                    break;
                default:
                    out.accept("commands: reward <cost> <title...> | redeem <viewer> <reward id> [text...] | "
                            + "ban <viewer> [reason...] | unban <viewer> | stop");
            }
        } catch (RuntimeException e) {
            out.accept("bad command: " + line);
        }
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static JsonObject wrap(JsonElement item) {
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject json = new JsonObject();
        json.add("data", list);
        return json;
    }

    private static MockResponse data(JsonElement items) {
        if (items.isJsonArray()) {
            JsonObject json = new JsonObject();
            json.add("data", items);
            return json(200, json);
        }
        return json(200, wrap(items));
    }

    private static MockResponse error(int code, String message) {
        // The error body has only status and message, unlike Twitch's, which also names the error.
        JsonObject json = new JsonObject();
        json.addProperty("status", code);
        json.addProperty("message", message);
        return json(code, json);
    }

    /** One EventSub WebSocket session: welcomed with its id, and forgotten when closed. */
    private class Session extends WebSocketListener {
        private final String id = UUID.randomUUID().toString();

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (TwitchServer.this) {
                sessions.put(id, socket);
                subscriptions.put(id, new ArrayList<>());
                out.accept("websocket session " + id + " connected");
            }
            JsonObject session = new JsonObject();
            session.addProperty("id", id);
            session.addProperty("status", "connected");
            session.addProperty("connected_at", Instant.now().toString());
            JsonObject payload = new JsonObject();
            payload.add("session", session);
            // The welcome has no keepalive_timeout_seconds, no keepalive messages follow, and a
            // session without subscriptions is never closed, unlike Twitch, which does all three.
            socket.send(message("session_welcome", null, payload));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            close();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            close();
        }

        private void close() {
            synchronized (TwitchServer.this) {
                if (sessions.remove(id) != null) {
                    subscriptions.remove(id);
                    out.accept("websocket session " + id + " closed");
                }
            }
        }
    }

    /** Arguments: port, client id, client secret, broadcaster login and token, [bot login and token]. */
    public static void main(String[] args) throws IOException {
        if (args.length != 5 && args.length != 7) {
            System.out.println("usage: TwitchServer <port> <client id> <client secret> <broadcaster login> "
                    + "<broadcaster token> [<bot login> <bot token>]");
            System.exit(2);
        }
        TwitchServer twitch = new TwitchServer(args[1], args[2], args[3], args[4], System.out::println);
        if (args.length == 7) {
            twitch.addUser(args[5], args[6]);
        }
        twitch.start(Integer.parseInt(args[0]));
        System.out.println("Twitch stand-in on http://localhost:" + args[0] + "; type commands, or \"stop\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                twitch.command(line);
            }
        }
        twitch.stop();
        System.exit(0);
    }
}
