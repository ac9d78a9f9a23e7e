package me.lormevia.enjin.forumlink;

/**
 * The repeating scheduled task; access denied cancels it by plugin.taskId.
 */
public class RefreshTask implements Runnable {

	private EnjinForumLink plugin;

	public RefreshTask(EnjinForumLink instance) {
		this.plugin = instance;
	}

	// fetches on its own thread, as /forumrefresh does, to keep the server's main thread free
	public void run() {
		new RefreshingThread(this.plugin).start();
	}
}
