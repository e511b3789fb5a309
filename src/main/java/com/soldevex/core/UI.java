/*
 * Runs work off the main thread and then runs an optional follow-up on this Handler's thread. Each
 * follow-up is stored in a map keyed by the worker handler, or by a message string, and is removed
 * when the matching message arrives. Errors are swallowed, so the follow-up still runs after a
 * failed worker.
 */
package com.soldevex.core;

import android.os.Handler;
import android.os.Message;

import com.soldevex.core.handler.ProcessHandler;

import java.util.HashMap;

public class UI extends Handler {
	private HashMap<Object, ProcessHandler> processHandlerMap = new HashMap<Object, ProcessHandler>();

	/**
	 * Always posts the worker back as msg.obj, even after an exception, so a registered follow-up
	 * is never left waiting.
	 */
	private class NonUiThread extends Thread {
		private ProcessHandler processHandler;

		public NonUiThread(ProcessHandler processHandler) {
			super("NonUiThread");
			this.processHandler = processHandler;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.obj = this.processHandler;
			try {
				processHandler.process();
			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (RuntimeException e) {
				System.gc();
			} catch (Exception e) {
				System.gc();
			}
			UI.this.sendMessage(msg);
		}
	}

	public void handler(ProcessHandler processHandler) {
		new NonUiThread(processHandler).start();
	}

	public void handler(ProcessHandler processHandler, ProcessHandler uiProcessHandler) {
		this.processHandlerMap.put(processHandler, uiProcessHandler);
		new NonUiThread(processHandler).start();
	}

	/**
	 * Keys compare by equals: a second call with an equal string replaces the first follow-up, so
	 * the first message runs the newer one and the second finds nothing.
	 */
	public void handler(String message, ProcessHandler uiProcessHandler) {
		this.processHandlerMap.put(message, uiProcessHandler);
		Message msg = new Message();
		msg.obj = message;
		this.sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			ProcessHandler processHandler = processHandlerMap.remove(msg.obj);
			if (processHandler != null)
				processHandler.process();
			msg.obj = null;
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (RuntimeException e) {
			System.gc();
		} catch (Exception e) {
			System.gc();
		}
	}
}
