package com.torsavel;

import static com.torsavel.Harness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsavel.whitelist.RedemptionDatabase;
import com.torsavel.whitelist.RedemptionEntry;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8, 11 to 14: help, lookups and permissions, and how the command lines are parsed. */
class CommandsTest extends ServerTestBase {
    @BeforeEach
    void setUp() throws Exception {
        // viewer2 gets two successful rows (Alex and Notch), and Herobrine's row is unsuccessful,
        // so lookups for Herobrine are expected to find nothing.
        RedemptionDatabase database = new RedemptionDatabase();
        database.saveRedemption(new RedemptionEntry("r1", "Steve", "viewer1", "Steve", true, 1));
        database.saveRedemption(new RedemptionEntry("r2", "Alex", "viewer2", "Alex", true, 2));
        database.saveRedemption(new RedemptionEntry("r3", "Notch", "viewer2", "Notch", true, 3));
        database.saveRedemption(new RedemptionEntry("r4", "Herobrine", "viewer3", "Herobrine", false, 4));
        // Closed before the server starts, so this connection is not left open alongside the
        // server's.
        database.close();
        h.start();
    }

    private String answer(String line) throws InterruptedException {
        assertEquals(1, h.run(line));
        return await(h.console, "[Twitch Whitelist]");
    }

    @Test
    void helpIsPrintedByBothNames() throws Exception {
        // Each name prints the header line and then 18 more; take removes the header, and clear
        // empties the queue so the second name is counted from zero.
        for (String name : new String[] {"torsavel", "/twl"}) {
            assertEquals(1, h.run(name));
            assertEquals("§6§l[Twitch Whitelist] §eAvailable Commands:", h.console.take());
            assertEquals(18, h.console.size());
            h.console.clear();
        }
    }

    @Test
    void lookupFindsTheLinkFromEitherName() throws Exception {
        // The same link is found from the Minecraft name or from the Twitch name, and a quoted
        // argument is read as the plain name.
        assertEquals("§a[Twitch Whitelist] Minecraft username '§bSteve§r' is linked to Twitch user '§dviewer1§r'", answer("torsavel lookup Steve"));
        assertEquals("§a[Twitch Whitelist] Twitch user '§dviewer1§r' is linked to Minecraft username '§bSteve§r'", answer("twl lookup \"viewer1\""));
        assertEquals("§c[Twitch Whitelist] No linked account found for 'Herobrine'", answer("torsavel lookup Herobrine"));
    }

    @Test
    void lookupTwitchFindsTheViewer() throws Exception {
        // The Minecraft name matches without regard to case, and the reply echoes the spelling
        // typed; a Twitch login given as a Minecraft name finds nothing.
        assertEquals("§a[Twitch Whitelist] Minecraft username '§bsteve§r' is linked to Twitch user '§dviewer1§r'", answer("twl lt steve"));
        assertEquals("§c[Twitch Whitelist] No Twitch account found for Minecraft username 'viewer1'", answer("torsavel lookuptwitch viewer1"));
        // The lookups leave no statement open, so the database stays free for another writer.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:config/torsavel/database.db")) {
            // All four rows are updated, so the write is not blocked by anything the lookups left
            // behind.
            assertEquals(4, connection.createStatement().executeUpdate("UPDATE redemptions SET chat_message = ''"));
        }
    }

    @Test
    void lookupMinecraftListsOneOrSeveralNames() throws Exception {
        assertEquals("§a[Twitch Whitelist] Twitch user '§dviewer1§r' is linked to Minecraft username '§bSteve§r'", answer("torsavel lookupminecraft viewer1"));
        // VIEWER2 matches viewer2 and is echoed as typed; the two names are checked with contains
        // because their order in the reply is not asserted.
        String several = answer("twl lm VIEWER2");
        assertTrue(several.startsWith("§a[Twitch Whitelist] Twitch user '§dVIEWER2§r' is linked to 2 Minecraft accounts: "), several);
        assertTrue(several.contains("§bAlex§r") && several.contains("§bNotch§r"), several);
        assertEquals("§c[Twitch Whitelist] No Minecraft accounts found for Twitch user 'viewer3'", answer("twl lm viewer3"));
    }

    @Test
    void permissionsFallBackToOperatorLevels() throws Exception {
        // Level 0 still gets the help (result 1), but the subcommands are absent from its tree, so
        // each gives the parser's Unknown command error and result 0.
        assertEquals(1, h.run("torsavel", 0));
        h.console.clear();
        for (String line : new String[] {"torsavel lookup Steve", "twl lt Steve", "twl lm viewer1", "torsavel reload"}) {
            assertEquals(0, h.run(line, 0));
            assertTrue(h.console.take().startsWith("Unknown command at position "));
        }
        // Level 2 reaches the lookups but not reload or updatereward; level 3 reaches reload,
        // which fails because the first start left only the placeholder config.
        assertEquals(1, h.run("twl lt Steve", 2));
        assertEquals(0, h.run("torsavel reload", 2));
        assertEquals(0, h.run("torsavel updatereward cost 5", 2));
        h.console.clear();
        assertEquals(1, h.run("torsavel reload", 3));
        await(h.console, "Reload failed. Check server logs for details.");
    }

    @Test
    void argumentsAreParsedAsTheCommandTreeSays() throws Exception {
        // A literal wins over the greedy title; a word that is not the literal starts the title.
        String[][] parsed = {
            {"torsavel updatereward cost 5 Big Title", "title to 'Big Title' and cost to 5..."},
            {"torsavel updatereward Cost me now", "title to 'Cost me now'..."},
            {"torsavel updatereward cost 7", "cost to 7..."},
        };
        // Each form echoes what it will change: title and cost, title only when the word after
        // updatereward is not exactly cost, or cost only.
        for (String[] line : parsed) {
            assertEquals("§e[Twitch Whitelist] Updating reward " + line[1], answer(line[0]));
            // The listener is not connected, so the update itself fails.
            await(h.console, "Failed to update reward.");
        }
        // Each error gives the position and the input up to it; cost must be at least 1, a quoted
        // string must be followed by whitespace, and lookup takes a single word.
        String[][] refused = {
            {"torsavel updatereward cost 0", "Integer must not be less than 1, found 0 at position 27: torsavel updatereward cost <--[HERE]"},
            {"torsavel updatereward cost x", "Invalid integer 'x' at position 27: torsavel updatereward cost <--[HERE]"},
            {"torsavel updatereward cost", "Unknown or incomplete command at position 26: torsavel updatereward cost<--[HERE]"},
            {"torsavel lookup \"Steve\"x", "Expected whitespace to end one argument, but found trailing data at position 23: torsavel lookup \"Steve\"<--[HERE]"},
            {"torsavel lookup Steve Alex", "Unknown command at position 22: torsavel lookup Steve <--[HERE]"},
            {"torsavel lookup \"Steve", "Unclosed quoted string at position 16: torsavel lookup <--[HERE]"},
            {"torsavel nosuch", "Unknown command at position 9: torsavel <--[HERE]"},
        };
        // Drops lines left by the loop above so that take returns the error of each refused line.
        h.console.clear();
        for (String[] line : refused) {
            assertEquals(0, h.run(line[0]));
            assertEquals(line[1], h.console.take());
        }
    }
}
