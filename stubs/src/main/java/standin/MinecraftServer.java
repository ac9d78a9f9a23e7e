/*
 * Stand-in for the Minecraft server that hosts a Bukkit plug-in. It loads the plug-in that plugin.yml on the
 * classpath names (and the Permissions stand-in beside it with --permissions), runs one main thread at 20 ticks
 * a second for scheduled tasks, console lines and events, and disables the plug-ins on `stop` or at the end of
 * its input. Console lines: `join NAME`, `@NAME COMMAND ARGS...` (a player's command), `COMMAND ARGS...`, `stop`.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import com.nijikokun.bukkit.Permissions.Permissions;

public class MinecraftServer implements Server, BukkitScheduler, PluginManager {
	private final Map<String, JavaPlugin> plugins = new HashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
	private final CommandSender console = System.out::println;
	private JavaPlugin main;
	private long tick = 0;
	private int lastTaskId = 0;

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		new File("plugins").mkdir(); // a server's plug-ins keep their files in its plugins folder
		MinecraftServer server = new MinecraftServer();
		Bukkit.setServer(server);
		if (Arrays.asList(args).contains("--permissions")) {
			server.enable(new Permissions(), new PluginDescriptionFile("Permissions", "stand-in"));
		}
		try (InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			Map<String, Object> yml = new Yaml().load(in);
			server.main = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
			((Map<String, Map<String, String>>) yml.get("commands"))
					.forEach((name, command) -> server.commands.put(name, new Command(name, command.get("usage"))));
			server.enable(server.main, new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version"))));
		}
		server.run();
		System.exit(0);
	}

	private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.init(this, description);
		plugins.put(description.getName(), plugin);
		plugin.onEnable();
	}

	private void run() throws InterruptedException {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		for (;; tick++, Thread.sleep(50)) {
			for (Task task : tasks.values()) {
				if (task.next <= tick) {
					task.next = tick + Math.max(1, task.period);
					guard(task.work::run);
				}
			}
			for (String line; (line = lines.poll()) != null;) {
				String typed = line.trim();
				if (typed.equals("stop")) {
					plugins.values().forEach(JavaPlugin::onDisable);
					return;
				}
				guard(() -> consoleLine(typed));
			}
		}
	}

	private interface Work {
		void run() throws Exception;
	}

	/** Runs work as Bukkit does: what it throws is printed, and the server goes on. */
	private static void guard(Work work) {
		try {
			work.run();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void consoleLine(String line) {
		if (line.startsWith("join ")) {
			PlayerJoinEvent event = new PlayerJoinEvent(players.computeIfAbsent(line.substring(5), OnlinePlayer::new));
			for (Listener listener : listeners) {
				for (Method method : listener.getClass().getMethods()) {
					if (method.isAnnotationPresent(EventHandler.class)) {
						guard(() -> method.invoke(listener, event));
					}
				}
			}
		} else if (line.startsWith("@")) {
			String[] words = line.substring(1).split(" ", 2);
			if (!players.containsKey(words[0])) {
				System.out.println(words[0] + " is not online");
			} else if (words.length > 1) {
				dispatchCommand(players.get(words[0]), words[1]);
			}
		} else if (!line.isEmpty()) {
			dispatchCommand(console, line);
		}
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			System.out.println(commandLine + "\nUnknown command: " + words[0]);
			return false;
		}
		if (!main.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage());
		}
		return true;
	}

	/**
	 * The plugin argument is ignored here, while Bukkit ties each listener to its plug-in.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.put(++lastTaskId, new Task(task, tick + delay, period));
		return lastTaskId;
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public int broadcastMessage(String message) {
		System.out.println("[Broadcast] " + message);
		// Counts every player who has joined since start, as none leave here, while Bukkit counts
		// those who received the message.
		return players.size();
	}

	public Player getPlayerExact(String name) {
		return players.get(name);
	}

	/** Players stay known, and online, until the server stops. */
	public OfflinePlayer getOfflinePlayer(String name) {
		// A name that has never joined gives null here, unlike Bukkit, which gives a player object
		// for any name.
		return players.get(name);
	}

	private static class Task {
		final Runnable work;
		final long period;
		long next;

		Task(Runnable work, long next, long period) {
			this.work = work;
			this.next = next;
			this.period = period;
		}
	}

	private static class OnlinePlayer implements Player {
		private final String name;

		OnlinePlayer(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			System.out.println("[to " + name + "] " + message);
		}
	}
}
