package com.torsavel;

import static com.torsavel.Harness.await;
import static com.torsavel.Harness.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Job 10: the three forms of updatereward, on Twitch and in config.json. */
class UpdateRewardTest extends ServerTestBase {
    /**
     * Compares the change line from its first quote on, such as "Get Whitelisted" cost 1000, and
     * the title and cost saved in config.json.
     */
    private void update(String line, String shown, String title, int cost) throws Exception {
        h.run(line);
        await(h.console, "Successfully updated reward!");
        String changed = await(h.chat, "reward changed: ");
        assertEquals(shown, changed.substring(changed.indexOf('"')));
        JsonObject config = JsonParser.parseString(read("config/torsavel/config.json")).getAsJsonObject();
        assertEquals(title, config.get("rewardTitle").getAsString());
        assertEquals(cost, config.get("rewardCost").getAsInt());
    }

    @Test
    void eachFormChangesTheRewardAndSavesTheConfig() throws Exception {
        h.config().twitch();
        h.start();
        await(h.chat, "subscription:");
        update("torsavel updatereward Get Whitelisted", "\"Get Whitelisted\" cost 1000", "Get Whitelisted", 1000);
        // The cost-only form keeps the title the form before it set.
        update("twl updatereward cost 500", "\"Get Whitelisted\" cost 500", "Get Whitelisted", 500);
        update("torsavel updatereward cost 250 Join Now", "\"Join Now\" cost 250", "Join Now", 250);
    }
}
