/*
 * Wraps a ReceiverHandler in a BroadcastReceiver whose lifetime follows the LoaderHandler calls.
 * load registers it on the stored context for the one action string, and every matching broadcast
 * is forwarded to the handler. unload unregisters it, so it belongs after load.
 */
package com.soldevex.core.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ReceiverLoaderHandler extends BroadcastReceiver implements
		LoaderHandler {
	private Context context;
	private String filter;
	private ReceiverHandler handler;

	public ReceiverLoaderHandler(Context context, String filter,
			ReceiverHandler handler) {
		super();
		this.context = context;
		this.filter = filter;
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Exceptions and OutOfMemoryError from the handler are swallowed, so a failing
			// callback does not escape onReceive.
			handler.receiver(intent);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

	@Override
	public void load() {
		try {
			context.registerReceiver(this, new IntentFilter(filter));
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

	@Override
	public void unload() {
		try {
			// Android throws IllegalArgumentException for a receiver that is not registered; it is
			// swallowed, so unload without load, or twice, is silent.
			context.unregisterReceiver(this);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

}
