/*
 * Receives the result code and message of a failed result.
 */
package com.soldevex.core.handler;

public interface ErrorHandler {

	void error(String resultCode, String msg);

}
