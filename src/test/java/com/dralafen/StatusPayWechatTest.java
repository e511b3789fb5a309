/*
 * Robolectric tests for three small native pieces reached through the React context after
 * MainActivity is set up: the status bar module's constants and its light-text flag, the UnionPay
 * module's hand-off to the payment plugin, and the WeChat refresh broadcast.
 */
package com.dralafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.unionpay.UPPayAssistEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatusPayWechatTest {

    private MainActivity activity;
    private ReactContext context;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void statusBarConstantsAndTextColour() {
        // Looked up by its registered JS name rather than by class.
        StatusBarTextModule module = (StatusBarTextModule) context.getNativeModule("StatusBarTextColor");
        assertEquals(true, module.getConstants().get("VERSION"));
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // BAR_HEIGHT matches the platform's status_bar_height dimension in pixels.
        assertEquals(activity.getResources().getDimensionPixelSize(id), module.getConstants().get("BAR_HEIGHT"));

        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN); // the app's own flag stays
        module.changeStatusBarTextColor(true);
        // The change is applied only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Light text ORs the LIGHT_STATUS_BAR flag in; false clears only that flag, so FULLSCREEN
        // stays set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        module.changeStatusBarTextColor(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void unionPayStartsThePluginWithTheCurrentActivityAndIsUnpaid() {
        ((UnionPayModule) context.getNativeModule("UnionPay")).startPay("tn-1", "00");
        // UPPayAssistEx keeps the arguments of its last start, so the test can check that the
        // current activity, trade number and mode were passed through.
        assertSame(activity, UPPayAssistEx.lastActivity);
        assertEquals("tn-1", UPPayAssistEx.lastTn);
        assertEquals("00", UPPayAssistEx.lastMode);
        // The recorded result is a cancel, meaning nothing was paid.
        assertEquals(UPPayAssistEx.PAY_RESULT_CANCEL, UPPayAssistEx.lastPayResult);
    }

    @Test
    public void wechatRefreshBroadcastRegistersTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        // with no WeChat installed, the SDK's registerApp answers false and says why
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            // Passes if any log line under the SDK's tag reports the refusal.
            refused |= item.msg.startsWith("register app failed");
        }
        assertTrue(refused);
    }
}
