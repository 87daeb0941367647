package net.minecraft;

/**
 * Stand-in for Minecraft's online player; the stand-in server never has one, so only the
 * disconnect through its network handler is here.
 */
public class class_3222 {
    public final NetworkHandler field_13987 = new NetworkHandler();

    /**
     * Its disconnect does nothing here.
     */
    public static class NetworkHandler {
        /** Disconnects the player with this reason. */
        public void method_52396(class_2561 reason) {
        }
    }
}
