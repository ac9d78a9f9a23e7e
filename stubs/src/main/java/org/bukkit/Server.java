/* Stand-in for Bukkit's Server: what the plug-in asks of its host. */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	BukkitScheduler getScheduler();

	PluginManager getPluginManager();

	CommandSender getConsoleSender();

	int broadcastMessage(String message);

	Player getPlayerExact(String name);

	OfflinePlayer getOfflinePlayer(String name);

	boolean dispatchCommand(CommandSender sender, String commandLine);
}
