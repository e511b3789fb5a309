package com.soldevex.core.handler;

/**
 * Consumes a string tagged with a type; JSONResultHandler parses it as a JSON result.
 */
public interface StringHandler {
	void handler(String type, String str) throws Exception;
}
