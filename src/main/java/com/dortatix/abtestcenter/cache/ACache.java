package com.dortatix.abtestcenter.cache;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Strings kept for a number of seconds, one file a key under the app's cache directory. A file
 * holds the time it expires at, a line break, then the value.
 */
public class ACache {

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context context) throws FileNotFoundException {
		File dir = new File(context.getCacheDir(), "ACache");
		// isDirectory is checked first because mkdirs returns false when the directory already
		// exists.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new FileNotFoundException("can't make " + dir);
		}
		return new ACache(dir);
	}

	// keys are whole URLs, too long for a file name
	private File file(String key) {
		// Keys with equal hashCode share one file, so a later put for one replaces the other's
		// value.
		return new File(dir, String.valueOf(key.hashCode()));
	}

	/**
	 * @param saveTime seconds the value is kept; 0 keeps nothing
	 */
	public void put(String key, String value, int saveTime) {
		// Multiplying by 1000L keeps the product a long; 3600 s gives now + 3,600,000 ms. A
		// saveTime of 0 or less is already expired when read.
		String text = (System.currentTimeMillis() + saveTime * 1000L) + "\n" + value;
		try {
			Files.write(file(key).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignore) {
		}
	}

	/**
	 * @return the value, or null once expired or never put
	 */
	public String getAsString(String key) {
		File file = file(key);
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			int end = text.indexOf('\n');
			// The comparison is strict, so a read at the exact expiry time gives null.
			if (System.currentTimeMillis() < Long.parseLong(text.substring(0, end))) {
				return text.substring(end + 1);
			}
			// An expired file is removed; a missing file throws IOException, which also gives
			// null.
			file.delete();
		} catch (IOException ignore) {
		}
		return null;
	}
}
