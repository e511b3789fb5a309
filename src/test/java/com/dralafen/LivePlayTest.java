/*
 * Drives LivePlayNativeModule through `jsToJava` the way JS calls it, with a layout made by the
 * LivePlayView manager. It checks each command's `ret`, the views added to the IPlayLayout, the
 * keep-screen-on window flag, and the events emitted to JS. A loopback ServerSocket gives an
 * address that accepts connections, and closing it first gives a refused port. `call` drains the
 * main looper so the callback has already run when `ret` is read. `awaitEvent` polls the recorded
 * jsCalls for up to 10 s, because player events come from other threads.
 */
package com.dralafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LivePlayTest {

    private Activity activity;
    private ReactContext ctx;
    private LivePlayNativeModule module;
    private LivePlayView viewManager;
    private IPlayLayout layout;
    private ServerSocket server;

    @Before
    public void startApp() throws Exception {
        // LivePlayManage is a process-wide singleton: each test starts from a fresh one.
        Field instance = LivePlayManage.class.getDeclaredField("mLivePlayManage");
        // The singleton field is private, so reflection opens it.
        instance.setAccessible(true);
        // The field is static, so the receiver is null. Clearing it before the activity starts
        // lets the app build a fresh instance.
        instance.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager rim = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ctx = rim.getCurrentReactContext();
        module = (LivePlayNativeModule) ctx.getNativeModule("LivePlayNativeModule");
        viewManager = (LivePlayView) rim.getViewManager("LivePlayView");
        // 7 is the view tag. The themed context pairs the React context with the activity, whose
        // window carries the keep-screen-on flag.
        layout = viewManager.createView(7, new ThemedReactContext((ReactApplicationContext) ctx, activity));
        // Port 0 picks a free port, bound to loopback only, with a backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void closeServer() throws Exception {
        // Runs after every test, including the one that has already closed the socket. A second
        // close has no effect.
        server.close();
    }

    @Test
    public void startPlayShowsTheVideoAndReportsBeginAndNetStatus() {
        String url = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/room1";
        // Type 0 with an rtmp URL is accepted, so `ret` is 0 and the player's video view goes into
        // the layout.
        assertEquals(0, call("startPlay", JavaOnlyMap.of("url", url, "type", 0)));
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof TXCloudVideoView);
        assertTrue(screenKeptOn());
        // The first onPlayEvent carries playStatus 1.
        assertEquals(1, awaitEvent("onPlayEvent").getInt("playStatus"));
        // The net status text names the address and port that the player reached.
        assertTrue(awaitEvent("LivePlayEvent").getString("onNetStatus").contains("127.0.0.1:" + server.getLocalPort()));

        assertEquals(0, call("pausePlay", JavaOnlyMap.of()));
        assertEquals(0, call("resumePlay", JavaOnlyMap.of()));
        // Stopping removes the video view and clears the flag. The repeat stop, pause and resume
        // that follow find no player and give -1.
        assertEquals(0, call("stopPlay", JavaOnlyMap.of("bool", true)));
        assertEquals(0, layout.getChildCount());
        assertFalse(screenKeptOn());
        assertEquals(-1, call("stopPlay", JavaOnlyMap.of("bool", true)));
        assertEquals(-1, call("pausePlay", JavaOnlyMap.of()));
        assertEquals(-1, call("resumePlay", JavaOnlyMap.of()));
    }

    @Test
    public void startPlayToAClosedPortReportsANetworkError() throws Exception {
        int port = server.getLocalPort();
        server.close();
        assertEquals(0, call("startPlay", JavaOnlyMap.of("url", "rtmp://127.0.0.1:" + port + "/live/x", "type", 0)));
        // With nothing listening, onPlayEvent reports playStatus 10 and no LivePlayEvent is
        // emitted.
        assertEquals(10, awaitEvent("onPlayEvent").getInt("playStatus"));
        assertNull(findEvent("LivePlayEvent"));
    }

    @Test
    public void playTypesZeroOneTwoAreTheSdksRtmpFlvAndMp4AndOthersFallBackToFlv() {
        String base = "http://127.0.0.1:" + server.getLocalPort();
        // Each row is {type, ret for the .flv URL, ret for the .mp4 URL}. For example, {2, -2, 0}
        // means type 2 refuses the flv and plays the mp4. Type 5 gives the same results as type 1.
        int[][] typeFlvMp4 = {{0, -2, -2}, {1, 0, -2}, {2, -2, 0}, {5, 0, -2}};
        for (int[] c : typeFlvMp4) {
            assertEquals("type " + c[0], c[1], playThenStop(base + "/live/a.flv", c[0]));
            assertEquals("type " + c[0], c[2], playThenStop(base + "/vod/a.mp4", c[0]));
        }
        // An rtmp URL plays with type 0.
        assertEquals(0, playThenStop("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/a", 0));
    }

    @Test
    public void preViewCommandThenStartPreviewShowsTheCameraThere() {
        // The preView command makes the layout the place where the camera preview is shown.
        sendCommand("preView");
        assertEquals(0, call("startPreview", JavaOnlyMap.of()));
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof TXCloudVideoView);
        assertTrue(screenKeptOn());
        // a play started and stopped meanwhile leaves the preview's view to stopPreview
        assertEquals(0, playThenStop("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/a", 0));
        // Stopping the preview clears the keep-screen-on flag.
        assertEquals(0, call("stopPreview", JavaOnlyMap.of("b", true)));
        assertFalse(screenKeptOn());
    }

    @Test
    public void startPreviewBeforeThePreviewLayoutWaitsForThePreViewCommand() {
        // Accepted with 0 even though no preview layout exists yet. Nothing is shown until the
        // preView command arrives.
        assertEquals(0, call("startPreview", JavaOnlyMap.of()));
        assertEquals(0, layout.getChildCount());
        sendCommand("preView");
        // The command shows the preview that was already waiting.
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof TXCloudVideoView);
    }

    @Test
    public void startPushPreviewsThenTheSdkRefusesThePushForWantOfALicence() {
        sendCommand("preView");
        JavaOnlyMap push = JavaOnlyMap.of("url", "rtmp://127.0.0.1:1935/live/me");
        // The first startPush only starts the preview in the layout and returns 0.
        assertEquals(0, call("startPush", push));
        assertTrue(layout.getChildAt(0) instanceof TXCloudVideoView);
        assertTrue(screenKeptOn());
        // The preview runs now, so the push reaches the SDK, which refuses it: no licence.
        assertEquals(-5, call("startPush", push));

        assertEquals(0, call("pausePusher", JavaOnlyMap.of()));
        assertEquals(0, call("resumePusher", JavaOnlyMap.of()));
        // quality 3 with adjustBitrate true is accepted while a pusher exists.
        assertEquals(0, call("setVideoQuality", JavaOnlyMap.of("quality", 3, "adjustBitrate", true)));
        assertEquals(0, call("switchCamera", JavaOnlyMap.of()));
        assertEquals(0, call("onOrientationChange", JavaOnlyMap.of("bool", false)));
        assertEquals(0, call("stopPush", JavaOnlyMap.of()));
        // Once stopPush has run, every pusher command finds no pusher and gives -1. Example:
        // switchCamera returns -1 where it returned 0 before.
        for (String cmd : new String[] {"stopPush", "pausePusher", "resumePusher", "switchCamera"}) {
            assertEquals(cmd, -1, call(cmd, JavaOnlyMap.of()));
        }
        assertEquals(-1, call("setVideoQuality", JavaOnlyMap.of("quality", 1, "adjustBitrate", false)));
        assertEquals(-1, call("onOrientationChange", JavaOnlyMap.of("bool", true)));
    }

    @Test
    public void keepScreenOnKeepsTheScreenOnAndAnUnknownCommandGivesZero() {
        assertFalse(screenKeptOn());
        // The command sets the window flag and returns 0. An unknown command also returns 0, not
        // an error.
        assertEquals(0, call("keepScreenOn", JavaOnlyMap.of()));
        assertTrue(screenKeptOn());
        assertEquals(0, call("noSuchCommand", JavaOnlyMap.of()));
    }

    private int playThenStop(String url, int type) {
        // Returns startPlay's `ret` but always stops afterwards, so each case starts without a
        // player.
        int ret = call("startPlay", JavaOnlyMap.of("url", url, "type", type));
        call("stopPlay", JavaOnlyMap.of("bool", true));
        return ret;
    }

    private void sendCommand(String name) {
        // The command id is looked up by name in the manager's commands map. The call passes no
        // arguments.
        viewManager.receiveCommand(layout, viewManager.getCommandsMap().get(name), null);
    }

    /** Calls jsToJava as JS does and returns the callback's ret. */
    private int call(String cmd, JavaOnlyMap params) {
        // A one-element array lets the anonymous Callback hand its map back to this method.
        final ReadableMap[] result = new ReadableMap[1];
        module.jsToJava(cmd, params, new Callback() {
            @Override
            public void invoke(Object... args) {
                result[0] = (ReadableMap) args[0];
            }
        });
        // The callback is posted to the main looper. If it has not run, result[0] stays null and
        // `getInt` throws.
        idle();
        return result[0].getInt("ret");
    }

    private ReadableMap awaitEvent(String name) {
        // The 10 s budget covers events that the player reports from its own threads.
        long deadline = System.currentTimeMillis() + 10000;
        ReadableMap event;
        while ((event = findEvent(name)) == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (event == null) {
            throw new AssertionError("no " + name);
        }
        return event;
    }

    private ReadableMap findEvent(String name) {
        idle();
        // Each recorded call is {method, event name, payload}. The first match is returned, so a
        // repeated event yields its earliest payload.
        for (Object[] call : ctx.jsCalls) {
            if ("emit".equals(call[0]) && name.equals(call[1])) {
                return (ReadableMap) call[2];
            }
        }
        return null;
    }

    private boolean screenKeptOn() {
        // Checks only the keep-screen-on bit of the activity window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
