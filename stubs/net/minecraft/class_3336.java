package net.minecraft;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for Minecraft's player ban entry. Its dates are stored as the server writes them, with
 * "forever" for a permanent ban, so a temporary ban written by hand is read back.
 */
public class class_3336 extends ProfileEntry {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    private static final String FOREVER = "forever";

    private final Date created;
    private final String source;
    private final Date expiry;
    private final String reason;

    /** A null created date means now; a null expiry means permanent. */
    public class_3336(GameProfile profile, Date created, String source, Date expiry, String reason) {
        super(profile);
        this.created = created != null ? created : new Date();
        this.source = source;
        this.expiry = expiry;
        this.reason = reason;
    }

    class_3336(JsonObject json) {
        super(json);
        this.created = date(json, "created");
        this.source = json.has("source") ? json.get("source").getAsString() : null;
        this.expiry = date(json, "expires");
        this.reason = json.has("reason") ? json.get("reason").getAsString() : null;
    }

    private static Date date(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).getAsString().equals(FOREVER)) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(json.get(key).getAsString());
        } catch (ParseException e) {
            // A bad date throws here; Minecraft falls back to now for created and to no expiry for
            // expires.
            throw new IllegalArgumentException("Bad date in banned-players.json: " + json.get(key), e);
        }
    }

    /** The reason. */
    public String method_14503() {
        return reason;
    }

    /** The expiry, null when permanent. */
    public Date method_14502() {
        return expiry;
    }

    @Override
    JsonObject toJson() {
        JsonObject json = super.toJson();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        json.addProperty("created", format.format(created));
        json.addProperty("source", source);
        json.addProperty("expires", expiry != null ? format.format(expiry) : FOREVER);
        json.addProperty("reason", reason);
        return json;
    }
}
