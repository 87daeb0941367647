package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for the Fabric dedicated server that loads the mod: in its working directory it runs
 * the entrypoints named in fabric.mod.json, registers the commands, starts the server and then
 * takes console commands from standard input until "stop" or the end of input.
 */
public class DevServer {
    /** The server console's operator level. */
    public static final int CONSOLE_LEVEL = 4;

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final MinecraftServer server;

    public DevServer() throws Exception {
        CommandRegistrationCallback.EVENT.clear();
        ServerLifecycleEvents.SERVER_STARTED.clear();
        ServerLifecycleEvents.SERVER_STOPPING.clear();
        JsonObject entrypoints = JsonParser.parseString(new String(
                DevServer.class.getResourceAsStream("/fabric.mod.json").readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("entrypoints");
        // Each entry must be a plain class name, and both lists must exist; Fabric also takes
        // objects, method or field references, and absent lists.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) entrypoint(name)).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("server")) {
            ((DedicatedServerModInitializer) entrypoint(name)).onInitializeServer();
        }
        // Both extra values are null here; Fabric passes real ones.
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null, null));
        server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTED.fire(listener -> listener.onServerStarted(server));
    }

    private static Object entrypoint(JsonElement name) throws Exception {
        return Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Runs one command line, a leading "/" optional, reporting a parse error to the source. */
    public int run(String line, class_2168 source) {
        try {
            return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        }
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.fire(listener -> listener.onServerStopping(server));
    }

    public static void main(String[] args) throws Exception {
        DevServer devServer = new DevServer();
        // The console shows text without Minecraft's § colour codes.
        class_2168 console = new class_2168(CONSOLE_LEVEL, text -> System.out.println(text.replaceAll("§.", "")));
        System.out.println("Dev server running; type commands, or \"stop\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                devServer.run(line.trim(), console);
            }
        }
        devServer.stop();
        System.exit(0);
    }
}
