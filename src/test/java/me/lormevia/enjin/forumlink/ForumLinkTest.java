/*
 * Runs the plug-in in a separate server process against a local forum HTTP server, types console
 * lines into it and checks what it prints. Each test gets its own working directory under
 * target/servers. The forum reads users.txt afresh at each request, and the config.yml points the
 * plug-in at the forum's port. forum() sets the shared fields dir, forum and url, so it (or start)
 * must run before a test reads them. The refresh runs on its own thread, so checks on the user
 * list retype a command with awaitAfter instead of waiting once with await.
 */
package me.lormevia.enjin.forumlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import standin.EnjinForum;

class ForumLinkTest {
	/**
	 * Counted by splitting the whole output on it: the parts number one more than the times it was
	 * printed, because stop output always follows the last one.
	 */
	private static final String REMINDER = "You have not registered on the forum yet!";

	private Path dir;
	private HttpServer forum;
	private String url;

	/** The forum stand-in serving dir/users.txt, and a config.yml that points the plug-in at it. */
	private void forum(String name, int refreshSeconds, boolean accessDenied, String... users) throws Exception {
		dir = StandinServer.dir(name);
		Files.write(dir.resolve("users.txt"), List.of(users));
		// Port 0 lets the system pick a free port, which the next line reads back into url.
		forum = EnjinForum.start(0, dir.resolve("users.txt"), accessDenied);
		url = "http://127.0.0.1:" + forum.getAddress().getPort();
		Files.createDirectories(dir.resolve("plugins/ForumLink"));
		// %n is filled with the player's name, as forumregLinksAForumAccountOnce sees in "/manuadd
		// steve Member" and "Already registered to steve".
		Files.writeString(dir.resolve("plugins/ForumLink/config.yml"), "General:\n  forum-url: " + url
				+ "\n  refresh-time-in-seconds: " + refreshSeconds + "\n  promote-cmd: /manuadd %n Member\n"
				+ "  log-registers: false\nMessages:\n  no-existing-forum-acct-msg: No such account\n"
				+ "  forum-acct-already-in-use: Already registered to %n\n");
	}

	/** The server, once its first refresh has fetched the forum's users alice and bob. */
	private StandinServer start(String name, String... options) throws Exception {
		// The 60-second refresh period is far longer than the 10-second limit of each wait, so the
		// list changes within a test only through forumrefresh or a restart.
		forum(name, 60, false, "alice", "bob");
		StandinServer server = new StandinServer(dir, options);
		// The first fetch runs on its own thread and can finish after "is now enabled" is printed,
		// so forumlist is retyped until both names appear.
		server.awaitAfter("forumlist", "[INFO] [EnjinForumLink] alice, bob\n");
		return server;
	}

	// Start and settings

	@Test
	void firstStartWritesTheConfigAndStopSavesTheLinks() throws Exception {
		// No forum() call here, so there is no config.yml and the plug-in writes its defaults.
		dir = StandinServer.dir("first-start");
		new StandinServer(dir).stop();
		String config = Files.readString(dir.resolve("plugins/ForumLink/config.yml"));
		assertTrue(config.startsWith("# This is the Example Craft Forum Link configuration file \n"
				+ "#  NOTE: This plugin will NOT work without the Enjin API enabled! \n"
				+ "#  To enable the Enjin API go to Site Admin>Settings>Enjin API>Enable\n"), config);
		// Compared as parsed YAML, so key order and quoting in the written file do not matter,
		// only the values and their types (60 as an int, false as a boolean).
		Map<String, Object> settings = new Yaml().load(config);
		assertEquals(Map.of("forum-url", "http://www.myforum.com", "log-registers", false,
				"promote-cmd", "/manuadd %n Member", "refresh-time-in-seconds", 60, "case-sensitive", true),
				settings.get("General"));
		assertEquals(Map.of("no-existing-forum-acct-msg", "That is not an existing forum account! Remember, it is case sensitive!",
				"forum-acct-already-in-use", "That forum account has already been registered to %n",
				"show-join-msg", true, "show-new-register-msg", true), settings.get("Messages"));
		assertTrue(Files.exists(dir.resolve("plugins/ForumLink/links.bin")));
		// links.bin becomes a directory, kept non-empty by a child folder, so the save at the next
		// stop fails and must log this SEVERE line.
		Files.delete(dir.resolve("plugins/ForumLink/links.bin"));
		Files.createDirectories(dir.resolve("plugins/ForumLink/links.bin/in-the-way"));
		String output = new StandinServer(dir).stop();
		assertTrue(output.contains("[SEVERE] [EnjinForumLink] Could not save the links to plugins/ForumLink/links.bin!"), output);
	}

