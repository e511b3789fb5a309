/*
 * Parses a typed string into a JSONResult through JSONResultUtils and routes it. Successful
 * results go to the abstract four-argument handler, and failures go to error, which subclasses
 * supply from ErrorHandler.
 */
package com.soldevex.core.handler;

import android.annotation.SuppressLint;

import com.soldevex.core.entity.JSONResult;
import com.soldevex.core.util.JSONResultUtils;

@SuppressLint("DefaultLocale")
public abstract class JSONResultHandler implements StringHandler, ErrorHandler {


	@Override
	public void handler(String type, String str) throws Exception {
		JSONResult json = JSONResultUtils.handler(type, str);
		// Inside this branch json.result is true, so the handler's first argument is always true.
		if (json.result) {
			handler(json.result, json.resultCode, json.msg, json.data);
		} else {
			error(json.resultCode, json.msg);
		}
	}

	public abstract void handler(boolean result, String resultCode, String msg,
			Object data) throws Exception;
}
