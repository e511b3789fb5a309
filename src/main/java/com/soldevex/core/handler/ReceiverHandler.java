/*
 * Callback handed each received Intent; ReceiverLoaderHandler forwards its broadcasts here.
 */
package com.soldevex.core.handler;

import android.content.Intent;

public interface ReceiverHandler {

	void receiver(Intent intent);

}
