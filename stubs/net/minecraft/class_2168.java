package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's command source: who runs a command, at which operator level, and where
 * its feedback and errors go.
 */
public class class_2168 {
    private final int level;
    private final Consumer<String> output;

    public class_2168(int level, Consumer<String> output) {
        this.level = level;
        this.output = output;
    }

    /** Feedback to the source. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; Minecraft would also tell online operators.
        output.accept(feedback.get().getString());
    }

    /** An error to the source. */
    public void method_9213(class_2561 message) {
        output.accept(message.getString());
    }

    /** Whether the source has at least this operator level. */
    public boolean method_9259(int level) {
        return this.level >= level;
    }
}
