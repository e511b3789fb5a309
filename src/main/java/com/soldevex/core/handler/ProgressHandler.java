/*
 * Callback that reports progress as a current length against a maximum.
 */
package com.soldevex.core.handler;

public interface ProgressHandler {

	void progress(int length, int max);

}
