package com.torsavel.twitch;

/**
 * Thread-safe holder for a Twitch access token and its expiration time.
 */
public class AccessTokenHolder {

    private String accessToken;
    private long expiresAt;

    /**
     * The expiry is stored as an absolute wall-clock time in milliseconds, so 3600 seconds becomes
     * now plus 3600000.
     */
    public synchronized void setToken(String token, long expiresInSeconds) {
        this.accessToken = token;
        this.expiresAt = System.currentTimeMillis() + (expiresInSeconds * 1000);
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /**
     * Before any token is set, expiresAt is 0, so this reports expired until setToken has been
     * called.
     */
    public synchronized boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
