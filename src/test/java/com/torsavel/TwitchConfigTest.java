/*
 * Checks how TwitchConfig.load reads config.json: missing keys get defaults and are saved, a
 * complete file stays byte for byte, and placeholders or an empty title make the config invalid. A
 * broken file is left as it is, and an empty one is replaced with the defaults. The first test
 * goes through a server start; the others call TwitchConfig.load directly on a file written
 * beforehand.
 */
package com.torsavel;

import static com.torsavel.Harness.read;
import static com.torsavel.Harness.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsavel.config.TwitchConfig;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 2 and the config's defaults and validity rules. */
class TwitchConfigTest extends ServerTestBase {
    private static final String FILE = "config/torsavel/config.json";
    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(Paths.get("config/torsavel"));
    }

    @Test
    void missingKeysAreFilledWithDefaultsAndSavedWhileTheServerRuns() throws Exception {
        // A partial file with a zero cost and two booleans, one of them false.
        write(FILE, "{\"clientId\": \"abc\", \"rewardCost\": 0, \"autoCreateReward\": true, \"banMinecraftOnTwitchBan\": false}");
        h.start();
        // A command that returns 1 shows the server has started and loaded the config before the
        // file is read back.
        assertEquals(1, h.run("torsavel"));
        JsonObject saved = JsonParser.parseString(read(FILE)).getAsJsonObject();
        assertEquals("abc", saved.get("clientId").getAsString());
        assertEquals("YOUR_CLIENT_SECRET_HERE", saved.get("clientSecret").getAsString());
        assertEquals("Join the Whitelist", saved.get("rewardTitle").getAsString());
        // 0 counts as missing for numbers; booleans keep any value the file has.
        assertEquals(1000, saved.get("rewardCost").getAsInt());
        assertEquals(1, saved.get("maxActiveWhitelistsPerUser").getAsInt());
        assertTrue(saved.get("autoCreateReward").getAsBoolean());
        assertFalse(saved.get("syncTempBans").getAsBoolean());
        assertEquals(13, saved.size());
    }

    @Test
    void aCompleteConfigIsNotRewrittenAndPlaceholdersAreInvalid() throws Exception {
        // An empty broadcaster token is still valid, and loading a complete file leaves its text
        // unchanged.
        h.config("broadcasterAccessToken", "", "banMinecraftOnTwitchBan", true);
        String text = read(FILE);
        TwitchConfig config = TwitchConfig.load();
        assertEquals(text, read(FILE));
        assertEquals("", config.broadcasterAccessToken);
        assertTrue(config.banMinecraftOnTwitchBan);
        assertTrue(config.isValid());

        // A placeholder username and an empty reward title each make the config invalid.
        h.config("broadcasterUsername", "your_twitch_username");
        assertFalse(TwitchConfig.load().isValid());
        h.config("rewardTitle", "");
        assertFalse(TwitchConfig.load().isValid());
    }

    @Test
    void aBrokenFileIsKeptForFixingAndAnEmptyOneGetsTheDefaults() throws Exception {
        // Broken JSON gives an invalid config and the file keeps its text; an empty file is
        // replaced by the defaults, such as a cost of 1000.
        write(FILE, "{\"clientId\": \"abc\",");
        assertFalse(TwitchConfig.load().isValid());
        assertEquals("{\"clientId\": \"abc\",", read(FILE));

        write(FILE, "");
        assertEquals(1000, TwitchConfig.load().rewardCost);
        assertEquals("YOUR_CLIENT_ID_HERE", JsonParser.parseString(read(FILE)).getAsJsonObject().get("clientId").getAsString());
    }
}
