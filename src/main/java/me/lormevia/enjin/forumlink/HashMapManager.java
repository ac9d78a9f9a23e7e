package me.lormevia.enjin.forumlink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class HashMapManager {
	
	public static final String OVERIDE_KEY = "khgfOSTAFbdlfg875K";

	public static void saveMapToFile(String filePath, Map map) {
		if (!new File(filePath).exists()) {
			try {
				new File(filePath).createNewFile();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
		try {
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(filePath));
			oos.writeObject(map);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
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
