/*
 * Wraps a platform org.json array so that its elements come back as this package's JSONObject;
 * only the length and object lookup by index are offered.
 */
package com.milerix.json;

import org.json.JSONException;

/**
 * A JSON array read by JSONTokener.
 */
public class JSONArray {

	private final org.json.JSONArray array;

	/**
	 * Package-private: only code in this package wraps arrays.
	 */
	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return new JSONObject(array.getJSONObject(index));
	}
}
