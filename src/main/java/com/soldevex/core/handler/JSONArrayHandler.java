/*
 * Narrows JSONResultHandler's untyped payload to a JSONArray and hands it to the subclass's typed
 * handler.
 */
package com.soldevex.core.handler;

import org.json.JSONArray;

public abstract class JSONArrayHandler extends JSONResultHandler {

	@Override
	public void handler(boolean result, String resultCode, String msg,
			Object data) throws Exception {
		// Null passes through as null; any payload that is not a JSONArray throws
		// ClassCastException.
		JSONArray jsonData = data == null ? null : (JSONArray) data;
		handler(result, resultCode, msg, jsonData);
	}

	public abstract void handler(boolean result, String resultCode, String msg,
			JSONArray data) throws Exception;
}
