// Stand-in for the HMS push agent (Huawei's push service, which needs the HMS core app on the
// device): connect answers its handler with success, and a token request is accepted once
// connected. Handlers are answered on the main thread.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {
  private static final int SUCCESS = 0;
  /** A request before a connection. */
  private static final int NOT_CONNECTED = -1005;

  private static volatile boolean connected;

  private HMSAgent() {
  }

  private static void answer(Runnable answer) {
    new Handler(Looper.getMainLooper()).post(answer);
  }

  public static void connect(Activity activity, final ConnectHandler callback) {
    connected = true;
    answer(new Runnable() {
      @Override
      public void run() {
        callback.onConnect(SUCCESS);
      }
    });
  }

  public static final class Push {
    private Push() {
    }

    public static void getToken(final GetTokenHandler handler) {
      final int rst = connected ? SUCCESS : NOT_CONNECTED;
      answer(new Runnable() {
        @Override
        public void run() {
          handler.onResult(rst);
        }
      });
    }
  }
}
