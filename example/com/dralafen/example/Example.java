/*
 * Starts the app under Robolectric the way a device would, then plays the part of JS against the
 * native modules and prints each callback and each emit. It first prints the StatusBarTextColor
 * constants. Next it drives NetNativeModule against a local ChatServer, calling init before
 * connect. Then it registers two EMServer users and drives OpenNativeModule through a login, a
 * send and an incoming text. The module calls return at once and their results arrive later, so
 * `run` is called between steps to let them surface. It ends the net session before closing the
 * server.
 */
package com.dralafen.example;

import android.os.Looper;

import com.dralafen.MainActivity;
import com.dralafen.NetNativeModule;
import com.dralafen.OpenNativeModule;
import com.dralafen.server.ChatServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.hyphenate.chat.EMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would, then plays JS: calls a few of the modules that the host made
 * and prints what they called back and emitted. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Builds a Callback that prints its name and every argument it receives, so each async answer
     * can be told apart in the output.
     */
    private static Callback print(final String name) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                System.out.println("  " + name + " called back " + Arrays.toString(args));
            }
        };
    }

    /** Lets the app's threads and the main looper run for a while. */
    private static void run(long millis) throws InterruptedException {
        // Polls until the deadline: for 1500 it drains the main looper about every 50 ms, roughly
        // 30 times.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs whatever the app's own threads have posted to the main looper, such as
            // callbacks and emits to JS.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        // `setup()` creates, starts and resumes the activity, which brings up the React host and
        // its modules.
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext js = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // `getNativeModule` is typed as NativeModule, so `getConstants` is reached through
        // reflection on the concrete class.
        System.out.println("started; StatusBarTextColor constants: "
                + js.getNativeModule("StatusBarTextColor").getClass().getMethod("getConstants")
                .invoke(js.getNativeModule("StatusBarTextColor")));

        // Port 0 lets the server bind a free port, and `getPort` reports the one it got.
        ChatServer chat = new ChatServer(0).start();
        System.out.println("NetNativeModule: init(\"1001\"), connect to the chat server on port " + chat.getPort());
        NetNativeModule net = (NetNativeModule) js.getNativeModule("NetNativeModule");
        // `init` must come before `connect`, because a connect made without a uid gets no replies.
        net.init("1001");
        net.connect("127.0.0.1", chat.getPort());
        // Gives the connection time to register before the status and send calls are made.
        run(1500);
        net.getConnetStatus(print("getConnetStatus"));
        net.sendMsg("1001", "hello", print("sendMsg"));
        run(1500);

        System.out.println("OpenNativeModule: imLogin(\"alice\"), sendMessage to bob");
        // Both accounts must exist on EMServer before alice logs in and sends to bob.
        EMServer.register("alice", "secret");
        EMServer.register("bob", "secret");
        OpenNativeModule im = (OpenNativeModule) js.getNativeModule("OpenNativeModule");
        im.imLogin("alice", "secret", print("imLogin"), print("imLogin error"));
        run(500);
        im.sendMessage("hi bob", "bob", 0, print("sendMessage"), print("sendMessage error"));
        run(500);
        // Plays bob sending to alice, so the logged-in module receives a text and emits it to JS.
        EMServer.sendText("bob", "alice", "hi alice");
        run(500);

        System.out.println("emitted to JS:");
        // Each entry is one recorded call into JS, with the method name first and then its
        // arguments.
        for (Object[] call : js.jsCalls) {
            System.out.println("  " + Arrays.toString(call));
        }
        // The session is ended before the server closes, so the closed socket is not seen as a
        // dropped link.
        net.destInit();
        chat.close();
    }
}
