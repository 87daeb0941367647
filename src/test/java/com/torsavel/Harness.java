package com.torsavel;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.class_2168;
import standin.DevServer;
import standin.TwitchServer;

/**
 * Test helper: the dev server in the test working directory, as an operator runs it, and the
 * Twitch stand-in on a local port that the mod is pointed at.
 */
final class Harness implements AutoCloseable {
    /**
     * Steve's uuid, as written to usercache.json and matched in whitelist and ban files.
     */
    static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";
    private static final int PORT;

    static {
        // Port 0 lets the system pick a free port. Closing the socket frees it again for the
        // Twitch server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            PORT = socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set once, on first use of Harness and before any server starts, so the mod sends every
        // request to the local port.
        System.setProperty("torsavel.twitchApiUrl", "http://localhost:" + PORT + "/helix");
        System.setProperty("torsavel.twitchAuthUrl", "http://localhost:" + PORT + "/oauth2/token");
        System.setProperty("torsavel.eventSubUrl", "ws://localhost:" + PORT + "/ws");
    }

    /**
     * Filled from other threads; await and assertNoLine consume what they read.
     */
    final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    final BlockingQueue<String> chat = new LinkedBlockingQueue<>();
    TwitchServer twitch;
    DevServer server;

    /** A server folder that knows Steve and Alex, with no config yet. */
    Harness() throws IOException {
        // Clears what an earlier test left in the shared working directory. The database under
        // config goes too.
        for (String name : new String[] {"config", "whitelist.json", "banned-players.json"}) {
            delete(new File(name));
        }
        write("usercache.json", "[{\"name\": \"Steve\", \"uuid\": \"" + STEVE + "\"},"
                + " {\"name\": \"Alex\", \"uuid\": \"ec561538-f3fd-461d-aff5-086b22154bce\"}]");
    }

    /**
     * Recursive. listFiles gives null for a plain or missing file, and a failed delete is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A valid config that matches the stand-in, with these keys and values changed. */
    Harness config(Object... changes) throws IOException {
        // These values match those twitch() gives the local server, so this config authenticates.
        JsonObject json = new JsonObject();
        json.addProperty("clientId", "client");
        json.addProperty("clientSecret", "secret");
        json.addProperty("broadcasterAccessToken", "streamertoken");
        json.addProperty("botAccessToken", "bottoken");
        json.addProperty("broadcasterUsername", "streamer");
        json.addProperty("rewardTitle", "Join the Whitelist");
        json.addProperty("rewardCost", 1000);
        json.addProperty("maxActiveWhitelistsPerUser", 1);
        json.addProperty("autoCreateReward", true);
        json.addProperty("banTwitchOnMinecraftBan", false);
        json.addProperty("banMinecraftOnTwitchBan", false);
        json.addProperty("syncTempBans", false);
        // Changes are key and value pairs; a later pair replaces an earlier one. Values must be
        // Boolean, Number or String, else the cast throws.
        for (int i = 0; i < changes.length; i += 2) {
            json.add((String) changes[i], changes[i + 1] instanceof Boolean b ? new JsonPrimitive(b)
                    : changes[i + 1] instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive((String) changes[i + 1]));
        }
        Files.createDirectories(Paths.get("config/torsavel"));
        write("config/torsavel/config.json", json.toString());
        return this;
    }

    TwitchServer twitch() throws IOException {
        // Every event the local server reports is queued on chat.
        twitch = new TwitchServer("client", "secret", "streamer", "streamertoken", chat::add);
        twitch.addUser("bot", "bottoken");
        twitch.start(PORT);
        return twitch;
    }

    DevServer start() throws Exception {
        server = new DevServer();
        return server;
    }

    /** Runs a console command at this operator level; its output comes to the console queue. */
    int run(String line, int level) {
        return server.run(line, new class_2168(level, console::add));
    }

    int run(String line) {
        return run(line, DevServer.CONSOLE_LEVEL);
    }

    /** Waits for a line containing the text, passing over the ones before it. */
    static String await(BlockingQueue<String> lines, String text) throws InterruptedException {
        // The 15 s deadline covers the whole wait, not each line. Lines before the match are
        // dropped.
        long end = System.currentTimeMillis() + 15000;
        String line;
        while ((line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (line.contains(text)) {
                return line;
            }
        }
        return fail("No line with: " + text);
    }

    /**
     * Reads and drops every line for the full period, and fails on the first line containing the
     * text.
     */
    static void assertNoLine(BlockingQueue<String> lines, String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String line;
        while ((line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            assertTrue(!line.contains(text), "Unexpected: " + line);
        }
    }

    /** The id of the reward that the stand-in reports made next. */
    String rewardMade() throws InterruptedException {
        // For example, "reward made: abc ..." splits to "reward", "made:", "abc", so index 2 is
        // the id. The line must start with "reward made:".
        return await(chat, "reward made: ").split(" ")[2];
    }

    /** Redeems and returns what the stand-in shows up to the mod's answer in chat, one line each. */
    String redeem(String viewer, String rewardId, String text) throws InterruptedException {
        twitch.command("redeem " + viewer + " " + rewardId + " " + text);
        StringBuilder shown = new StringBuilder();
        String line;
        do {
            // An empty text matches any line, so every line is collected.
            line = await(chat, "");
            shown.append(line).append('\n');
        } while (!line.startsWith("chat bot: @" + viewer));
        return shown.toString();
    }

    static void write(String file, String text) throws IOException {
        Files.writeString(Path.of(file), text);
    }

    static String read(String file) throws IOException {
        return Files.readString(Path.of(file));
    }

    /** Waits until the file's text meets the condition. */
    static void awaitFile(String file, Predicate<String> condition) throws Exception {
        awaitTrue(() -> condition.test(read(file)), () -> "Timed out on " + file + ": " + read(file));
    }

    /** Polls the condition until it holds, failing with the message after 15 s. */
    private static void awaitTrue(Callable<Boolean> condition, Callable<String> message) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, message.call());
            Thread.sleep(50);
        }
    }

    /** Rows of a query on database.db, each as its columns joined by "|". */
    static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // A fresh connection each call, closed before returning.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:config/torsavel/database.db");
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    // An SQL NULL comes back as null and is joined as "null".
                    columns.add(result.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    /** Waits until a query on database.db gives these rows. */
    static void awaitRows(String sql, List<String> expected) throws Exception {
        // Row order matters, so queries that return several rows need ORDER BY.
        awaitTrue(() -> rows(sql).equals(expected), () -> "Expected " + expected + " but was " + rows(sql) + " of " + sql);
    }

    @Override
    public void close() throws IOException {
        // The server stops first so that its shutdown can still reach the Twitch server, for
        // example to delete the reward.
        if (server != null) {
            server.stop();
        }
        if (twitch != null) {
            twitch.stop();
        }
    }
}
