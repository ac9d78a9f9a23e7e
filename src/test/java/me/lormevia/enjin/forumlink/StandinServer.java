package me.lormevia.enjin.forumlink;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The stand-in Minecraft server with the plug-in, run as its own process in a working directory. */
class StandinServer {
	private final Process process;
	private final Thread reader;
	/**
	 * A StringBuffer, as the reader thread appends while the test thread reads.
	 */
	private final StringBuffer out = new StringBuffer();
	/**
	 * Where await starts looking: the output's length at the last send.
	 */
	private int mark = 0;

	StandinServer(Path dir, String... options) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "standin.MinecraftServer"));
		command.addAll(List.of(options));
		// Errors are merged in because java.util.logging prints its records to stderr.
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		reader = new Thread(() -> process.inputReader(StandardCharsets.UTF_8).lines().forEach(line -> out.append(line + "\n")));
		reader.start();
		// Waits, at most 10 seconds, until the plug-in reports being enabled.
		await("is now enabled");
	}

	/** A new working directory under target/. */
	static Path dir(String name) throws IOException {
		return Files.createTempDirectory(Files.createDirectories(Path.of("target", "servers")), name).toAbsolutePath();
	}

	/** Types console lines; await looks at what is printed after them. */
	void send(String... lines) throws IOException {
		mark = out.length();
		process.outputWriter().write(String.join("\n", lines) + "\n");
		process.outputWriter().flush();
	}

	void await(String text) throws InterruptedException {
		for (long start = System.currentTimeMillis(); out.indexOf(text, mark) < 0; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() - start < 10000, "\"" + text + "\" never came in:\n" + out);
		}
	}

	/** Types the line until what it prints holds text: for what the refresh, on its own thread, changes. */
	void awaitAfter(String line, String text) throws Exception {
		long start = System.currentTimeMillis();
		do {
			assertTrue(System.currentTimeMillis() - start < 10000, "\"" + text + "\" never came in:\n" + out);
			send(line);
			Thread.sleep(200);
		} while (out.indexOf(text, mark) < 0);
	}

	/** Stops the server; gives all that it printed. */
	String stop() throws Exception {
		send("stop");
		process.waitFor();
		// Waiting for the reader makes sure the last printed lines are in out.
		reader.join();
		return out.toString();
	}
}
