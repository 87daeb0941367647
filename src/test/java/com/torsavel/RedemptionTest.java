package com.torsavel;

import static com.torsavel.Harness.await;
import static com.torsavel.Harness.read;
import static com.torsavel.Harness.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 4: what a redemption of the reward does, and what is stored of it. */
class RedemptionTest extends ServerTestBase {
    @Test
    void redemptionsAreWhitelistedOrRefusedAndRefundedAndAllStored() throws Exception {
        h.config().twitch();
        h.start();
        String reward = h.rewardMade();
        await(h.chat, "subscription:");

        // redeem returns every line up to the bot's reply, so the fulfil or refund line just
        // before it can be matched together with the reply.
        String shown = h.redeem("viewer1", reward, "Steve please");
        assertTrue(shown.contains(" fulfilled\nchat bot: @viewer1 Successfully whitelisted Steve! Welcome to the server!"), shown);
        assertTrue(read("whitelist.json").contains(Harness.STEVE));
        // viewer1 already holds Steve, and the config limit of 1 active whitelist refuses a second
        // name.
        shown = h.redeem("viewer1", reward, "Alex");
        assertTrue(shown.contains(" refunded\nchat bot: @viewer1 You already have 1 active whitelist(s). Points have been refunded."), shown);
        // Nobody is not in usercache.json, so the name cannot be resolved.
        shown = h.redeem("viewer2", reward, "Nobody");
        assertTrue(shown.contains(" refunded\nchat bot: @viewer2 Failed to whitelist 'Nobody'. Points have been refunded."), shown);
        // steve matches the whitelisted Steve regardless of case, so it is refused as already
        // whitelisted.
        shown = h.redeem("viewer2", reward, "steve");
        assertTrue(shown.contains(" refunded\nchat bot: @viewer2 The player 'steve' is already whitelisted! Points have been refunded."), shown);

        h.twitch.command("reward 5 Hydrate");
        h.twitch.command("redeem viewer2 " + h.rewardMade() + " Alex");
        // With no text the viewer's login is the name; Alex is still free, as the other reward was ignored.
        assertTrue(h.redeem("alex", reward, "").contains("Successfully whitelisted alex!"));

        // Only the two successful redemptions are active; each refused one is stored as 0|0, and
        // the Hydrate redemption stores no row.
        assertEquals(List.of("Steve|viewer1|1|1", "Alex|viewer1|0|0", "Nobody|viewer2|0|0", "steve|viewer2|0|0", "alex|alex|1|1"),
                rows("SELECT minecraft_username, twitch_username, successful, active FROM redemptions ORDER BY id"));
    }

    @Test
    void aDashboardRewardCannotBeRefundedAndTheViewerIsToldSo() throws Exception {
        h.config("rewardTitle", "Dashboard").twitch();
        h.twitch.command("reward 100 Dashboard");
        String reward = h.rewardMade();
        h.start();
        await(h.chat, "subscription:");
        // This reward cannot be refunded, so no refund line comes before the reply and the viewer
        // is sent to a moderator.
        String shown = h.redeem("viewer1", reward, "Nobody");
        assertTrue(shown.endsWith(": Nobody\nchat bot: @viewer1 Failed to whitelist 'Nobody'. "
                + "The username was not found. Please verify it's correct and contact a moderator!\n"), shown);
        shown = h.redeem("viewer1", reward, "Steve");
        assertTrue(shown.endsWith(": Steve\nchat bot: @viewer1 Successfully whitelisted Steve! Welcome to the server!\n"), shown);
    }
}
