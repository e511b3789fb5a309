/*
 * Narrows JSONResultHandler's untyped payload to a JSONObject and hands it to the subclass's typed
 * handler.
 */
package com.soldevex.core.handler;

import org.json.JSONObject;

public abstract class JSONObjectHandler extends JSONResultHandler {

	@Override
	public void handler(boolean result, String resultCode, String msg,
			Object data) throws Exception {
		// Null passes through as null; any payload that is not a JSONObject throws
		// ClassCastException.
		JSONObject jsonData = data == null ? null : (JSONObject) data;
		handler(result, resultCode, msg, jsonData);
	}

	public abstract void handler(boolean result, String resultCode, String msg,
			JSONObject data) throws Exception;
}
