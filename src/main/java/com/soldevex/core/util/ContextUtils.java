package com.soldevex.core.util;

import android.content.Context;
import android.content.Intent;

public class ContextUtils {

	/**
	 * Sends the action as a broadcast, with one string extra when key is given.
	 */
	public static void broadcast(Context context, String action, String key, String value) {
		Intent intent = new Intent(action);
		if (key != null) {
			intent.putExtra(key, value);
		}
		context.sendBroadcast(intent);
	}
}
