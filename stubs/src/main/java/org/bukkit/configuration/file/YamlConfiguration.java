/* Stand-in for Bukkit's YamlConfiguration: a settings file read and written by SnakeYAML, where a dotted key names nested sections. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
	private Map<String, Object> root = new LinkedHashMap<>();
	private final Options options = new Options();

	public static class Options {
		private String header;

		public Options header(String header) {
			this.header = header;
			return this;
		}
	}

	public Options options() {
		return options;
	}

	/** Throws when the file is not YAML, or not a map of settings. */
	@SuppressWarnings("unchecked")
	public void load(File file) throws IOException {
		// Text that is not YAML, or whose top is not a map, ends in an unchecked SnakeYAML
		// exception or ClassCastException here, unlike Bukkit, which throws
		// InvalidConfigurationException.
		try (Reader reader = new FileReader(file)) {
			Object data = new Yaml().load(reader);
			root = data == null ? new LinkedHashMap<>() : (Map<String, Object>) data;
		}
	}

	public void save(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		if (options.header != null) {
			for (String line : options.header.split("\n")) {
				text.append("# ").append(line).append('\n');
			}
		}
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), text.append(new Yaml(dumper).dump(root)));
	}

	@SuppressWarnings("unchecked")
	public void set(String key, Object value) {
		String[] parts = key.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < parts.length - 1; i++) {
			section = (Map<String, Object>) section.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
		}
		section.put(parts[parts.length - 1], value);
	}

	private Object get(String key) {
		Object value = root;
		for (String part : key.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
		}
		return value;
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String key, boolean def) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
