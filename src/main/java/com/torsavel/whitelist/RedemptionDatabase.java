/*
 * Stores redemptions and ban and unban events in a SQLite file under config/torsavel, through one
 * JDBC connection opened by the constructor and closed by close. Rows in redemptions link a
 * Minecraft name to a Twitch login; only successful rows feed the lookups in either direction, and
 * the active flag tracks whether a successful redemption still counts.
 * countActiveWhitelistedRedemptions checks active rows against a caller-supplied whitelist and
 * flips the rest to inactive through markRedemptionsInactive. Every public method catches
 * SQLException, logs it and returns an empty or partial list, null, 0 or nothing, so callers
 * cannot tell a failure from missing data.
 */
package com.torsavel.whitelist;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedemptionDatabase {
    private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
    private static final String DB_DIR = "config/torsavel";
    /**
     * Relative to the working directory, so the file lands under wherever the server process was
     * started.
     */
    private static final String DB_FILE = DB_DIR + "/database.db";
    /**
     * Shared by every method; stays null if getConnection throws.
     */
    private Connection connection;

    public RedemptionDatabase() {
        initializeDatabase();
    }

    /**
     * The directory is created first because SQLite can create the database file but not missing
     * parent folders.
     */
    private void initializeDatabase() {
        try {
            // Create config directory if it doesn't exist
            new File(DB_DIR).mkdirs();

            // Connect to SQLite database
            connection = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
            
            // Enable foreign key support
            Statement stmt = connection.createStatement();
            stmt.execute("PRAGMA foreign_keys = ON");
            
            // Create tables if they don't exist
            createTables();
            
            LOGGER.info("SQLite database initialized: " + DB_FILE);
        } catch (SQLException e) {
            LOGGER.error("Failed to initialize database", e);
        }
    }

    /**
     * IF NOT EXISTS makes each statement a no-op on an existing database, so this runs on every
     * start. Timestamps are stored as INTEGER; the event methods fill them from
     * System.currentTimeMillis().
     */
    private void createTables() throws SQLException {
        Statement stmt = connection.createStatement();
        
        // Redemptions table
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS redemptions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                redemption_id TEXT NOT NULL,
                minecraft_username TEXT NOT NULL,
                twitch_username TEXT NOT NULL,
                chat_message TEXT,
                successful INTEGER NOT NULL,
                active INTEGER NOT NULL DEFAULT 1,
                timestamp INTEGER NOT NULL
            )
        """);

        // Ban events table
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS ban_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                minecraft_username TEXT NOT NULL,
                twitch_username TEXT,
                source TEXT NOT NULL,
                reason TEXT,
                timestamp INTEGER NOT NULL
            )
        """);

        // Unban events table
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS unban_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                minecraft_username TEXT NOT NULL,
                twitch_username TEXT,
                source TEXT NOT NULL,
                timestamp INTEGER NOT NULL
            )
        """);

        // Create indexes for better query performance
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_redemptions_twitch ON redemptions(twitch_username)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_redemptions_minecraft ON redemptions(minecraft_username)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_ban_events_minecraft ON ban_events(minecraft_username)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_unban_events_minecraft ON unban_events(minecraft_username)");

        try {
            // Brings tables created before the active column existed up to date, giving existing
            // rows the default 1. On a table that already has the column SQLite raises a
            // duplicate-column error, which the catch swallows.
            stmt.execute("ALTER TABLE redemptions ADD COLUMN active INTEGER NOT NULL DEFAULT 1");
            LOGGER.info("Added 'active' column to redemptions table");
        } catch (SQLException e) {
            // Column already exists, ignore
        }
    }

    public void saveRedemption(RedemptionEntry entry) {
        // Failed redemptions are stored inactive from the start, so only successful rows ever
        // begin as active.
        int active = entry.successful ? 1 : 0;
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO redemptions (redemption_id, minecraft_username, twitch_username, chat_message, successful, active, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)"
            )) {
            stmt.setString(1, entry.redemptionId);
            stmt.setString(2, entry.minecraftUsername);
            stmt.setString(3, entry.twitchUsername);
            stmt.setString(4, entry.chatMessage);
            stmt.setInt(5, entry.successful ? 1 : 0);
            stmt.setInt(6, active);
            stmt.setLong(7, entry.timestamp);
            stmt.executeUpdate();
            
            // Log successful and failed redemptions to console
            String status = entry.successful ? "SUCCESS" : "FAILED";
            
            LOGGER.info("[REDEMPTION] " + status + " - User: " + entry.twitchUsername + 
                       " | Username: " + entry.minecraftUsername);
        } catch (SQLException e) {
            LOGGER.error("Failed to save redemption to database", e);
        }
    }

    /**
     * source tags where the ban came from; BanSyncManager passes "minecraft".
     */
    public void recordBanEvent(String minecraftUsername, String twitchUsername, String source, String reason) {
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO ban_events (minecraft_username, twitch_username, source, reason, timestamp) VALUES (?, ?, ?, ?, ?)"
            )) {
            stmt.setString(1, minecraftUsername);
            stmt.setString(2, twitchUsername);
            stmt.setString(3, source);
            stmt.setString(4, reason);
            // Time of recording, not of the ban itself.
            stmt.setLong(5, System.currentTimeMillis());
            stmt.executeUpdate();
            
            LOGGER.info("[BAN EVENT] Source: " + source + " - Minecraft: " + minecraftUsername + " | Twitch: " + twitchUsername);
        } catch (SQLException e) {
            LOGGER.error("Failed to record ban event", e);
        }
    }

    /**
     * Same shape as recordBanEvent, minus the reason column.
     */
    public void recordUnbanEvent(String minecraftUsername, String twitchUsername, String source) {
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO unban_events (minecraft_username, twitch_username, source, timestamp) VALUES (?, ?, ?, ?)"
            )) {
            stmt.setString(1, minecraftUsername);
            stmt.setString(2, twitchUsername);
            stmt.setString(3, source);
            stmt.setLong(4, System.currentTimeMillis());
            stmt.executeUpdate();
            
            LOGGER.info("[UNBAN EVENT] Source: " + source + " - Minecraft: " + minecraftUsername + " | Twitch: " + twitchUsername);
        } catch (SQLException e) {
            LOGGER.error("Failed to record unban event", e);
        }
    }

    /**
     * Returns every row newest first. The active column is not read, so entries carry only
     * successful; on an error the rows gathered so far are returned.
     */
    public List<RedemptionEntry> getRedemptions() {
        List<RedemptionEntry> redemptions = new ArrayList<>();
        try (Statement stmt = connection.createStatement()) {
            // The ResultSet is closed along with its statement when the try block ends.
            ResultSet rs = stmt.executeQuery("SELECT * FROM redemptions ORDER BY timestamp DESC");
            while (rs.next()) {
                redemptions.add(new RedemptionEntry(
                    rs.getString("redemption_id"),
                    rs.getString("minecraft_username"),
                    rs.getString("twitch_username"),
                    rs.getString("chat_message"),
                    rs.getInt("successful") == 1,
                    rs.getLong("timestamp")
                ));
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to load redemptions from database", e);
        }
        return redemptions;
    }

    /**
     * successful is fixed to false because the query already filters on it; rows are returned
     * whether active or not.
     */
    public List<RedemptionEntry> getFailedRedemptions() {
        List<RedemptionEntry> redemptions = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT * FROM redemptions WHERE successful = 0 ORDER BY timestamp DESC"
            )) {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                redemptions.add(new RedemptionEntry(
                    rs.getString("redemption_id"),
                    rs.getString("minecraft_username"),
                    rs.getString("twitch_username"),
                    rs.getString("chat_message"),
                    false,
                    rs.getLong("timestamp")
                ));
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to load failed redemptions", e);
        }
        return redemptions;
    }

    /**
     * Case-insensitive match on the Minecraft name; among successful rows, active or not, the
     * newest timestamp wins. Example: rows (Steve to a, t=1) and (steve to b, t=5) both match
     * "STEVE", and b is returned. Returns null when nothing matches or the query fails.
     */
    public String getTwitchUsernameByMinecraftUsername(String minecraftUsername) {
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT twitch_username FROM redemptions WHERE LOWER(minecraft_username) = LOWER(?) AND successful = 1 ORDER BY timestamp DESC LIMIT 1"
            )) {
            stmt.setString(1, minecraftUsername);
            ResultSet rs = stmt.executeQuery();
            
            if (rs.next()) {
                return rs.getString("twitch_username");
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to lookup Twitch username", e);
        }
        return null;
    }

    /**
     * DISTINCT compares names exactly, so "Steve" and "steve" from separate rows both appear,
     * although the match on the Twitch login ignores case. Returns an empty list when none match
     * or on error.
     */
    public List<String> getMinecraftUsernamesByTwitchUsername(String twitchUsername) {
        List<String> minecraftUsernames = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT DISTINCT minecraft_username FROM redemptions WHERE LOWER(twitch_username) = LOWER(?) AND successful = 1 ORDER BY timestamp DESC"
            )) {
            stmt.setString(1, twitchUsername);
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                minecraftUsernames.add(rs.getString("minecraft_username"));
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to lookup Minecraft usernames", e);
        }
        return minecraftUsernames;
    }

    /**
     * Touches only successful rows that are still active, so the logged count is the number of
     * rows that actually changed, and a repeat call logs nothing.
     */
    public void markRedemptionsInactive(String minecraftUsername) {
        try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE redemptions SET active = 0 WHERE LOWER(minecraft_username) = LOWER(?) AND successful = 1 AND active = 1"
            )) {
            stmt.setString(1, minecraftUsername);
            int updated = stmt.executeUpdate();
            if (updated > 0) {
                LOGGER.info("Marked " + updated + " redemption(s) as inactive for " + minecraftUsername);
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to mark redemptions inactive", e);
        }
    }

    /**
     * Reverse of markRedemptionsInactive, limited to successful rows so failed ones never become
     * active.
     */
    public void markRedemptionsActive(String minecraftUsername) {
        try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE redemptions SET active = 1 WHERE LOWER(minecraft_username) = LOWER(?) AND successful = 1 AND active = 0"
            )) {
            stmt.setString(1, minecraftUsername);
            int updated = stmt.executeUpdate();
            if (updated > 0) {
                LOGGER.info("Marked " + updated + " redemption(s) as active for " + minecraftUsername);
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to mark redemptions active", e);
        }
    }

    /**
     * Counts a Twitch user's active successful redemptions whose Minecraft name is in
     * currentlyWhitelisted, ignoring case, and marks the others inactive as a side effect. Rows
     * are counted, not distinct names. Example: active rows steve, Steve and alex with whitelist
     * ["STEVE"] return 2, and alex's rows become inactive.
     */
    public int countActiveWhitelistedRedemptions(String twitchUsername, List<String> currentlyWhitelisted) {
        // Get all active redemptions for this Twitch user
        try (PreparedStatement selectStmt = connection.prepareStatement(
                "SELECT minecraft_username FROM redemptions " +
                "WHERE LOWER(twitch_username) = LOWER(?) AND successful = 1 AND active = 1"
            )) {
            selectStmt.setString(1, twitchUsername);
            ResultSet rs = selectStmt.executeQuery();

            List<String> activeRedemptions = new ArrayList<>();
            while (rs.next()) {
                activeRedemptions.add(rs.getString("minecraft_username"));
            }

            // No active rows means there is nothing to compare or mark.
            if (activeRedemptions.isEmpty()) {
                return 0;
            }

            // Convert currentlyWhitelisted to lowercase set for case-insensitive lookup
            Set<String> whitelistedLower = new HashSet<>();
            // A null whitelist acts as an empty one: every active row is marked inactive and 0 is
            // returned.
            if (currentlyWhitelisted != null) {
                for (String name : currentlyWhitelisted) {
                    whitelistedLower.add(name.toLowerCase());
                }
            }

            // Filter to only count those still in whitelist, and mark inactive if removed
            int validCount = 0;
            for (String minecraftUsername : activeRedemptions) {
                if (!whitelistedLower.contains(minecraftUsername.toLowerCase())) {
                    // No longer whitelisted - mark this username's redemptions inactive
                    LOGGER.info("Marking redemption inactive for " + minecraftUsername + " - no longer whitelisted");
                    // Marks every successful row for that name, not only this Twitch user's. When
                    // the name repeats in the list, later calls find nothing still active and log
                    // nothing.
                    markRedemptionsInactive(minecraftUsername);
                } else {
                    validCount++;
                }
            }

            return validCount;
        } catch (SQLException e) {
            LOGGER.error("Failed to count active whitelisted redemptions", e);
            // Rows already marked inactive before the failure stay inactive.
            return 0;
        }
    }

    /**
     * Closes only an open connection, so repeated calls do nothing. Methods called afterwards get
     * SQLException and take their logged error paths.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                LOGGER.info("Database connection closed");
            }
        } catch (SQLException e) {
            LOGGER.error("Error closing database connection", e);
        }
    }
}