	@Test
	void aLaterStartUsesTheEditedSettings() throws Exception {
		forum("edited", 60, false, "alice");
		Path config = dir.resolve("plugins/ForumLink/config.yml");
		// The config from forum() is deleted so the plug-in writes its defaults, which are then
		// edited as text so their comments stay.
		Files.delete(config);
		new StandinServer(dir).stop();
		// Each replace must match the default text exactly; if a default changes, the replace does
		// nothing and the test fails further on.
		String edited = Files.readString(config).replace("http://www.myforum.com", url)
				.replace("refresh-time-in-seconds: 60", "refresh-time-in-seconds: 1")
				.replace("log-registers: false", "log-registers: true")
				.replace("show-new-register-msg: true", "show-new-register-msg: false")
				.replace("That forum account has already been registered to %n", "Taken by %n");
		Files.writeString(config, edited);

		StandinServer server = new StandinServer(dir);
		// bob is added only after start, so seeing him shows the edited 1-second period is in use.
		Files.writeString(dir.resolve("users.txt"), "alice\nbob\n");
		server.awaitAfter("forumlist", "[EnjinForumLink] alice, bob\n"); // refreshed by the task alone
		// steve takes alice first, so alex's attempt on alice gets the edited "Taken by %n" with
		// steve filled in.
		server.send("join steve", "@steve forumreg alice", "join alex", "@alex forumreg alice");
		server.await("[to steve] \u00a7aPlease register at " + url);
		server.await("[INFO] steve has successfully linked their MC account to their forum account, alice");
		server.await("[to alex] \u00a7cTaken by steve");
		// With show-new-register-msg false, the "has just registered" broadcast must not appear.
		assertFalse(server.stop().contains("has just registered"));
		// The edited file must come back unchanged after start and stop.
		assertEquals(edited, Files.readString(config));
	}

	@Test
	void aConfigThatIsNotYamlIsRegenerated() throws Exception {
		forum("not-yaml", 60, false);
		// An unclosed flow sequence, so the text cannot be parsed as YAML.
		Files.writeString(dir.resolve("plugins/ForumLink/config.yml"), "General: [forum-url\n");
		String output = new StandinServer(dir).stop();
		assertTrue(output.contains("[INFO] [EnjinForumLink] Config File Re-Generated Successfully!"), output);
		assertTrue(Files.readString(dir.resolve("plugins/ForumLink/config.yml")).contains("forum-url: http://www.myforum.com"));
	}

	@Test
	void linksAndOverridesAreKeptAcrossARestart() throws Exception {
		StandinServer server = start("restart");
		server.send("join steve", "@steve forumreg alice", "join alex", "@alex forumreg bob", "forumoverride add alex");
		server.stop();
		// bob leaves the forum, so after the restart alex can count as registered only through the
		// kept override, and steve through the kept link to alice.
		Files.writeString(dir.resolve("users.txt"), "alice\n");
		server = new StandinServer(dir);
		server.awaitAfter("forumlist", "[EnjinForumLink] alice\n");
		server.send("join steve", "join alex", "forumlookup steve");
		server.await("steve is linked to alice on the forums");
		assertFalse(server.stop().contains(REMINDER));
	}

	// The forum's user list

