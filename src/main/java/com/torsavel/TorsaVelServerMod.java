/*
 * Connects a Twitch redemption listener to the server's life cycle and adds admin commands to
 * control and query it. When the server starts, the server is stored and a listener is built and
 * started. While the server stops, the listener is shut down and both fields are cleared. Reload,
 * reward update and the three lookups each run their work on a new named thread, so the command
 * returns at once and the result is reported later through the captured source. The reload thread
 * and the stop handler share the instance lock.
 */
package com.torsavel;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric creates this class through the DedicatedServerModInitializer entry point, so none of this
 * runs in a client-only game.
 */
public class TorsaVelServerMod implements DedicatedServerModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("torsavel");
	/**
	 * Null before the server starts, after a stop, during a reload between the stop and the
	 * rebuild, and after a constructor failure. The command handlers check it for null and report
	 * that the listener is not running. A listener whose start() returned false is still stored
	 * here.
	 */
	private TwitchRedemptionListener twitchListener;
	/**
	 * Set when the server has started and cleared under the lock while it stops. The reload thread
	 * reads it to rebuild the listener against the same server.
	 */
	private MinecraftServer currentServer;

	@Override
	public void onInitializeServer() {
		LOGGER.info("Twitch Whitelist Server Mod initialized!");

		// Register commands
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			// The callback can fire more than once, for example when commands are rebuilt, and
			// each time it registers both roots on the dispatcher it is given.
			registerCommands(dispatcher);
		});

		// The server is stored before the listener is built so that a later reload has a server to
		// reconnect to. This first start does not take the instance lock.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			currentServer = server;
			startTwitchListener(server);
		});

		// Holding the same lock as a reload means a reload in progress finishes first and its
		// listener is stopped here, and a later one sees null and skips reconnecting.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			synchronized (this) {
				stopTwitchListener();
				currentServer = null;
			}
		});
	}

	/**
	 * Registers the same tree under two roots, so every subcommand, permission and handler behaves
	 * the same under /torsavel and /twl.
	 */
	private void registerCommands(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
		// Register primary command
		registerTorsaVelCommand(dispatcher, "torsavel");

		// Register alias
		registerTorsaVelCommand(dispatcher, "twl");
	}

	/**
	 * Typing the bare root runs help with no permission check. Reload and updatereward pass 3 to
	 * Permissions.require, and every lookup form passes 2, together with a node per subcommand.
	 * Every lookup alias shares the torsavel.lookup node. For updatereward, "updatereward Free
	 * Item" reaches the title handler with "Free Item". "updatereward cost 50" reaches the cost
	 * handler. "updatereward cost 50 Free Item" reaches the combined handler with 50 and "Free
	 * Item". integer(1) rejects 0 and negative costs during parsing, so the handlers never see
	 * them.
	 */
	private void registerTorsaVelCommand(CommandDispatcher<net.minecraft.class_2168> dispatcher, String commandName) {
		dispatcher.register(net.minecraft.class_2170.method_9247(commandName)
				.executes(this::executeHelp)
				// reload subcommand
				.then(net.minecraft.class_2170.method_9247("reload")
						.requires(Permissions.require("torsavel.reload", 3))
						.executes(this::executeReload))
				// updatereward subcommand
				.then(net.minecraft.class_2170.method_9247("updatereward")
						.requires(Permissions.require("torsavel.updatereward", 3))
						// With new title only (greedy to allow spaces)
						.then(net.minecraft.class_2170.method_9244("title", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
								.executes(this::executeUpdateRewardTitle))
						// With cost only
						.then(net.minecraft.class_2170.method_9247("cost")
								.then(net.minecraft.class_2170.method_9244("cost", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
										.executes(this::executeUpdateRewardCost)
										// With both cost and title (greedy to allow spaces in title after cost)
										.then(net.minecraft.class_2170.method_9244("title", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
												.executes(this::executeUpdateRewardBoth)))))
				// lookup subcommand - look up any account (MC username or Twitch username)
				.then(net.minecraft.class_2170.method_9247("lookup")
						.requires(Permissions.require("torsavel.lookup", 2))
						.then(net.minecraft.class_2170.method_9244("username", com.mojang.brigadier.arguments.StringArgumentType.string())
								.executes(this::executeLookup)))
				// lookuptwitch subcommand - look up Twitch username from Minecraft username
				.then(net.minecraft.class_2170.method_9247("lookuptwitch")
						.requires(Permissions.require("torsavel.lookup", 2))
						.then(net.minecraft.class_2170.method_9244("minecraft_username", com.mojang.brigadier.arguments.StringArgumentType.string())
								.executes(this::executeLookupTwitch)))
				// lt alias for lookuptwitch
				.then(net.minecraft.class_2170.method_9247("lt")
						.requires(Permissions.require("torsavel.lookup", 2))
						.then(net.minecraft.class_2170.method_9244("minecraft_username", com.mojang.brigadier.arguments.StringArgumentType.string())
								.executes(this::executeLookupTwitch)))
				// lookupminecraft subcommand - look up Minecraft usernames from Twitch username
				.then(net.minecraft.class_2170.method_9247("lookupminecraft")
						.requires(Permissions.require("torsavel.lookup", 2))
						.then(net.minecraft.class_2170.method_9244("twitch_username", com.mojang.brigadier.arguments.StringArgumentType.string())
								.executes(this::executeLookupMinecraft)))
				// lm alias for lookupminecraft
				.then(net.minecraft.class_2170.method_9247("lm")
						.requires(Permissions.require("torsavel.lookup", 2))
						.then(net.minecraft.class_2170.method_9244("twitch_username", com.mojang.brigadier.arguments.StringArgumentType.string())
								.executes(this::executeLookupMinecraft))));
	}

	/**
	 * Returns 1 as soon as the reload thread is launched, not when the reload succeeds. The real
	 * outcome arrives later as a separate message.
	 */
	private int executeReload(CommandContext<net.minecraft.class_2168> context) {
		net.minecraft.class_2168 source = context.getSource();

		try {
			// This message is sent on the command thread, before the reload thread exists, so it
			// always comes before any success or failure text.
			source.method_9226(() -> net.minecraft.class_2561.method_43470("§e[Twitch Whitelist] Reloading configuration and reconnecting..."), true);

			// Run reload in a new thread
			new Thread(() -> {
				// One reload at a time, so a second one stops the first one's listener instead of
				// leaving it running unseen.
				synchronized (this) {
					// Everything in this try block runs while holding the lock. A reload started
					// while another is sleeping waits its turn and then stops the listener the
					// first one built.
					try {
						// Stopping first means that, if building the new listener fails,
						// twitchListener stays null and the other subcommands report that the
						// listener is not running.
						stopTwitchListener();

						// Wait 1 second before reconnecting
						Thread.sleep(1000);

						// Now start the listener
						if (currentServer != null) {
							// Success needs both the constructor and start() to succeed. An
							// exception in either, or a false from start(), takes the failure
							// branch.
							if (startTwitchListener(currentServer)) {
								// Send success message back to the command source
								source.method_9226(() -> net.minecraft.class_2561.method_43470("§a[Twitch Whitelist] Successfully reloaded and reconnected!"), true);
							} else {
								source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Reload failed. Check server logs for details."));
							}
						}
					} catch (Exception e) {
						// Both helpers catch their own exceptions, so this catch mainly sees an
						// interrupted sleep or a failure while sending a message.
						LOGGER.error("Error during reload", e);
						source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Reload failed: " + e.getMessage()));
					}
				}
			}, "TorsaVel-Reload").start();

			return 1;
		} catch (Exception e) {
			// Reached only if the first message or the thread launch throws. In that case the
			// command reports 0 and no reload happens.
			LOGGER.error("Error executing reload command", e);
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Reload failed: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * Any failure while building or starting the listener is logged and reported as false, leaving
	 * the server running without the Twitch integration. A failed constructor leaves
	 * twitchListener unchanged.
	 */
	private boolean startTwitchListener(MinecraftServer server) {
		try {
			LOGGER.info("Initializing Twitch listener...");
			twitchListener = new TwitchRedemptionListener(server);
			// The listener is assigned before start() is called, so a start() that returns false
			// still leaves the new instance in the field.
			return twitchListener.start();
		} catch (Exception e) {
			LOGGER.error("Failed to initialize Twitch Whitelist mod. Server will continue without Twitch integration.", e);
			LOGGER.error("Please check your configuration in config/torsavel/config.json");
			// Don't crash the server - just log the error and continue
			return false;
		}
	}

	/**
	 * The title is whatever follows "updatereward" and may contain spaces. Cost is passed as null
	 * because this path has none.
	 */
	private int executeUpdateRewardTitle(CommandContext<net.minecraft.class_2168> context) {
		String newTitle = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "title");
		return executeUpdateReward(context, newTitle, null);
	}

	/**
	 * Only the cost path matched, so the title is passed as null.
	 */
	private int executeUpdateRewardCost(CommandContext<net.minecraft.class_2168> context) {
		int newCost = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "cost");
		return executeUpdateReward(context, null, newCost);
	}

	/**
	 * The cost is read first because the greedy title comes after it and takes the rest of the
	 * input. For example, "cost 10 VIP Pass" gives 10 and "VIP Pass".
	 */
	private int executeUpdateRewardBoth(CommandContext<net.minecraft.class_2168> context) {
		int newCost = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "cost");
		String newTitle = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "title");
		return executeUpdateReward(context, newTitle, newCost);
	}

	/**
	 * A null title or a null cost marks the part the command did not supply. Both values are
	 * passed to updateReward exactly as received.
	 */
	private int executeUpdateReward(CommandContext<net.minecraft.class_2168> context, String newTitle, Integer newCost) {
		net.minecraft.class_2168 source = context.getSource();

		// Checked on the command thread before any thread is started, so a missing listener fails
		// at once and returns 0.
		if (twitchListener == null) {
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Twitch listener is not running. Use /torsavel reload to start it."));
			return 0;
		}

		try {
			String updateMsg;
			if (newTitle != null && newCost != null) {
				updateMsg = "Updating reward title to '" + newTitle + "' and cost to " + newCost;
			} else if (newTitle != null) {
				updateMsg = "Updating reward title to '" + newTitle + "'";
			} else if (newCost != null) {
				updateMsg = "Updating reward cost to " + newCost;
			} else {
				updateMsg = "Updating reward";
			}

			// updateMsg is assigned exactly once on each branch, so it counts as effectively final
			// and the lambda can capture it.
			source.method_9226(() -> net.minecraft.class_2561.method_43470("§e[Twitch Whitelist] " + updateMsg + "..."), true);

			// Run in a new thread
			new Thread(() -> {
				try {
					// A true result sends the success text. A false result sends a failure that
					// points to the logs, and a thrown exception sends its message instead.
					boolean success = twitchListener.updateReward(newTitle, newCost);
					if (success) {
						source.method_9226(() -> net.minecraft.class_2561.method_43470("§a[Twitch Whitelist] Successfully updated reward!"), true);
					} else {
						source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Failed to update reward. Check server logs for details."));
					}
				} catch (Exception e) {
					LOGGER.error("Error during reward update", e);
					source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Update failed: " + e.getMessage()));
				}
			}, "TorsaVel-UpdateReward").start();

			// As with reload, 1 only means the update thread was started.
			return 1;
		} catch (Exception e) {
			LOGGER.error("Error executing updatereward command", e);
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Update failed: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * The username argument is a single word or a quoted string, unlike the greedy title.
	 */
	private int executeLookup(CommandContext<net.minecraft.class_2168> context) {
		net.minecraft.class_2168 source = context.getSource();
		String username = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "username");

		if (twitchListener == null) {
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Twitch listener is not running. Use /torsavel reload to start it."));
			return 0;
		}

		try {
			// Run in a new thread
			new Thread(() -> {
				try {
					// A null result means no link was found, and the user is told so by name. Any
					// other value is shown as given, after the tag.
					String result = twitchListener.lookupAccount(username);
					if (result != null) {
						source.method_9226(() -> net.minecraft.class_2561.method_43470("§a[Twitch Whitelist] " + result), false);
					} else {
						source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] No linked account found for '" + username + "'"));
					}
				} catch (Exception e) {
					LOGGER.error("Error during account lookup", e);
					source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Lookup failed: " + e.getMessage()));
				}
			}, "TorsaVel-Lookup").start();

			return 1;
		} catch (Exception e) {
			LOGGER.error("Error executing lookup command", e);
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Lookup failed: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * Same pattern as the general lookup, but it goes only from a Minecraft name to a Twitch name.
	 * Both lookuptwitch and lt come here.
	 */
	private int executeLookupTwitch(CommandContext<net.minecraft.class_2168> context) {
		net.minecraft.class_2168 source = context.getSource();
		String minecraftUsername = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "minecraft_username");

		if (twitchListener == null) {
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Twitch listener is not running. Use /torsavel reload to start it."));
			return 0;
		}

		try {
			// Run in a new thread
			new Thread(() -> {
				try {
					// A null result becomes the "No Twitch account found" message for that
					// Minecraft name.
					String result = twitchListener.lookupTwitchUsername(minecraftUsername);
					if (result != null) {
						source.method_9226(() -> net.minecraft.class_2561.method_43470("§a[Twitch Whitelist] " + result), false);
					} else {
						source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] No Twitch account found for Minecraft username '" + minecraftUsername + "'"));
					}
				} catch (Exception e) {
					LOGGER.error("Error during Twitch username lookup", e);
					source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Lookup failed: " + e.getMessage()));
				}
			}, "TorsaVel-LookupTwitch").start();

			return 1;
		} catch (Exception e) {
			LOGGER.error("Error executing lookuptwitch command", e);
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Lookup failed: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * The reverse direction, from a Twitch name to Minecraft names. Both lookupminecraft and lm
	 * come here.
	 */
	private int executeLookupMinecraft(CommandContext<net.minecraft.class_2168> context) {
		net.minecraft.class_2168 source = context.getSource();
		String twitchUsername = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "twitch_username");

		if (twitchListener == null) {
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Twitch listener is not running. Use /torsavel reload to start it."));
			return 0;
		}

		try {
			// Run in a new thread
			new Thread(() -> {
				try {
					// A null result becomes the "No Minecraft accounts found" message for that
					// Twitch name.
					String result = twitchListener.lookupMinecraftUsernames(twitchUsername);
					if (result != null) {
						source.method_9226(() -> net.minecraft.class_2561.method_43470("§a[Twitch Whitelist] " + result), false);
					} else {
						source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] No Minecraft accounts found for Twitch user '" + twitchUsername + "'"));
					}
				} catch (Exception e) {
					LOGGER.error("Error during Minecraft username lookup", e);
					source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Lookup failed: " + e.getMessage()));
				}
			}, "TorsaVel-LookupMinecraft").start();

			return 1;
		} catch (Exception e) {
			LOGGER.error("Error executing lookupminecraft command", e);
			source.method_9213(net.minecraft.class_2561.method_43470("§c[Twitch Whitelist] Lookup failed: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * Sends a fixed list of lines with no access to the listener, so help still works while the
	 * listener is down. Always returns 1.
	 */
	private int executeHelp(CommandContext<net.minecraft.class_2168> context) {
		net.minecraft.class_2168 source = context.getSource();

		source.method_9226(() -> net.minecraft.class_2561.method_43470("§6§l[Twitch Whitelist] §eAvailable Commands:"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§7────────────────────────────────────────"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§e/torsavel reload §7(or §e/twl reload§7)"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("  §7Reload config and reconnect to Twitch"), false);
		// An empty text acts as a blank spacer line between command groups.
		source.method_9226(() -> net.minecraft.class_2561.method_43470(""), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§e/torsavel updatereward <title>"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("  §7Update reward title only"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§e/torsavel updatereward cost <cost>"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("  §7Update reward cost only"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§e/torsavel updatereward cost <cost> <title>"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("  §7Update both cost and title"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470(""), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§e/torsavel lookup <username>"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("  §7Lookup linked account (MC or Twitch username)"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§e/torsavel lookuptwitch <mc_username> §7(or §e/twl lt§7)"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("  §7Find Twitch username from Minecraft username"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§e/torsavel lookupminecraft <twitch_user> §7(or §e/twl lm§7)"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("  §7Find Minecraft usernames from Twitch username"), false);
		source.method_9226(() -> net.minecraft.class_2561.method_43470("§7────────────────────────────────────────"), false);

		return 1;
	}

	/**
	 * Clearing the field after shutdown is what makes the command handlers report that the
	 * listener is not running. Exceptions thrown here are logged as warnings rather than passed
	 * up, so the stop handler and reload thread carry on.
	 */
	private void stopTwitchListener() {
		try {
			LOGGER.info("Closing Twitch listener...");
			if (twitchListener != null) {
				twitchListener.shutdown();
				twitchListener = null;
			}
		} catch (Exception e) {
			LOGGER.warn("Error during Twitch listener shutdown", e);
		}
	}
}
