package com.torsavel;

import static com.torsavel.Harness.assertNoLine;
import static com.torsavel.Harness.await;
import static com.torsavel.Harness.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 9 and 15: the mod as the server loads, starts, reloads and stops it. */
class ServerLifecycleTest extends ServerTestBase {
    @Test
    void loadsFromFabricModJsonConnectsOnStartAndShutsDownOnStop() throws Exception {
        h.config().twitch();
        h.start();
        assertEquals(1, h.run("twl"));
        await(h.chat, "subscription: channel.channel_points_custom_reward_redemption.add for broadcaster 10001");
        // Stopping closes the websocket session, and afterwards a lookup reports that the listener
        // is not running.
        h.server.stop();
        assertTrue(await(h.chat, "websocket session").endsWith(" closed"));
        h.console.clear();
        h.run("torsavel lookup Steve");
        assertEquals("§c[Twitch Whitelist] Twitch listener is not running. Use /torsavel reload to start it.", h.console.take());
        h.server = null;
    }

    @Test
    void firstStartWritesDefaultConfigAndHowtoAndDoesNotConnect() throws Exception {
        // No config is written, so the first start writes the placeholder config and HOWTO.txt.
        h.twitch();
        h.start();
        String config = read("config/torsavel/config.json");
        assertTrue(config.contains("\"clientId\": \"YOUR_CLIENT_ID_HERE\""), config);
        assertTrue(new File("config/torsavel/HOWTO.txt").exists());
        h.run("torsavel lookup Steve");
        await(h.console, "No linked account found for 'Steve'");
        assertNoLine(h.chat, "", 500);
    }

    @Test
    void reloadReadsConfigAgainAndReconnects() throws Exception {
        h.twitch();
        h.start();
        // The first start's placeholder config can't connect, and the reload says so.
        h.run("torsavel reload");
        await(h.console, "Reload failed. Check server logs for details.");
        // Writes a valid config so that the second reload connects and subscribes.
        h.config();
        h.run("torsavel reload");
        await(h.console, "Reloading configuration and reconnecting...");
        await(h.console, "Successfully reloaded and reconnected!");
        await(h.chat, "subscription: channel.channel_points_custom_reward_redemption.add");
    }

    @Test
    void shutdownDeletesOnlyTheRewardTheModCreated() throws Exception {
        h.config().twitch();
        h.start();
        String created = h.rewardMade();
        await(h.chat, "subscription:");
        // Stopping deletes the reward the mod created, reported with its id, title and cost.
        h.server.stop();
        assertEquals("reward deleted: " + created + " \"Join the Whitelist\" cost 1000", await(h.chat, "reward deleted"));

        h.twitch.command("reward 50 Join the Whitelist");
        String dashboard = h.rewardMade();
        h.start();
        await(h.chat, "subscription:");
        h.server.stop();
        h.server = null;
        // Waits for the session to close, which the stop produces, before checking that no
        // deletion of the dashboard reward follows.
        await(h.chat, "closed");
        assertNoLine(h.chat, "reward deleted: " + dashboard, 500);
    }
}
