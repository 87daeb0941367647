package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/**
 * Stand-in for brigadier's parse failure; its message shows where in the line parsing stopped.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, StringReader reader) {
        super(message + " at position " + reader.getCursor() + ": "
                + reader.getString().substring(0, reader.getCursor()) + "<--[HERE]");
    }
}
