/*
 * Declares a single no-argument callback named process, with no result.
 */
package com.soldevex.core.handler;

public interface ProcessHandler {

	void process();

}
