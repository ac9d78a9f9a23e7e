/*
 * When a player joins, makes sure they have an entry in the plugin's links map, with an empty
 * forum name if they are new. Anyone isValidUser rejects gets registration instructions naming
 * ConfigFile.forumUrl and the /forumreg command.
 */
package me.lormevia.enjin.forumlink;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class EFLListener implements Listener {

	private EnjinForumLink plugin;

	public EFLListener(EnjinForumLink instance) {
		this.plugin = instance;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		if (!this.plugin.links.containsKey(event.getPlayer().getName())) {
			// The empty string marks a player with no link, which isValidUser treats as
			// unregistered.
			this.plugin.links.put(event.getPlayer().getName(), "");
		}
		if ((this.plugin.links.get(event.getPlayer().getName()) != null) && !this.plugin.isValidUser(event.getPlayer().getName())) {
			event.getPlayer().sendMessage(
					ChatColor.GREEN + "You have not registered on the forum yet!");
			event.getPlayer().sendMessage(
					ChatColor.GREEN + "Please register at "
							+ ConfigFile.forumUrl);
			event.getPlayer()
					.sendMessage(
							ChatColor.GREEN
									+ "If you have already registered use:");
			event.getPlayer().sendMessage(
					ChatColor.GREEN + "/forumreg [forum username]");
		}
	}
}
