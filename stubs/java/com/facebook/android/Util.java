// Stand-in for the Facebook SDK's Util: only parseJson, which turns an error answer into a FacebookError.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.optString("error"));
		}
		return json;
	}
}
