package com.milerix.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads one JSON value from a stream. The parsing is handed on to the platform's org.json, and
 * objects and arrays come back in this package's wrappers.
 */
public class JSONTokener {

	private final Reader reader;

	public JSONTokener(Reader reader) {
		this.reader = reader;
	}

	public Object nextValue() throws IOException, org.json.JSONException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		// Reads the whole stream before parsing, so memory grows with the input. The reader is
		// left open.
		for (int read; (read = reader.read(buffer)) != -1;) {
			text.append(buffer, 0, read);
		}
		// Parses only the first value, and text after it is ignored.
		Object value = new org.json.JSONTokener(text.toString()).nextValue();
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		// Strings, numbers, booleans and org.json's NULL come back unwrapped.
		return value;
	}
}
