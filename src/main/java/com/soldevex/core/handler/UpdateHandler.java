/*
 * Callbacks for a typed string update and for length-against-maximum progress.
 */
package com.soldevex.core.handler;

public interface UpdateHandler {

	void update(String type, String str);

	void progress(int length, int max);

}
