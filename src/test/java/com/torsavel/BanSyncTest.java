package com.torsavel;

import static com.torsavel.Harness.assertNoLine;
import static com.torsavel.Harness.await;
import static com.torsavel.Harness.awaitFile;
import static com.torsavel.Harness.awaitRows;
import static com.torsavel.Harness.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: bans and unbans mirrored between Twitch and the server for linked players. */
class BanSyncTest extends ServerTestBase {
    /** Starts with both ban syncs on and viewer1 linked to Steve. */
    private void startLinked(Object... changes) throws Exception {
        // The four fixed entries go first and the caller's pairs after them; Harness.config
        // applies pairs in order, so a caller pair such as syncTempBans, true is added, and a pair
        // for one of the fixed keys would replace it.
        Object[] config = new Object[changes.length + 4];
        System.arraycopy(new Object[] {"banMinecraftOnTwitchBan", true, "banTwitchOnMinecraftBan", true}, 0, config, 0, 4);
        System.arraycopy(changes, 0, config, 4, changes.length);
        h.config(config).twitch();
        h.start();
        String reward = h.rewardMade();
        // The Twitch bans sent later by the tests need the mod subscribed, so this waits for the
        // channel.unban subscription before linking.
        await(h.chat, "subscription: channel.unban");
        assertTrue(h.redeem("viewer1", reward, "Steve").contains("Successfully whitelisted Steve"));
    }

    /**
     * Overwrites the whole ban list with a single entry for Steve, so each call replaces any
     * earlier ban rather than adding one; expires is either "forever" or a date from inDays.
     */
    private static void banSteve(String expires, String reason) throws Exception {
        write("banned-players.json", "[{\"uuid\": \"" + Harness.STEVE + "\", \"name\": \"Steve\", \"created\": "
                + "\"2026-01-01 00:00:00 +0000\", \"source\": \"Server\", \"expires\": \"" + expires + "\", \"reason\": \"" + reason + "\"}]");
    }

    /**
     * Writes now plus the given days in the ban list's date form; for example 1 day adds
     * 86,400,000 ms, and Z prints the local offset such as +0000.
     */
    private static String inDays(double days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(System.currentTimeMillis() + (long) (days * 86400000)));
    }

    @Test
    void twitchBanAndUnbanReachTheLinkedPlayerAndAreNotEchoed() throws Exception {
        startLinked();
        h.twitch.command("ban viewer1 spam");
        // A Twitch ban reaches Steve with the reason prefixed by "Banned on Twitch: ".
        awaitFile("banned-players.json", text -> text.contains("\"reason\": \"Banned on Twitch: spam\""));
        h.twitch.command("unban viewer1");
        awaitFile("banned-players.json", text -> !text.contains("Steve"));
        awaitRows("SELECT minecraft_username, twitch_username, source, reason FROM ban_events",
                List.of("Steve|viewer1|twitch|Banned on Twitch: spam"));
        awaitRows("SELECT minecraft_username, twitch_username, source FROM unban_events", List.of("Steve|viewer1|twitch"));
        // The server ban made from the Twitch ban must not be sent back to Twitch, so no line with
        // the Minecraft reason may appear within 1 s.
        assertNoLine(h.chat, "Banned on Minecraft server", 1000);
    }

    @Test
    void minecraftBansReachTheLinkedViewerAndTempBansBecomeTimeouts() throws Exception {
        startLinked("syncTempBans", true);
        banSteve("forever", "griefing");
        await(h.chat, "ban: viewer1 (Banned on Minecraft server: griefing)");
        write("banned-players.json", "[]");
        await(h.chat, "unban: viewer1");
        banSteve(inDays(1), "cool off");
        // A one-day ban becomes a timeout of about 86,400 s; the pattern accepts 86300 to 86499
        // because some seconds pass between inDays and the mod reading the file.
        assertTrue(await(h.chat, "timeout: viewer1 for ").matches("timeout: viewer1 for 86[34]\\d\\d s \\(Banned on Minecraft server: cool off\\)"));
        write("banned-players.json", "[]");
        await(h.chat, "unban: viewer1");
        // Two bans (the permanent one and the one-day one) and their two unbans are each stored
        // with source minecraft.
        awaitRows("SELECT count(*) FROM ban_events WHERE source = 'minecraft'", List.of("2"));
        awaitRows("SELECT count(*) FROM unban_events WHERE source = 'minecraft'", List.of("2"));
        // Past Twitch's 14 days a timeout is not possible, so the ban is permanent.
        banSteve(inDays(15), "long");
        await(h.chat, "ban: viewer1 (Banned on Minecraft server: long)");
    }

    @Test
    void tempBansAreLeftAloneWithoutSyncTempBans() throws Exception {
        startLinked();
        banSteve(inDays(1), "cool off");
        // Without syncTempBans, a one-day ban sends nothing about viewer1 within 1.5 s.
        assertNoLine(h.chat, "viewer1", 1500);
        write("banned-players.json", "[]");
        // Kept apart, so that the watcher sees the unban before the next ban.
        Thread.sleep(500);
        banSteve("forever", "griefing");
        await(h.chat, "ban: viewer1 (Banned on Minecraft server: griefing)");
    }
}
