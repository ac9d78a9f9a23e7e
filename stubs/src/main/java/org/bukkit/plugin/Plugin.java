/* Stand-in for Bukkit's Plugin: a plug-in loaded by the server. */
package org.bukkit.plugin;

public interface Plugin {
	PluginDescriptionFile getDescription();
}
