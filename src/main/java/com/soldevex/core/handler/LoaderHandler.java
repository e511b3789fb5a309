/*
 * Declares a load callback and a matching unload callback; ReceiverLoaderHandler implements them
 * as register and unregister.
 */
package com.soldevex.core.handler;

public interface LoaderHandler {

	void load();

	void unload();

}
