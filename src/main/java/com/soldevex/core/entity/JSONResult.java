/*
 * Plain holder for a parsed result: success flag, code, message and payload, defaulting to
 * failure.
 */
package com.soldevex.core.entity;

public class JSONResult {

	public boolean result = false;
	public String resultCode = null;
	public String msg = "";
	public Object data = null;

}
