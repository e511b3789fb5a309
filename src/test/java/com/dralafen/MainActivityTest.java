/*
 * Starts MainActivity under Robolectric and checks that React wiring is in place. It verifies that
 * the current activity and the two static fields on MainActivity point at the live objects, and
 * that each expected module and view manager can be found under its JS name.
 */
package com.dralafen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithEveryModuleAndViewManagerUnderItsJsName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ReactContext context = host.getCurrentReactContext();

        // React's current activity must be the one started, and `onCreate` must have stored the
        // same one in `myActivity`.
        assertSame(activity, context.getCurrentActivity());
        assertSame(activity, MainActivity.myActivity);
        // `myContext` is set by OpenNativeModule, so this also shows that module was created.
        assertSame(context, MainActivity.myContext);
        for (String module : new String[] {"NetNativeModule", "OpenNativeModule", "LivePlayNativeModule",
                "StatusBarTextColor", "UnionPay", "QQMapModule", "QQGeolocationModule"}) {
            assertNotNull(module, context.getNativeModule(module));
        }
        assertNotNull(host.getViewManager("LivePlayView"));
        // The map view manager comes from QQMapPackage.
        assertNotNull(host.getViewManager("RCTQQMapView"));
    }
}
