/*
 * Loads config.properties from the classpath once at class initialization and serves its values by
 * key.
 */
package cn.com.dravazo.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProperManager {
	private static Properties properties = new Properties();

	static {
		try (InputStream in = ProperManager.class.getClassLoader().getResourceAsStream("config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getString(String key) {
		// Returns null for a key the file lacks.
		return properties.getProperty(key);
	}
}
