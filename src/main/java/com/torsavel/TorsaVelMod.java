/*
 * Fabric mod entry point whose initialization only logs one startup line through a logger shared
 * by name.
 */
package com.torsavel;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TorsaVelMod implements ModInitializer {
    public static final String MOD_ID = "torsavel";
    /**
     * Other classes create loggers from MOD_ID, so they write under this same logger name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Twitch Whitelist Mod initialized!");
    }
}
