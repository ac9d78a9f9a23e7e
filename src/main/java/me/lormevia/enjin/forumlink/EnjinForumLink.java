/*
 * Links in-game player names to forum usernames. On enable it reads the config, schedules
 * RefreshTask, restores the links map and the override list from links.bin, and picks a permission
 * system; on disable it packs the overrides into the map and writes it back. RefreshingThread
 * fills users with forum usernames, overrides holds player names let through without a forum link,
 * and links maps player name to forum name; isValidUser checks a player against all three.
 * onCommand handles forumrefresh, foruminfo, forumlist, forumreg, forumoverride and forumlookup by
 * testing the command name in turn.
 */
package me.lormevia.enjin.forumlink;

import com.nijiko.permissions.PermissionHandler;
import com.nijikokun.bukkit.Permissions.Permissions;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class EnjinForumLink extends JavaPlugin {
	Logger logger = Logger.getLogger("Minecraft");

	/**
	 * Id of the repeating refresh task, kept so RefreshingThread can cancel it.
	 */
	int taskId = 0;

	/**
	 * Fixed at 10000 slots each; null entries count as empty and are skipped by every scan.
	 */
	public String[] users = new String[10000];
	public String[] overrides = new String[10000];

	public String jsonString = "";
	public String oldJsonString = "";

	/**
	 * Set after each parsed refresh; stays null until the first one completes.
	 */
	public Calendar lastRefreshed = null;

	/**
	 * Maps player name to forum username and is saved with Java serialization; besides player
	 * entries it holds one String under HashMapManager.OVERIDE_KEY carrying the serialized
	 * overrides.
	 */
	public Map links = new HashMap();

	/**
	 * Checked and set by RefreshingThread around its network fetch.
	 */
	boolean refreshing = false;

	public static PermissionHandler permissionHandler;

	/**
	 * Both flip together in onEnable when the Permissions plugin is found.
	 */
	public static boolean usePEX = false;
	public static boolean useOP = true;

	public void onDisable() {
		// Makes sure the folder exists so the save below has a parent directory.
		new File("plugins/ForumLink").mkdir();
		// overrides are stored inside the links map under a reserved key
		links.put(HashMapManager.OVERIDE_KEY, serializeOverrides());
		try {
			HashMapManager.saveMapToFile("plugins/ForumLink/links.bin", this.links);
		} catch (IOException err) {
			this.logger.log(Level.SEVERE, "[EnjinForumLink] Could not save the links to plugins/ForumLink/links.bin!");
		}
		this.logger.info(getDescription().getFullName() + " is now disabled");
	}

	public void onEnable() {
		ConfigFile settings = new ConfigFile(this);
		settings.configCheck();

		// Bukkit counts 20 ticks per second: the first run comes after 20 ticks and then every
		// refreshTime seconds, e.g. 60 seconds gives a period of 1200 ticks. configCheck must run
		// first so refreshTime holds the file's value.
		this.taskId = getServer()
				.getScheduler()
				.scheduleSyncRepeatingTask(this, new RefreshTask(this), 20,
						20 * ConfigFile.refreshTime);

		try {
			// On failure the empty map stays, and the override key read below is then absent.
			this.links = HashMapManager.loadMapFromFile("plugins/ForumLink/links.bin");
		} catch (IOException err) {
			err.printStackTrace();
		} catch (ClassNotFoundException err) {
			err.printStackTrace();
		}

		getServer().getPluginManager().registerEvents(new EFLListener(this),
				this);

		String serializedOverrides;
		if ((serializedOverrides = (String) this.links.get(HashMapManager.OVERIDE_KEY)) != null) {

			int x = 0;

			// Split drops trailing empty strings, so "Alex!%!Sam!%!" gives ["Alex","Sam"]; x packs
			// the names into the leading slots.
			String[] split = serializedOverrides.split("!%!");

			for (int i = 0; i < split.length; i++) {
				if (split[i] != null) {
					this.overrides[x] = split[i];
					x++;
				}

			}

		}

		// The handler is static, so it is looked up only on the first enable that finds
		// Permissions.
		if (permissionHandler == null) {
			Plugin permissions;
			if ((permissions = getServer().getPluginManager().getPlugin(
					"Permissions")) == null) {
				this.logger
						.info("[EnjinForumLink] Permission system not detected, defaulting to OP");
			} else {
				permissionHandler = ((Permissions) permissions).getHandler();
				this.logger.info("[EnjinForumLink] Found and will use "
						+ permissions.getDescription()
								.getFullName() + " for permissions!");
				useOP = false;
				usePEX = true;
			}
		}
		this.logger.info(getDescription().getFullName() + " is now enabled");
	}

	/**
	 * Without the Permissions plugin every check passes; OP status is not consulted here.
	 */
	public static boolean hasPermission(Player player, String perm) {
		if (usePEX) {
			if (permissionHandler.has(player, perm)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Each command block is tested independently by name and falls through to return true;
	 * returning false makes Bukkit show the command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {

		boolean isConsole = false;
		Player player = null;
		// A console or other non-player sender fails the cast; player stays null and isConsole
		// records it.
		try {
			player = (Player) sender;
		} catch (Exception err) {
			isConsole = true;
		}
		if (!isConsole) {
			if (usePEX) {
				if (!hasPermission(player, "EnjinForumLink." + command.getName())) {
					player.sendMessage(ChatColor.RED
							+ "You do not have permission to do that");
					return true;
				}
			}
		}
		if (command.getName().equalsIgnoreCase("forumrefresh")) {
			// The fetch runs on its own thread, so the reply below goes out without waiting for
			// it.
			new RefreshingThread(this).start();
			if (isConsole) {
				this.logger
						.info("[EnjinForumLink] User data has been refreshed");
			} else {
				player.sendMessage("[EnjinForumLink] User data has been refreshed");
			}
		}
		if (command.getName().equalsIgnoreCase("foruminfo")) {
			// Calendar months are zero-based
			int month = this.lastRefreshed.get(Calendar.MONTH) + 1;
			int day = this.lastRefreshed.get(Calendar.DAY_OF_MONTH);
			int year = this.lastRefreshed.get(Calendar.YEAR);
			// HOUR is the 12-hour field running 0 to 11, so 0 is shown as 12; minutes print
			// without padding, e.g. 3:05 shows as 3:5.
			int hour = this.lastRefreshed.get(Calendar.HOUR);
			int minute = this.lastRefreshed.get(Calendar.MINUTE);

			if (hour == 0) {
				hour = 12;
			}

			if (isConsole) {
				this.logger.info("[EnjinForumLink] Plugin Version: "
						+ getDescription().getVersion());
				this.logger.info("[EnjinForumLink] Data Last Refreshed: "
						+ month + "/" + day + "/" + year + " " + hour + ":"
						+ minute);
			} else {
				player.sendMessage("[EnjinForumLink] Plugin Version: "
						+ getDescription().getVersion());
				player.sendMessage("[EnjinForumLink] Data Last Refreshed: "
						+ month + "/" + day + "/" + year + " " + hour + ":"
						+ minute);
			}

		}
		if (command.getName().equalsIgnoreCase("forumlist")) {
			// Non-null names are joined with ", "; only a name in slot 0 is added without the
			// separator.
			String message = "";
			for (int i = 0; i < this.users.length; i++) {
				if (this.users[i] != null) {
					if (i == 0) {
						message = message + this.users[i];
					} else {
						message = message + ", " + this.users[i];
					}
				}
			}
			if (player != null)
				player.sendMessage(message);
			else
				this.logger.info("[EnjinForumLink] " + message);
		}

		// forumreg and forumoverride need at least one argument.
		if ((args.length <= 0)
				&& ((command.getName().equalsIgnoreCase("forumreg")) || (command
						.getName().equalsIgnoreCase("forumoverride")))) {
			return false;
		}
		if (command.getName().equalsIgnoreCase("forumreg")) {
			if (isConsole) {
				this.logger
						.info("[EnjinForumLink] This command needs to be used by a player");
			} else {
				String username = args[0];
				if (!isForumUser(username)) {
					player.sendMessage(ChatColor.RED
							+ ConfigFile.noExistingAcctMsg);
					return true;
				}
				// A forum name may be linked to only one player; the loop finds that player's name
				// to fill %n in the message.
				if (this.links.containsValue(username)) {
					String regname = "";
					Iterator iterator = this.links.keySet().iterator();
					boolean exit = false;
					while (exit == false) {
						String temp = (String) iterator.next();
						if (((String) this.links.get(temp))
								.equals(username)) {
							exit = true;
							regname = temp;
						}
					}
					// For example "already been registered to %n" becomes "already been registered
					// to Steve".
					String temp = ConfigFile.alreadyInUseMsg
							.replaceAll("%n", regname);
					player.sendMessage(ChatColor.RED + temp);
					return true;
				}
				// Any earlier link for this player is overwritten; the promote command runs as the
				// console with %n set to the player name, e.g. "/manuadd Steve Member".
				this.links.put(player.getName(), username);
				Bukkit.getServer().dispatchCommand(
						Bukkit.getConsoleSender(),
						ConfigFile.promoteCmd.replace("%n", player.getName()));

				if (ConfigFile.logRegisters) {
					this.logger.info(player.getName()
							+ " has successfully linked their MC account to their forum account, "
							+ username);
				}
				player.sendMessage(ChatColor.GREEN
						+ "You have successfully registered your forum account!");
				if (ConfigFile.showRegisterMsg) {
					getServer().broadcastMessage(
							ChatColor.GREEN + player.getName()
									+ " has just registered!");
				}
			}
		}

		if (command.getName().equalsIgnoreCase("forumoverride")) {
			if (args.length < 2) {
				return false;
			}
			// add and rem match case-insensitively; the group change is sent straight to the
			// console as manuadd, separate from promoteCmd.
			if (args[0].equalsIgnoreCase("add")) {
				addOverride(args[1]);
				if (isConsole) {
					this.logger
							.info("[EnjinForumLink] An override has been added for "
									+ args[1]);
				} else {
					player.sendMessage(ChatColor.GREEN
							+ "An override has been added for " + args[1]);
				}
				Bukkit.getServer().dispatchCommand(
						Bukkit.getConsoleSender(),
						"manuadd " + args[1] + " Member");
			} else if (args[0].equalsIgnoreCase("rem")) {
				remOverride(args[1]);
				if (isConsole) {
					this.logger
							.info("[EnjinForumLink] An override has been removed for "
									+ args[1]);
				} else {
					player.sendMessage(ChatColor.GREEN
							+ "An override has been removed for " + args[1]);
				}
				Bukkit.getServer().dispatchCommand(
						Bukkit.getConsoleSender(),
						"manuadd " + args[1] + " Guest");
			} else {
				return false;
			}
		}

		if (command.getName().equalsIgnoreCase("forumlookup")) {
			if (args.length <= 0) {
				return false;
			}
			String line1 = "";
			String line2 = "";
			String linked = "";

			boolean isPlayer = false;
			boolean notFound = false;

			// Forum membership is checked first; only names that are not forum users get the
			// in-game lookup and their link.
			boolean forum = isForumUser(args[0]);

			if (!forum) {
				if (getServer().getPlayerExact(args[0]) == null) {
					if (getServer().getOfflinePlayer(args[0]) == null) {
						notFound = true;
						line1 = ChatColor.RED
								+ "No information can be found about this username";
					} else {
						isPlayer = true;
						linked = (String) this.links.get(args[0]);
					}
				} else {
					isPlayer = true;
					linked = (String) this.links.get(args[0]);
				}
			}

			// A missing link and an empty one both display as [nobody].
			if ((linked == null) || linked.equals("")) {
				linked = "[nobody]";
			}

			if (forum) {
				line1 = ChatColor.GREEN + args[0]
						+ " is a valid user on the forum";
			} else if (isPlayer) {
				line1 = ChatColor.RED + args[0]
						+ " is NOT a valid forum account";
				line2 = ChatColor.GREEN + args[0]
						+ " is a valid in-game account. " + args[0]
						+ " is linked to " + linked + " on the forums";
			} else if (notFound) {
				line1 = ChatColor.RED + "No information can be found about "
						+ args[0];
			}
			if (player != null) {
				player.sendMessage(line1);
				if (!line2.equals("")) {
					player.sendMessage(line2);
				}
			} else {
				this.logger.info("[EnjinForumLink] " + line1);
				if (!line2.equals("")) {
					this.logger.info("[EnjinForumLink] " + line2);
				}
			}
		}
		return true;
	}

	/**
	 * Passes when the player's linked forum name matches a fetched forum username, ignoring case,
	 * or when their own name is in overrides, also ignoring case; a player with no link fails
	 * before overrides are looked at.
	 */
	public boolean isValidUser(String pName) {
		if ((this.links.get(pName) == null)
				|| ((String) this.links.get(pName)).equals("")) {
			return false;
		}
		for (int i = 0; i < this.users.length; i++) {
			if ((this.users[i] != null)
					&& (((String) this.links.get(pName))
							.equalsIgnoreCase(this.users[i]))) {
				return true;
			}
		}
		for (int i = 0; i < this.overrides.length; i++) {
			if ((this.overrides[i] != null)
					&& (this.overrides[i].equalsIgnoreCase(pName))) {
				return true;
			}
		}
		return false;
	}

	public boolean isForumUser(String name) {
		for (int i = 0; i < this.users.length; i++) {
			if ((this.users[i] != null)
					&& (name.equalsIgnoreCase(this.users[i]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each override is followed by "!%!", e.g. {"Alex","Sam"} becomes "Alex!%!Sam!%!", the form
	 * onEnable splits.
	 */
	private String serializeOverrides() {
		String serialized = "";
		for (int i = 0; i < this.overrides.length; i++) {
			if (this.overrides[i] != null) {
				serialized = serialized + this.overrides[i] + "!%!";
			}
		}
		return serialized;
	}

	/**
	 * Fills the first null slot, so slots freed by remOverride are reused.
	 */
	public void addOverride(String override) {
		for (int i = 0; i < this.overrides.length; i++) {
			if (this.overrides[i] == null) {
				this.overrides[i] = override;
				return;
			}
		}
		this.logger
				.log(Level.SEVERE,
						"[EnjinForumLink] OH NO! Somebody has tried to add an exception for "
								+ override
								+ ", but you have exeeded your limit of 10,000 overrides! The override will NOT be applied");
	}

	/**
	 * Matches case-sensitively, unlike isValidUser, and clears every matching slot.
	 */
	public void remOverride(String remove) {
		for (int i = 0; i < this.overrides.length; i++)
			if ((this.overrides[i] != null)
					&& (this.overrides[i].equals(remove)))
				this.overrides[i] = null;
	}
}
