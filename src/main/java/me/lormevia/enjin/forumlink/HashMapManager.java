/*
 * Saves and loads a Map with Java object serialization for the plugin's links.bin. saveMapToFile
 * writes the whole map, and loadMapFromFile returns a new empty HashMap when the file is absent.
 */
package me.lormevia.enjin.forumlink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class HashMapManager {
	
	/**
	 * Reserved map key under which EnjinForumLink stores the serialized overrides string.
	 */
	public static final String OVERIDE_KEY = "khgfOSTAFbdlfg875K";

	public static void saveMapToFile(String filePath, Map map) throws IOException {
		if (!new File(filePath).exists()) {
			try {
				new File(filePath).createNewFile();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
		try {
			// written beside the file first, so that a failed write leaves the last saved map in place
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(filePath + ".tmp"));
			oos.writeObject(map);
			oos.flush();
			oos.close();
			// Replaces the target with the finished temp file.
			Files.move(Paths.get(filePath + ".tmp"), Paths.get(filePath),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing; EnjinForumLink.onDisable catches it and logs a severe
			// message.
			throw e;
		}
	}

	@SuppressWarnings("rawtypes")
	public static Map loadMapFromFile(String filePath) throws IOException,
			ClassNotFoundException {
		if (!new File(filePath).exists()) {
			return new HashMap();
		}
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
				filePath));
		@SuppressWarnings("unchecked")
		Map map = (HashMap) ois.readObject();
		ois.close();
		return map;
	}
}
