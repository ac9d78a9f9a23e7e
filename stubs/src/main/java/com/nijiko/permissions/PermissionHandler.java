/* Stand-in for the Permissions plug-in's PermissionHandler: a player has a node when plugins/Permissions/config.yml lists it under users: <player>:. */
package com.nijiko.permissions;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

public class PermissionHandler {
	public boolean has(Player player, String node) {
		try (Reader reader = new FileReader("plugins/Permissions/config.yml")) {
			Map<String, Map<String, List<String>>> config = new Yaml().load(reader);
			return config.getOrDefault("users", Map.of()).getOrDefault(player.getName(), List.of()).contains(node);
		} catch (IOException err) {
			return false;
		}
	}
}
