// Stand-in for the Hyphenate chat SDK (a vendor's chat service): the client, talking to the
// in-process EMServer. Asynchronous results and every listener event come on the SDK's own
// callback thread (one thread, in order), never on the UI thread, as with the SDK.
package com.hyphenate.chat;

import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

public class EMClient {
  private static EMClient instance;

  final EMServer server;
  private final ExecutorService callbackThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "EMClient-callbacks");
      t.setDaemon(true);
      return t;
    }
  });
  /** The logged-in user (kept until logout, as the SDK keeps its login on the device). */
  volatile String currentUser;
  private volatile boolean connected;
  private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
  private final EMChatManager chatManager = new EMChatManager(this);
  private final EMGroupManager groupManager = new EMGroupManager(this);
  private final EMChatRoomManager chatroomManager = new EMChatRoomManager(this);

  private EMClient(EMServer server) {
    this.server = server;
  }

  public static synchronized EMClient getInstance() {
    if (instance == null) {
      instance = new EMClient(EMServer.current());
    }
    return instance;
  }

  /** A fresh install: the next getInstance() makes a new client (EMServer.reset). */
  static synchronized void reset() {
    if (instance != null) {
      instance.callbackThread.shutdownNow();
    }
    instance = null;
  }

  /** Runs on the callback thread; a fault in a caller's callback is logged, as the SDK does. */
  void post(final Runnable task) {
    try {
      callbackThread.execute(new Runnable() {
        @Override
        public void run() {
          try {
            task.run();
          } catch (RuntimeException e) {
            Log.e("EMClient", "callback failed", e);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      // the client was reset
    }
  }

  <L> void post(final List<L> listeners, final Consumer<L> event) {
    post(new Runnable() {
      @Override
      public void run() {
        for (L listener : listeners) {
          event.accept(listener);
        }
      }
    });
  }

  String requireUser() throws HyphenateException {
    String user = currentUser;
    if (user == null) {
      throw new HyphenateException(EMServer.USER_NOT_LOGIN, "not logged in");
    }
    return user;
  }

  public void login(final String username, final String password, final EMCallBack callback) {
    post(new Runnable() {
      @Override
      public void run() {
        if (currentUser != null) {
          callback.onError(EMServer.USER_ALREADY_LOGIN, "already logged in as " + currentUser);
          return;
        }
        try {
          server.login(EMClient.this, username, password);
        } catch (HyphenateException e) {
          callback.onError(e.getErrorCode(), e.getMessage());
          return;
        }
        currentUser = username;
        connected = true;
        callback.onSuccess();
        for (EMConnectionListener listener : connectionListeners) {
          listener.onConnected();
        }
        List<EMMessage> offline = server.takeInbox(username);
        if (!offline.isEmpty()) {
          chatManager.receive(offline);
        }
      }
    });
  }

  /** unbindToken: the stand-in binds no push token to the account, so there is none to unbind. */
  public void logout(boolean unbindToken, final EMCallBack callback) {
    post(new Runnable() {
      @Override
      public void run() {
        if (currentUser == null) {
          callback.onError(EMServer.USER_NOT_LOGIN, "not logged in");
          return;
        }
        server.logout(EMClient.this);
        currentUser = null;
        connected = false;
        chatManager.clearMemory();
        groupManager.clearMemory();
        callback.onSuccess();
      }
    });
  }

  /** The server ended this connection. */
  void dropped(final int error) {
    post(new Runnable() {
      @Override
      public void run() {
        connected = false;
        for (EMConnectionListener listener : connectionListeners) {
          listener.onDisconnected(error);
        }
      }
    });
  }

  /** A message for user, unless this client no longer holds that login. */
  void deliver(final String user, final EMMessage message) {
    post(new Runnable() {
      @Override
      public void run() {
        if (user.equals(currentUser) && connected) {
          chatManager.receive(Collections.singletonList(message));
        } else {
          server.keepOffline(user, message);
        }
      }
    });
  }

  public boolean isLoggedInBefore() {
    return currentUser != null;
  }

  public boolean isConnected() {
    return connected;
  }

  public void addConnectionListener(EMConnectionListener listener) {
    connectionListeners.add(listener);
  }

  public void removeConnectionListener(EMConnectionListener listener) {
    connectionListeners.remove(listener);
  }

  public EMChatManager chatManager() {
    return chatManager;
  }

  public EMGroupManager groupManager() {
    return groupManager;
  }

  public EMChatRoomManager chatroomManager() {
    return chatroomManager;
  }
}
