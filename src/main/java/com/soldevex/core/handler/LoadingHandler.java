/*
 * Declares show and dismiss callbacks; implementers decide what they act on.
 */
package com.soldevex.core.handler;

public interface LoadingHandler {

	void show();

	void dismiss();
}
