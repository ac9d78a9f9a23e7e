/*
 * Downloads from the URL given at construction and writes the bytes over an existing file at the
 * given path. download requires the target file to exist, copies the stream in 1024-byte chunks
 * and closes both streams in its finally block. isUpdateAvailable returns false for any input.
 */
package me.lormevia.enjin.forumlink;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Updater {
	
	private String url = "";
	private Logger logger = Logger.getLogger("Minecraft");

	/**
	 * The plugin instance is accepted but not stored.
	 */
	public Updater(EnjinForumLink instance, String url){
		this.url = url;
	}

	/**
	 * Throws IllegalArgumentException when the file is missing; network and file errors are
	 * printed or logged rather than rethrown.
	 */
	public void download(String path) {
		File file = new File(path);
		if(!file.exists()){
			throw new IllegalArgumentException("The file has to be created. Path given: " + path);
		}
		
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {
			in = new BufferedInputStream(new URL(url).openStream());
			fout = new FileOutputStream(file.getPath());

			final byte data[] = new byte[1024];
			int count;
			int i = 0;
			while ((count = in.read(data, 0, 1024)) != -1) {
				// Logs the chunk count times ten before each write, e.g. the first chunk logs 0%
				// and the twelfth logs 110%.
				logger.info("[EnjinForumLink] Progress: " + (i*10) + "%");
				fout.write(data, 0, count);
				i++;
			}
		} catch (FileNotFoundException err) {
			err.printStackTrace();
		} catch (UnknownHostException err) {
			logger.log(Level.SEVERE, "Unable to download update from the internet. Please request a manual download from examplemaintainer.");
		} catch (IOException err) {
			err.printStackTrace();
		} finally {			
			try {
				if (in != null) {
					in.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException err) {
				err.printStackTrace();
			}
		}

	}
	
	public boolean isUpdateAvailable(String pluginVersion){
		return false;
	}
}
