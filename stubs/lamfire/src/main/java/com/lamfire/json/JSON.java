/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls; the JSON work is handed on to Jackson.
 */
package com.lamfire.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;

/**
 * A JSON object as a mutable map. Parsing ignores fields the target class does not have.
 */
public class JSON extends LinkedHashMap<String, Object> {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static JSON fromJavaObject(Object obj) {
		return MAPPER.convertValue(obj, JSON.class);
	}

	public static JSON fromJSONString(String json) {
		return toJavaObject(json, JSON.class);
	}

	public static String toJSONString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T toJavaObject(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, cls);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String toJSONString() {
		return toJSONString(this);
	}
}
