/*
 * Loads the integration's settings from a JSON file under config/torsavel, fills in any setting
 * the file lacks, and writes the result back beside a plain-text setup guide. load is the entry
 * point. With no file it saves and returns the placeholder values from createDefault. Otherwise
 * Gson reads the file first as a JsonObject and then as a TwitchConfig, and ensureDefaults patches
 * gaps against a fresh default instance, saving only when something was added. save recreates the
 * directory, rewrites config.json and writes HOWTO.txt if it is absent. isValid lets callers tell
 * whether the placeholder credentials have been replaced.
 */
package com.torsavel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitchConfig {
    /**
     * The logger is looked up by the fixed name "torsavel" rather than by this class, so its
     * output is grouped under that name wherever it is used.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
    /**
     * One Gson instance serves both reading and writing. Pretty printing keeps config.json
     * indented for the hand editing the guide asks for. Gson skips static fields, so only the
     * public instance fields below become keys in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Both paths are relative, so they resolve against the process working directory, not against
     * any install location.
     */
    private static final String CONFIG_DIR = "config/torsavel";
    private static final String CONFIG_FILE = CONFIG_DIR + "/config.json";

    /**
     * The String settings are left null by Gson when their key is absent, and ensureDefaults
     * relies on that null to spot a missing key.
     */
    public String clientId;
    public String clientSecret;
    /**
     * The class has only the implicit no-argument constructor, so Gson runs these initializers
     * before reading. An absent numeric key therefore keeps 8080, 1000 or 1, and only an explicit
     * 0 in the file reaches the zero checks in ensureDefaults.
     */
    public int eventSubPort = 8080;
    public String broadcasterAccessToken;
    public String botAccessToken;
    public String broadcasterUsername;
    public String rewardTitle;
    public int rewardCost = 1000;
    public int maxActiveWhitelistsPerUser = 1;
    /**
     * An absent boolean key keeps its initializer value of false, which cannot be told apart from
     * an explicit false. That is why ensureDefaults checks the raw key set for these fields.
     */
    public boolean autoCreateReward = false;
    public boolean banTwitchOnMinecraftBan = false;
    public boolean banMinecraftOnTwitchBan = false;
    public boolean syncTempBans = false; // defaults to false

    /**
     * Returns an instance on each path and never throws for a missing, empty or malformed file.
     * The first run and the patched case write to disk; the error path does not.
     */
    public static TwitchConfig load() {
        File configFile = new File(CONFIG_FILE);
        
        // First run: saving here also creates the directory and the guide. The returned config
        // holds placeholders, so isValid is false until the user edits the file and loads it
        // again.
        if (!configFile.exists()) {
            LOGGER.warn("Config file not found. Creating default config...");
            TwitchConfig config = createDefault();
            config.save();
            return config;
        }

        try (FileReader reader = new FileReader(configFile)) {
            // Reading into a tree first keeps the file's own key set, which ensureDefaults needs
            // to tell an absent boolean from one set to false.
            JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
            // An empty file, as an interrupted save leaves it, parses to null; it is read as a
            // file with no keys, so every default is filled in and saved.
            if (jsonObject == null) {
                jsonObject = new JsonObject();
            }
            // The second pass maps the tree onto the fields. Keys the class does not declare are
            // ignored, absent numeric and boolean keys keep their initializers, and absent Strings
            // stay null.
            TwitchConfig config = GSON.fromJson(jsonObject, TwitchConfig.class);
            
            // A true result means at least one setting was filled in. save then rewrites the whole
            // file from the fields, so any keys the class does not declare are not kept.
            boolean hasChanges = config.ensureDefaults(jsonObject);
            
            if (hasChanges) {
                LOGGER.info("Added missing config settings with default values");
                config.save();
            }
            
            return config;
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load config file", e);
            return createDefault();
        }
    }

    /**
     * Uses three kinds of test: null for Strings, 0 for ints, and key absence for booleans.
     * Example: the file {"clientId":"abc","rewardCost":0} keeps clientId and fills the other five
     * Strings. rewardCost 0 becomes 1000, and eventSubPort already holds 8080 from its initializer
     * so it is not flagged. All four boolean keys are absent and are flagged, so the method
     * returns true.
     */
    private boolean ensureDefaults(JsonObject jsonObject) {
        boolean changed = false;
        // Values are copied from a createDefault instance, so the placeholders written here are
        // the ones isValid compares against.
        TwitchConfig defaults = createDefault();
        
        // Only null counts as missing, so an empty string in the file is kept. An empty
        // rewardTitle survives here and is then rejected by isValid.
        if (clientId == null) { clientId = defaults.clientId; changed = true; LOGGER.warn("Missing 'clientId' - added default value"); }
        if (clientSecret == null) { clientSecret = defaults.clientSecret; changed = true; LOGGER.warn("Missing 'clientSecret' - added default value"); }
        if (broadcasterAccessToken == null) { broadcasterAccessToken = defaults.broadcasterAccessToken; changed = true; LOGGER.warn("Missing 'broadcasterAccessToken' - added default value"); }
        if (botAccessToken == null) { botAccessToken = defaults.botAccessToken; changed = true; LOGGER.warn("Missing 'botAccessToken' - added default value"); }
        if (broadcasterUsername == null) { broadcasterUsername = defaults.broadcasterUsername; changed = true; LOGGER.warn("Missing 'broadcasterUsername' - added default value"); }
        if (rewardTitle == null) { rewardTitle = defaults.rewardTitle; changed = true; LOGGER.warn("Missing 'rewardTitle' - added default value"); }
        
        // Zero is the sentinel for the int settings. Negative values are not caught and pass
        // through unchanged.
        if (eventSubPort == 0) { eventSubPort = defaults.eventSubPort; changed = true; LOGGER.warn("Missing 'eventSubPort' - added default value: " + eventSubPort); }
        if (rewardCost == 0) { rewardCost = defaults.rewardCost; changed = true; LOGGER.warn("Missing 'rewardCost' - added default value: " + rewardCost); }
        if (maxActiveWhitelistsPerUser == 0) { maxActiveWhitelistsPerUser = defaults.maxActiveWhitelistsPerUser; changed = true; LOGGER.warn("Missing 'maxActiveWhitelistsPerUser' - added default value: " + maxActiveWhitelistsPerUser); }
        // false is a legitimate value, so presence of the key is the test. The assignment sets the
        // value already held; the effect that matters is changed = true, which makes load save the
        // key into the file.
        if (!jsonObject.has("autoCreateReward")) { autoCreateReward = defaults.autoCreateReward; changed = true; LOGGER.warn("Missing 'autoCreateReward' - added default value: " + autoCreateReward); }
        if (!jsonObject.has("banTwitchOnMinecraftBan")) { banTwitchOnMinecraftBan = defaults.banTwitchOnMinecraftBan; changed = true; LOGGER.warn("Missing 'banTwitchOnMinecraftBan' - added default value: " + banTwitchOnMinecraftBan); }
        if (!jsonObject.has("banMinecraftOnTwitchBan")) { banMinecraftOnTwitchBan = defaults.banMinecraftOnTwitchBan; changed = true; LOGGER.warn("Missing 'banMinecraftOnTwitchBan' - added default value: " + banMinecraftOnTwitchBan); }
        if (!jsonObject.has("syncTempBans")) { syncTempBans = defaults.syncTempBans; changed = true; LOGGER.warn("Missing 'syncTempBans' - added default value: " + syncTempBans); }
        
        return changed;
    }

    /**
     * Errors are logged rather than thrown, so a caller cannot tell from this method whether the
     * write succeeded. An IOException on the config write also skips the guide.
     */
    public void save() {
        try {
            // FileWriter does not create parent directories, so the folder must exist first. This
            // is harmless when it already exists.
            Files.createDirectories(Paths.get(CONFIG_DIR));
            
            // Opening the FileWriter truncates any existing config.json before the new content is
            // written.
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                // Without serializeNulls, Gson omits null fields, so a String left null is written
                // as absent and is filled back in by the next load.
                GSON.toJson(this, writer);
                LOGGER.info("Config saved to " + CONFIG_FILE);
            }
            
            createHowToFile();
        } catch (IOException e) {
            LOGGER.error("Failed to save config file", e);
        }
    }

    /**
     * Writes the guide only once. An existing HOWTO.txt is never overwritten, so edits to this
     * text reach only folders that do not yet have the file. It runs after save has created the
     * directory.
     */
    private static void createHowToFile() {
        File howtoFile = new File(CONFIG_DIR + "/HOWTO.txt");
        if (howtoFile.exists()) return;
        
        // Step 4 below names each field of this class, so adding or renaming a field leaves this
        // text out of step with config.json unless it is updated here too.
        try (FileWriter writer = new FileWriter(howtoFile)) {
            writer.write("=".repeat(70) + "\n");
            writer.write("  TWITCH WHITELIST MOD - CONFIGURATION GUIDE\n");
            writer.write("=".repeat(70) + "\n\n");
            writer.write("This mod automatically whitelists Minecraft players when they redeem a\n");
            writer.write("Twitch channel point reward.\n\n");
            
            writer.write("QUICK SETUP:\n");
            writer.write("-".repeat(70) + "\n\n");
            
            writer.write("1. CREATE TWITCH APPLICATION\n");
            writer.write("   - Visit: https://dev.twitch.tv/console/apps\n");
            writer.write("   - Click 'Register Your Application'\n");
            writer.write("   - Name: Any name (e.g., 'Minecraft Whitelist Bot')\n");
            writer.write("   - OAuth Redirect: http://localhost\n");
            writer.write("   - Category: Application Integration\n");
            writer.write("   - Client Type: CONFIDENTIAL (important!)\n");
            writer.write("   - Click 'Create', then 'Manage' to get credentials\n");
            writer.write("   - Copy the CLIENT ID\n");
            writer.write("   - Click 'New Secret' and copy the CLIENT SECRET\n\n");
            
            writer.write("2. CREATE CHANNEL POINT REWARD\n");
            writer.write("   - Go to Twitch Creator Dashboard\n");
            writer.write("   - Navigate: Viewer Rewards > Channel Points > Manage Rewards\n");
            writer.write("   - Click 'Add New Custom Reward'\n");
            writer.write("   - Title: 'Join the Whitelist' (or your preferred name)\n");
            writer.write("   - Cost: Set your desired points (e.g., 50,000)\n");
            writer.write("   - Description: 'Enter your Minecraft username to join the whitelist!'\n");
            writer.write("   - IMPORTANT: Enable 'Require Viewer to Enter Text'\n");
            writer.write("   - User Input Prompt: 'Enter your Minecraft username'\n\n");
            
            writer.write("3. GENERATE TWO ACCESS TOKENS (REQUIRED!)\n");
            writer.write("   You need TWO tokens: one for broadcaster, one for bot.\n\n");
            
            // The two broadcaster options differ only in the extra moderation scopes on the
            // second, and the note in step 4 ties the ban sync settings to those scopes.
            writer.write("   A) Broadcaster Token - Choose based on features needed:\n\n");
            writer.write("      OPTION 1 - Basic Whitelist Only (No Ban Sync):\n");
            writer.write("      Build this URL (replace YOUR_CLIENT_ID_HERE):\n");
            writer.write("        https://id.twitch.tv/oauth2/authorize?\n");
            writer.write("          client_id=YOUR_CLIENT_ID_HERE\n");
            writer.write("          &redirect_uri=http://localhost\n");
            writer.write("          &response_type=token\n");
            writer.write("          &scope=channel:read:redemptions+channel:manage:redemptions\n\n");
            writer.write("      OPTION 2 - With Ban Sync Features:\n");
            writer.write("      Build this URL (replace YOUR_CLIENT_ID_HERE):\n");
            writer.write("        https://id.twitch.tv/oauth2/authorize?\n");
            writer.write("          client_id=YOUR_CLIENT_ID_HERE\n");
            writer.write("          &redirect_uri=http://localhost\n");
            writer.write("          &response_type=token\n");
            writer.write("          &scope=channel:read:redemptions+channel:manage:redemptions\n");
            writer.write("            +channel:moderate+moderator:manage:banned_users\n\n");
            writer.write("      Then:\n");
            writer.write("      - Visit the URL while logged in as your broadcaster account\n");
            writer.write("      - Authorize the application\n");
            writer.write("      - Copy the token from the redirect URL (after #access_token=)\n");
            writer.write("      - This is your 'broadcasterAccessToken'\n\n");
            
            writer.write("   B) Bot Token:\n");
            writer.write("      - Build this URL (replace YOUR_CLIENT_ID_HERE):\n");
            writer.write("        https://id.twitch.tv/oauth2/authorize?\n");
            writer.write("          client_id=YOUR_CLIENT_ID_HERE\n");
            writer.write("          &redirect_uri=http://localhost\n");
            writer.write("          &response_type=token\n");
            writer.write("          &scope=user:write:chat\n");
            writer.write("      - Visit the URL while logged in as your bot account\n");
            writer.write("      - Authorize the application\n");
            writer.write("      - Copy the token from the redirect URL (after #access_token=)\n");
            writer.write("      - This is your 'botAccessToken'\n");
            writer.write("      - IMPORTANT: Make bot a moderator in your channel!\n\n");
            
            writer.write("4. EDIT config.json IN THIS FOLDER\n");
            writer.write("   Replace these values:\n");
            writer.write("   - clientId: Your Twitch Application Client ID\n");
            writer.write("   - clientSecret: Your Twitch Application Client Secret\n");
            writer.write("   - broadcasterAccessToken: Broadcaster token from step 3 (REQUIRED!)\n");
            writer.write("   - botAccessToken: Bot token from step 3 (REQUIRED!)\n");
            writer.write("   - broadcasterUsername: Your Twitch username (broadcaster channel)\n");
            writer.write("   - rewardTitle: Exact title of your Channel Point Reward\n");
            writer.write("   - rewardCost: Point cost (only used if autoCreateReward is true)\n");
            writer.write("   - eventSubPort: 8080 (change if this port is in use)\n");
            writer.write("   - autoCreateReward: Set to true to auto-create reward on startup\n");
            writer.write("   - banTwitchOnMinecraftBan: Ban Twitch user when MC player banned\n");
            writer.write("   - banMinecraftOnTwitchBan: Ban MC player when Twitch user banned\n");
            // The default value stated here matches the one createDefault uses for syncTempBans.
            writer.write("   - syncTempBans: Timeout Twitch when MC gets temp banned (default: false)\n");
            // The default of 1 matches both the field initializer and createDefault, which
            // ensureDefaults relies on when it replaces a 0.
            writer.write("   - maxActiveWhitelistsPerUser: Max active whitelists per Twitch user (default: 1)\n");
            writer.write("   NOTE: Ban sync requires channel:moderate AND moderator:manage:banned_users!\n");
            writer.write("   NOTE: Temp ban sync requires syncTempBans AND banTwitchOnMinecraftBan enabled!\n\n");
            
            writer.write("5. RESTART THE SERVER\n");
            writer.write("   The mod will automatically:\n");
            writer.write("   - Look up your Twitch user ID from your username\n");
            writer.write("   - Find your Channel Point Reward by title\n");
            writer.write("   - Connect to Twitch EventSub\n");
            writer.write("   - Start listening for redemptions\n\n");
            
            writer.write("IMPORTANT NOTES:\n");
            writer.write("-".repeat(70) + "\n");
            writer.write("- The rewardTitle must EXACTLY match (case-sensitive!)\n");
            writer.write("- Keep your Client Secret and access tokens secure - never share publicly\n");
            writer.write("- Players must enter valid Minecraft usernames\n");
            writer.write("- Invalid usernames will be refunded automatically\n");
            writer.write("- All redemptions are logged to database.db (SQLite)\n");
            writer.write("- Users can have a limited number of active whitelists (default: 1)\n");
            writer.write("- Ban sync works bidirectionally between Twitch and Minecraft\n\n");
            
            writer.write("1. Check server logs for:\n");
            writer.write("   [torsavel] Successfully authenticated with Twitch\n");
            writer.write("   [torsavel] Resolved broadcaster ID ... for username: ...\n");
            writer.write("   [torsavel] EventSub WebSocket connected\n\n");
            writer.write("2. Redeem the reward on your Twitch channel with a valid username\n");
            writer.write("3. Check server console for confirmation messages\n");
            writer.write("4. Verify the player appears in whitelist.json\n\n");
            
            writer.write("COMMANDS:\n");
            writer.write("-".repeat(70) + "\n");
            writer.write("/torsavel (or /twl)\n");
            writer.write("  - Shows help with all available commands\n");
            writer.write("  - Permission: None (available to all players)\n\n");
            writer.write("/torsavel reload\n");
            writer.write("  - Reloads config and reconnects to Twitch\n");
            writer.write("  - Use after editing config.json or updating tokens\n");
            writer.write("  - Permission: torsavel.reload (or OP level 3)\n\n");
            writer.write("/torsavel updatereward <title>\n");
            writer.write("  - Update reward title only\n");
            writer.write("  - Example: /torsavel updatereward Get Whitelisted\n\n");
            writer.write("/torsavel updatereward cost <cost>\n");
            writer.write("  - Update reward cost only\n");
            writer.write("  - Example: /torsavel updatereward cost 50000\n\n");
            writer.write("/torsavel updatereward cost <cost> <title>\n");
            writer.write("  - Update both cost and title\n");
            writer.write("  - Example: /torsavel updatereward cost 25000 Join Server\n");
            writer.write("  - Permission: torsavel.updatereward (or OP level 3)\n");
            writer.write("  - Changes are saved to config.json automatically\n\n");
            writer.write("/torsavel lookup <username> (or /twl lookup)\n");
            writer.write("  - Look up linked accounts (auto-detects MC or Twitch)\n");
            writer.write("  - Permission: torsavel.lookup (or OP level 2)\n\n");
            writer.write("/torsavel lookuptwitch <mc_user> (or /twl lt)\n");
            writer.write("  - Find Twitch username from Minecraft username\n");
            writer.write("  - Permission: torsavel.lookup (or OP level 2)\n\n");
            writer.write("/torsavel lookupminecraft <twitch_user> (or /twl lm)\n");
            writer.write("  - Find Minecraft usernames from Twitch username\n");
            writer.write("  - Permission: torsavel.lookup (or OP level 2)\n\n");
            
            writer.write("PERMISSIONS (LuckPerms/PlayerRoles):\n");
            writer.write("-".repeat(70) + "\n");
            writer.write("Grant permissions with LuckPerms:\n");
            writer.write("  /lp user <player> permission set torsavel.reload true\n");
            writer.write("  /lp user <player> permission set torsavel.updatereward true\n");
            writer.write("  /lp user <player> permission set torsavel.lookup true\n");
            writer.write("  /lp group admin permission set torsavel.* true\n\n");
            writer.write("Without permission plugin: Commands require OP level 2-3 (/op <player>)\n\n");
            
            writer.write("TROUBLESHOOTING:\n");
            writer.write("-".repeat(70) + "\n");
            writer.write("- 'Failed to authenticate': Check Client ID/Secret are correct\n");
            writer.write("- 'Reward not found': Verify rewardTitle matches exactly\n");
            writer.write("- 'Player profile not found': Username doesn't exist/invalid\n");
            writer.write("- 'WebSocket disconnected': Check internet connection\n");
            writer.write("- 'You already have X active whitelists': User hit their limit\n");
            writer.write("- 'Missing scope' errors: Regenerate broadcaster token with all scopes\n\n");
            
            writer.write("DATABASE:\n");
            writer.write("-".repeat(70) + "\n");
            writer.write("View redemption history:\n");
            // The folder here is written out literally, so a change to CONFIG_DIR would not be
            // reflected in this instruction.
            writer.write("  sqlite3 config/torsavel/database.db\n");
            writer.write("  SELECT * FROM redemptions ORDER BY timestamp DESC LIMIT 20;\n\n");
            writer.write("Tables: redemptions, ban_events, unban_events\n\n");
            
            writer.write("=".repeat(70) + "\n");
        } catch (IOException e) {
            LOGGER.error("Failed to create HOWTO file", e);
        }
    }

    /**
     * Sets every field explicitly, even where the initializer already gives the same value. The
     * placeholder strings must stay identical to the literals in isValid, or unedited configs
     * would start passing validation.
     */
    private static TwitchConfig createDefault() {
        TwitchConfig config = new TwitchConfig();
        config.clientId = "YOUR_CLIENT_ID_HERE";
        config.clientSecret = "YOUR_CLIENT_SECRET_HERE";
        config.eventSubPort = 8080;
        config.broadcasterAccessToken = "YOUR_BROADCASTER_TOKEN_HERE";
        config.botAccessToken = "YOUR_BOT_TOKEN_HERE";
        config.broadcasterUsername = "your_twitch_username";
        config.rewardTitle = "Join the Whitelist";
        config.rewardCost = 1000;
        config.maxActiveWhitelistsPerUser = 1;
        config.autoCreateReward = false;
        config.banTwitchOnMinecraftBan = false;
        config.banMinecraftOnTwitchBan = false;
        config.syncTempBans = false;
        return config;
    }

    /**
     * Checks only clientId, clientSecret, broadcasterUsername and rewardTitle against null, their
     * placeholders or, for the title, emptiness. The access tokens and numeric settings are not
     * examined here. For example, a file with real credentials but rewardTitle "" returns false.
     */
    public boolean isValid() {
        return clientId != null && !clientId.equals("YOUR_CLIENT_ID_HERE") &&
               clientSecret != null && !clientSecret.equals("YOUR_CLIENT_SECRET_HERE") &&
               broadcasterUsername != null && !broadcasterUsername.equals("your_twitch_username") &&
               rewardTitle != null && !rewardTitle.isEmpty();
    }
}
