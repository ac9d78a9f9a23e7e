/*
 * Keeps the plugin settings in a YAML file under plugins/ForumLink and copies them into static
 * fields that the other classes read directly. configCheck creates the folder, then either writes
 * defaults through generateConfig or loads the existing file through readConfig. generateConfig
 * ends by calling readConfig, so once configCheck returns normally the static fields hold the
 * file's values. Every setValue and getter reloads the whole file from disk, so each write is a
 * full load, set and save.
 */
package me.lormevia.enjin.forumlink;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigFile {

	private EnjinForumLink plugin;
	private String folderPath = "plugins/ForumLink";
	/**
	 * Relative to the server's working directory, matching folderPath.
	 */
	public File file = new File(folderPath + "/config.yml");

	// Config Settings
	static String promoteCmd = "";
	/**
	 * Static so that EFLListener, EnjinForumLink and RefreshingThread can read them without a
	 * ConfigFile reference; these initial values hold only until readConfig replaces them.
	 */
	static String noExistingAcctMsg = "That is not an existing forum account!";
	static String alreadyInUseMsg = "That forum account has already been registered to %n";
	static String forumUrl = "http://forum.example";
	static boolean logRegisters = false;
	static boolean showRegisterMsg = true;
	static int refreshTime = 60;

	public ConfigFile(EnjinForumLink instance) {
		this.plugin = instance;
	}

	public void configCheck() {
		new File(folderPath).mkdir();
		if (!this.file.exists()) {
			try {
				this.file.createNewFile();
				generateConfig();
				return;
			} catch (Exception err) {
				err.printStackTrace();
			}
		} else {
			readConfig();
			return;
		}
	}

	/**
	 * The file is read back before each set, so keys written by earlier setValue calls survive the
	 * save.
	 */
	private void setValue(String key, Object value) {
		YamlConfiguration yml = loadConfig();
		yml.set(key, value);
		try {
			yml.save(this.file);
		} catch (IOException err) {
			err.printStackTrace();
		}
	}

	private Boolean getBoolean(String key) {
		YamlConfiguration yml = loadConfig();
		// A missing key reads as true, not false.
		return yml.getBoolean(key, true);
	}

	private String getString(String key) {
		YamlConfiguration yml = loadConfig();
		return yml.getString(key);
	}

	private YamlConfiguration loadConfig() {
		try {
			YamlConfiguration yml = new YamlConfiguration();
			yml.load(this.file);
			return yml;
		} catch (Exception err) {
			err.printStackTrace();
		}
		return null;
	}

	/**
	 * Each key is written as its own load and save; the header is added last, then readConfig
	 * pulls the new values into the static fields.
	 */
	private void generateConfig() {

		this.plugin.logger
				.info("[EnjinForumLink] Generating Config File...");

		setValue("Messages.no-existing-forum-acct-msg",
				"That is not an existing forum account! Remember, it is case sensitive!");

		setValue("General.forum-url", "http://www.myforum.com");

		setValue("General.log-registers", false);

		setValue("Messages.forum-acct-already-in-use",
				"That forum account has already been registered to %n");

		setValue("General.promote-cmd", "/manuadd %n Member");

		setValue("General.refresh-time-in-seconds", 60);

		setValue("Messages.show-join-msg", true);

		setValue("Messages.show-new-register-msg", true);

		setValue("General.case-sensitive", true);

		YamlConfiguration yml = loadConfig();
		yml.options()
				.header("This is the Example Craft Forum Link configuration file \n NOTE: This plugin will NOT work without the Enjin API enabled! \n To enable the Enjin API go to Site Admin>Settings>Enjin API>Enable");
		try {
			yml.save(this.file);
		} catch (IOException err) {
			err.printStackTrace();
		}
		readConfig();
		this.plugin.logger
				.info("[EnjinForumLink] Config File Generated Successfully!");
	}

	/**
	 * If any read throws, the file is deleted and rebuilt with defaults, and the loop reads again;
	 * it stops only once every read passes.
	 */
	private void readConfig() {
		boolean fine = false;

		while (!fine) {
			try {
				noExistingAcctMsg = getString("Messages.no-existing-forum-acct-msg");

				logRegisters = getBoolean("General.log-registers");

				forumUrl = getString("General.forum-url");

				alreadyInUseMsg = getString("Messages.forum-acct-already-in-use");

				// getInt yields 0 for a missing key rather than throwing, so this read never
				// triggers the rebuild.
				refreshTime = loadConfig().getInt(
						"General.refresh-time-in-seconds");

				showRegisterMsg = getBoolean("Messages.show-new-register-msg");

				promoteCmd = getString("General.promote-cmd");

				// ALWAYS THE LAST THING TO BE READ
				getBoolean("General.case-sensitive").booleanValue();

				// Reached only when no read above threw; the case-sensitive value is fetched but
				// not stored.
				fine = true;
			} catch (Exception e) {
				regenConfig();
			}
		}
	}

	/**
	 * Deleting first discards any unreadable content before generateConfig writes fresh keys into
	 * the new empty file.
	 */
	public void regenConfig() {
		this.file.delete();
		try {
			this.file.createNewFile();
		} catch (IOException err) {
			err.printStackTrace();
		}
		this.plugin.logger
				.info("[EnjinForumLink] Re-Generating Config File...");
		generateConfig();
		this.plugin.logger
				.info("[EnjinForumLink] Config File Re-Generated Successfully!");
	}

}
