/*
 * Thin wrapper over a platform org.json object that offers key checks, string and int reads, and
 * nested objects and arrays, which come back wrapped in this package's types again.
 */
package com.milerix.json;

import org.json.JSONException;

/**
 * A JSON object read by JSONTokener. getString gives numbers and booleans as text.
 */
public class JSONObject {

	private final org.json.JSONObject object;

	/**
	 * Package-private: only JSONTokener and the other wrapper create instances.
	 */
	JSONObject(org.json.JSONObject object) {
		this.object = object;
	}

	public boolean has(String name) {
		return object.has(name);
	}

	public String getString(String name) throws JSONException {
		// A missing key throws JSONException rather than giving null.
		return object.getString(name);
	}

	public int getInt(String name) throws JSONException {
		// Throws JSONException when the key is missing or its value cannot be read as an int.
		return object.getInt(name);
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		return new JSONObject(object.getJSONObject(name));
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		return new JSONArray(object.getJSONArray(name));
	}
}
