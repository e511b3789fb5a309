package com.soldevex.core.handler;

/**
 * Declares callbacks to query a cancel flag and to set it.
 */
public interface StatusHandler {

	boolean isCancel();

	void status(boolean cancel);

}
