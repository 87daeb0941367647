package com.torsavel;

import static com.torsavel.Harness.assertNoLine;
import static com.torsavel.Harness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsavel.config.TwitchConfig;
import com.torsavel.twitch.TwitchApiClient;

import org.junit.jupiter.api.Test;

/** Job 3: authentication, the broadcaster and reward ids, and the EventSub subscriptions. */
class ConnectTest extends ServerTestBase {
    @Test
    void broadcasterTokenFindsTheRewardByExactTitleAndSubscribesToBans() throws Exception {
        h.config("autoCreateReward", false, "banMinecraftOnTwitchBan", true).twitch();
        // Two rewards differ only by a trailing "!"; the second one made is the exact match, its
        // id is kept, and redeeming it succeeds.
        h.twitch.command("reward 20 Join the Whitelist!");
        h.twitch.command("reward 30 Join the Whitelist");
        h.rewardMade();
        String reward = h.rewardMade();
        h.start();
        await(h.chat, "subscription: channel.channel_points_custom_reward_redemption.add for broadcaster 10001");
        await(h.chat, "subscription: channel.ban for broadcaster 10001");
        await(h.chat, "subscription: channel.unban for broadcaster 10001");
        assertTrue(h.redeem("viewer1", reward, "Steve").contains("Successfully whitelisted Steve"));
    }

    @Test
    void withoutAnExactlyMatchingRewardOrAutoCreateItDoesNotConnect() throws Exception {
        h.config("autoCreateReward", false).twitch();
        // The only reward differs in case, and with autoCreateReward off no websocket line appears
        // within 1 s.
        h.twitch.command("reward 10 join the whitelist");
        h.start();
        assertNoLine(h.chat, "websocket", 1000);
    }

    @Test
    void clientCredentialsGetAnAppTokenThatResolvesTheBroadcaster() throws Exception {
        // An empty broadcaster token leaves only the client id and secret, which still get a token
        // that resolves the broadcaster's id.
        h.config("broadcasterAccessToken", "").twitch();
        TwitchApiClient client = new TwitchApiClient(TwitchConfig.load());
        assertTrue(client.authenticate());
        assertEquals("10001", client.getBroadcasterUserId("streamer"));
        // An app token is not the broadcaster's, so its rewards stay closed to it.
        assertNull(client.getRewardIdByTitle("Join the Whitelist", "10001"));
        client.shutdown();

        // With a wrong secret, authenticate returns false.
        h.config("broadcasterAccessToken", "", "clientSecret", "wrong");
        TwitchApiClient refused = new TwitchApiClient(TwitchConfig.load());
        assertFalse(refused.authenticate());
        refused.shutdown();
    }
}
