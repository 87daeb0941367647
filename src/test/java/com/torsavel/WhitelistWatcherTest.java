/*
 * Checks that hand edits to whitelist.json reach the redemptions table: once viewer1 has redeemed
 * the reward for Steve, emptying the file must bring his row's active to 0, and writing him back
 * must bring it to 1.
 */
package com.torsavel;

import static com.torsavel.Harness.await;
import static com.torsavel.Harness.awaitRows;
import static com.torsavel.Harness.rows;
import static com.torsavel.Harness.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 7: a player taken off or put back on whitelist.json by hand. */
class WhitelistWatcherTest extends ServerTestBase {
    private static final String ACTIVE = "SELECT active FROM redemptions WHERE minecraft_username = 'Steve'";

    @Test
    void removingAPlayerByHandMarksTheRedemptionInactiveAndAddingMarksItActive() throws Exception {
        h.config().twitch();
        h.start();
        String reward = h.rewardMade();
        await(h.chat, "subscription:");
        assertTrue(h.redeem("viewer1", reward, "Steve").contains("Successfully whitelisted Steve"));
        // Lets the watcher take in the mod's own change first.
        Thread.sleep(500);

        // An empty JSON array takes every player off, Steve included.
        write("whitelist.json", "[]");
        awaitRows(ACTIVE, List.of("0"));
        // Confirms that the row that turned inactive belongs to viewer1's redemption.
        assertEquals(List.of("viewer1"), rows("SELECT twitch_username FROM redemptions WHERE active = 0"));
        write("whitelist.json", "[{\"uuid\": \"" + Harness.STEVE + "\", \"name\": \"Steve\"}]");
        awaitRows(ACTIVE, List.of("1"));
    }
}
