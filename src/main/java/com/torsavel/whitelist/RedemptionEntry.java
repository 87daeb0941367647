/*
 * Mutable holder for one redemption row: RedemptionDatabase builds it when reading and takes it in
 * saveRedemption when writing, and toString prints every field.
 */
package com.torsavel.whitelist;

public class RedemptionEntry {
    public String redemptionId;
    public String minecraftUsername;
    public String twitchUsername;
    public String chatMessage;
    /**
     * On save this sets both the successful and the active column; only true rows feed the
     * username lookups.
     */
    public boolean successful;
    public long timestamp;

    public RedemptionEntry(String redemptionId, String minecraftUsername, String twitchUsername, 
                          String chatMessage, boolean successful, long timestamp) {
        this.redemptionId = redemptionId;
        this.minecraftUsername = minecraftUsername;
        this.twitchUsername = twitchUsername;
        this.chatMessage = chatMessage;
        this.successful = successful;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "RedemptionEntry{" +
                "redemptionId='" + redemptionId + '\'' +
                ", minecraftUsername='" + minecraftUsername + '\'' +
                ", twitchUsername='" + twitchUsername + '\'' +
                ", chatMessage='" + chatMessage + '\'' +
                ", successful=" + successful +
                ", timestamp=" + timestamp +
                '}';
    }
}
