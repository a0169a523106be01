/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls.
 */
package com.lamfire.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a properties file from the classpath root, as UTF-8.
 */
public class PropertiesUtils {

	public static Properties load(String resource, Class<?> cls) {
		InputStream in = cls.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalArgumentException("resource not found: " + resource);
		}
		Properties props = new Properties();
		try (InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
			props.load(reader);
		} catch (Exception e) {
			throw new IllegalArgumentException("resource not readable: " + resource, e);
		}
		return props;
	}

	public static Map<String, String> loadAsMap(String resource, Class<?> cls) {
		Map<String, String> map = new HashMap<String, String>();
		Properties props = load(resource, cls);
		for (String key : props.stringPropertyNames()) {
			map.put(key, props.getProperty(key));
		}
		return map;
	}
}