	@Test
	void refreshFillsTheListThatForumlistAndForuminfoTell() throws Exception {
		StandinServer server = start("refresh");
		server.send("foruminfo");
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, so 1 is added; fields are not zero-padded, so month 0 prints
		// as 1.
		server.await("[EnjinForumLink] Plugin Version: 1.0\n[INFO] [EnjinForumLink] Data Last Refreshed: "
				+ (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/" + now.get(Calendar.YEAR) + " ");
		Files.writeString(dir.resolve("users.txt"), "alice\nbob\ncarol\n");
		// carol is added before forumrefresh, and the player who asked is told when the refresh is
		// done.
		server.send("join steve", "@steve forumrefresh");
		server.await("[to steve] [EnjinForumLink] User data has been refreshed");
		server.awaitAfter("@steve forumlist", "[to steve] alice, bob, carol\n");
		server.stop();
	}

	@Test
	void accessDeniedCancelsTheRefreshTask() throws Exception {
		// A 1-second period with a forum answering Access Denied.
		forum("access-denied", 1, true, "alice");
		StandinServer server = new StandinServer(dir);
		server.await("[SEVERE] You do not have your Enjin API enabled!!!!! Plugin disabling...");
		// Three seconds give the task about three more runs had it not been cancelled.
		Thread.sleep(3000);
		// Two parts mean the message was printed exactly once.
		assertEquals(2, server.stop().split("Enjin API enabled!").length);
	}

	@Test
	void aForumThatIsDownLeavesTheListAsItWas() throws Exception {
		StandinServer server = start("forum-down");
		// stop(0) closes the forum at once; the refresh still reports done, then logs the SEVERE
		// line, and the old list of alice and bob stays.
		forum.stop(0);
		server.send("forumrefresh");
		server.await("[INFO] [EnjinForumLink] User data has been refreshed");
		server.await("[SEVERE] [ExampleCraft Forum Link] Could not retrieve data from " + url + "!");
		server.send("forumlist");
		server.await("[EnjinForumLink] alice, bob\n");
		server.stop();
	}

	@Test
	void updaterDownloadsIntoAnExistingFileOnly() throws Exception {
		forum("updater", 60, false, "alice");
		// The forum's users URL serves as a file to download, so its JSON body becomes the file's
		// content.
		Updater updater = new Updater(null, url + "/api/get-users");
		Path file = Files.createFile(dir.resolve("update.jar"));
		updater.download(file.toString());
		assertEquals("{\"1\":{\"username\":\"alice\"}}", Files.readString(file));
		// A target file that does not exist must be refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> updater.download(dir.resolve("missing.jar").toString()));
	}

	// Player jobs

	@Test
	void joinRemindsAPlayerWithoutALink() throws Exception {
		StandinServer server = start("join");
		server.send("join steve");
		server.await("[to steve] \u00a7a" + REMINDER + "\n[to steve] \u00a7aPlease register at " + url);
		server.send("@steve forumreg alice", "join steve");
		// Only the first join reminds, as steve is linked before the second, so the reminder is
		// printed once and the output splits into 2.
		assertEquals(2, server.stop().split(REMINDER).length);
	}

	@Test
	void forumregLinksAForumAccountOnce() throws Exception {
		StandinServer server = start("forumreg");
		// From the console forumreg is refused, as it needs a player.
		server.send("forumreg alice");
		server.await("[INFO] [EnjinForumLink] This command needs to be used by a player");
		// With no argument the command's usage line from plugin.yml is sent back.
		server.send("join steve", "@steve forumreg");
		server.await("[to steve] /forumreg [forum username]");
		server.send("@steve forumreg zed");
		server.await("[to steve] \u00a7cNo such account");
		server.send("@steve forumreg alice");
		// The promote command is dispatched as the console with its slash kept, which the server
		// does not know; the test checks only that it was dispatched.
		server.await("/manuadd steve Member\nUnknown command: /manuadd\n"
				+ "[to steve] \u00a7aYou have successfully registered your forum account!\n"
				+ "[Broadcast] \u00a7asteve has just registered!");
		server.send("join alex", "@alex forumreg alice");
		server.await("[to alex] \u00a7cAlready registered to steve");
		// log-registers is false in this config, so no link line is logged.
		assertFalse(server.stop().contains("has successfully linked"));
	}

	@Test
	void forumlookupTellsWhatIsKnownAboutAName() throws Exception {
		StandinServer server = start("forumlookup");
		server.send("join steve", "@steve forumreg alice", "join alex", "forumlookup alice");
		server.await("[EnjinForumLink] \u00a7aalice is a valid user on the forum");
		server.send("@alex forumlookup steve");
		server.await("[to alex] \u00a7csteve is NOT a valid forum account\n"
				+ "[to alex] \u00a7asteve is a valid in-game account. steve is linked to alice on the forums");
		server.send("forumlookup alex");
		// An online player with no link shows as linked to [nobody].
		server.await("alex is linked to [nobody] on the forums");
		server.send("forumlookup nobody");
		// A name that is neither a forum account nor a known player gets this message.
		server.await("[EnjinForumLink] \u00a7cNo information can be found about nobody");
		server.stop();
	}

	@Test
	void anOverrideCountsAPlayerWhoseAccountIsGoneAsRegistered() throws Exception {
		StandinServer server = start("forumoverride");
		server.send("join steve", "@steve forumreg bob");
		// bob leaves the forum, so steve's link points at a gone account.
		Files.writeString(dir.resolve("users.txt"), "alice\n");
		server.send("forumrefresh");
		server.awaitAfter("forumlist", "[EnjinForumLink] alice\n");
		server.send("join steve", "forumoverride add steve");
		server.await("[INFO] [EnjinForumLink] An override has been added for steve\nmanuadd steve Member\n");
		server.send("join steve", "@steve forumoverride rem steve");
		server.await("[to steve] \u00a7aAn override has been removed for steve\nmanuadd steve Guest\n");
		// "give" is neither add nor rem, and add without a player is incomplete, so both print the
		// usage line.
		server.send("join steve", "forumoverride give steve", "forumoverride add");
		server.await("/forumoverride add|rem [player]\n/forumoverride add|rem [player]\n");
		// The joins at the start and after bob left remind, the one under the override does not,
		// and the one after its removal does: 3 reminders split the output into 4 parts.
		assertEquals(4, server.stop().split(REMINDER).length);
	}

	@Test
	void permissionsRefuseAPlayerWithoutTheNode() throws Exception {
		// --permissions loads the Permissions plug-in before this one.
		StandinServer server = start("permissions", "--permissions");
		Files.createDirectories(dir.resolve("plugins/Permissions"));
		// Written after start, since the permission check reads this file at each call.
		Files.writeString(dir.resolve("plugins/Permissions/config.yml"), "users:\n  steve: [EnjinForumLink.forumlist]\n");
		server.send("join alex", "join steve", "@alex forumlist", "@steve forumlist");
		// alex has no entry so is refused; steve's list holds the forumlist node.
		server.await("[to alex] \u00a7cYou do not have permission to do that\n[to steve] alice, bob\n");
		server.stop();
	}
}
