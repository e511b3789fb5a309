/*
 * Tests the React Native map view manager registered as "RCTQQMapView" and the
 * "QQGeolocationModule" under Robolectric. Views are created through the manager as JS would, laid
 * out at 400 x 400 px and given props with updateProperties. Events bound for JS are read back
 * from ctx.jsCalls. Idling the main looper delivers the map load and lets the location request run
 * its time.
 */
package com.soldevex.reactnative.qqmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dralafen.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.soldevex.reactnaitve.qqmap.R;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class QQMapTest {

    private Activity activity;
    private ReactApplicationContext ctx;
    private ViewManager<MapView> manager;

    @Before
    @SuppressWarnings("unchecked")
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The application is a ReactApplication; its instance manager supplies the current React
        // context and the view manager by its registered name.
        ReactInstanceManager rim = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ctx = (ReactApplicationContext) rim.getCurrentReactContext();
        manager = rim.getViewManager("RCTQQMapView");
    }

    /** JS renders the view (400 x 400 px) and sets its props. */
    private MapView render(int tag, JavaOnlyMap props) {
        MapView view = manager.createView(tag, new ThemedReactContext(ctx, activity));
        // Exact specs give a 400 x 400 view whose centre is (200, 200), the point the tap tests
        // measure from.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        if (props != null) {
            manager.updateProperties(view, props);
        }
        return view;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JavaOnlyMap point(double latitude, double longitude, String title) {
        return JavaOnlyMap.of("latitude", latitude, "longitude", longitude, "title", title);
    }

    /** The params of each topChange of this type that the view sent to JS. */
    private List<ReadableMap> events(MapView view, String type) {
        List<ReadableMap> found = new ArrayList<>();
        // Each recorded call is an Object[]: the method name, the view id, the event name, and a
        // payload whose "type" picks the event and whose "params" are kept.
        for (Object[] call : ctx.jsCalls) {
            if ("receiveEvent".equals(call[0]) && call[1].equals(view.getId()) && "topChange".equals(call[2])
                    && type.equals(((ReadableMap) call[3]).getString("type"))) {
                found.add(((ReadableMap) call[3]).getMap("params"));
            }
        }
        return found;
    }

    private static ReadableMap last(List<ReadableMap> events) {
        return events.get(events.size() - 1);
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        // DOWN and UP share one downTime and follow at once, so the pair forms a tap, not a long
        // press.
        touch(view, MotionEvent.ACTION_UP, down, x, y);
    }

    @Test
    public void propsWaitForTheLoadThenTheMapParamApplies() {
        MapView view = render(7, JavaOnlyMap.of("zoom", 15, "mineLocation", point(31, 120, null), "mapParam",
                JavaOnlyMap.of("center", point(31, 121, null), "zoom", 12, "marker", point(31, 121, "Shop"))));
        TencentMap map = view.getMap();
        // Before idling nothing is loaded, and the props are not applied yet: the zoom is still
        // 10.
        assertTrue(events(view, "onMapLoaded").isEmpty());
        assertEquals(10, map.getZoomLevel());

        // Idling delivers the load: onMapLoaded fires once with null params, and the held props
        // are applied. The mapParam's zoom 12 ends up over the plain zoom 15.
        idle();
        assertEquals(1, events(view, "onMapLoaded").size());
        assertNull(events(view, "onMapLoaded").get(0));
        assertEquals(12, map.getZoomLevel());
        assertEquals(31, map.getMapCenter().getLatitude(), 0);
        // The own-location marker, with its userlocation icon, comes first, then the mapParam's
        // "Shop" marker.
        assertEquals(R.drawable.userlocation, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals("Shop", map.getMarkers().get(1).getTitle());
        ReadableMap status = last(events(view, "onMapStatusChangeFinish"));
        assertEquals(12, status.getDouble("zoom"), 0);
    }

    @Test
    public void propsAfterLoadMoveTheMapAndPlaceMarkers() {
        MapView view = render(8, null);
        idle();
        TencentMap map = view.getMap();
        manager.updateProperties(view, JavaOnlyMap.of("zoom", 14, "center", point(30.5, 114.3, null)));
        idle();
        ReadableMap status = last(events(view, "onMapStatusChangeFinish"));
        assertEquals(14, status.getDouble("zoom"), 0);
        assertEquals(114.3, status.getMap("target").getDouble("longitude"), 0);

        manager.updateProperties(view, JavaOnlyMap.of("marker", point(30.5, 114.3, "Shop")));
        manager.updateProperties(view, JavaOnlyMap.of("marker", point(30.6, 114.4, "Shop 2")));
        // A second marker prop replaces the first, so one marker remains, with the newer title and
        // position.
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Shop 2", marker.getTitle());
        assertEquals(30.6, marker.getPosition().getLatitude(), 0);

        manager.updateProperties(view, JavaOnlyMap.of("mineLocation", point(30.1, 114.1, null),
                "targetLocation", point(30.2, 114.2, "Target")));
        // mineLocation and targetLocation add one marker each, each with its own icon, told apart
        // here by latitude.
        assertEquals(3, map.getMarkers().size());
        for (Marker m : map.getMarkers().subList(1, 3)) {
            int icon = m.getPosition().getLatitude() == 30.1 ? R.drawable.userlocation : R.drawable.targetlocation;
            assertEquals(icon, m.getIcon().getResourceId());
        }

        // A map param without zoom moves only the centre.
        manager.updateProperties(view, JavaOnlyMap.of("mapParam", JavaOnlyMap.of("center", point(31, 121, null))));
        assertEquals(121, map.getMapCenter().getLongitude(), 0);
        assertEquals(14, map.getZoomLevel());

        // Unmounted, the map is destroyed; a view mounted again under the tag starts afresh.
        manager.onDropViewInstance(view);
        // Dropping the view clears its markers. A new view under the same tag 8 then loads and
        // takes markers normally.
        assertTrue(map.getMarkers().isEmpty());
        MapView again = render(8, null);
        idle();
        manager.updateProperties(again, JavaOnlyMap.of("marker", point(30.5, 114.3, "Shop")));
        assertEquals(1, again.getMap().getMarkers().size());
    }

    @Test
    public void centerOutsideTheRangesIsIgnored() {
        MapView view = render(9, null);
        idle();
        TencentMap map = view.getMap();
        // These centres are ignored: latitude 0, below 0 or above 90, and longitude 0, below 0 or
        // above 180. The boundary point (90, 180) below is accepted.
        double[][] ignored = {{0, 120}, {-30, 120}, {90.5, 120}, {30, 0}, {30, -120}, {30, 180.5}};
        for (double[] c : ignored) {
            manager.updateProperties(view, JavaOnlyMap.of("center", point(c[0], c[1], null)));
        }
        idle();
        assertTrue(events(view, "onMapStatusChangeFinish").isEmpty());
        manager.updateProperties(view, JavaOnlyMap.of("center", point(90, 180, null)));
        assertEquals(90, map.getMapCenter().getLatitude(), 0);
        assertEquals(180, map.getMapCenter().getLongitude(), 0);
    }

    @Test
    public void zoomButtonsStepByOneWithinTheBounds() {
        MapView view = render(10, null);
        idle();
        TencentMap map = view.getMap();
        View in = view.findViewById(R.id.soldevex_qqmap_zoom_in);
        View out = view.findViewById(R.id.soldevex_qqmap_zoom_out);
        // Each click changes the zoom by one: 10 to 11, then two outs bring it to 9.
        in.performClick();
        assertEquals(11, map.getZoomLevel());
        out.performClick();
        out.performClick();
        assertEquals(9, map.getZoomLevel());

        // At the maximum, zoom in has no effect; at the minimum, zoom out has none.
        manager.updateProperties(view, JavaOnlyMap.of("zoom", map.getMaxZoomLevel()));
        in.performClick();
        assertEquals(map.getMaxZoomLevel(), map.getZoomLevel());
        manager.updateProperties(view, JavaOnlyMap.of("zoom", map.getMinZoomLevel()));
        out.performClick();
        assertEquals(map.getMinZoomLevel(), map.getZoomLevel());
    }

    @Test
    public void tapsLongPressesAndMarkerTaps() {
        MapView view = render(11, null);
        idle();
        // The "Shop" marker sits at the centre, so a tap at (200, 200) lands on it.
        manager.updateProperties(view, JavaOnlyMap.of("zoom", 10, "center", point(30, 120, null),
                "marker", point(30, 120, "Shop")));
        manager.updateProperties(view, JavaOnlyMap.of("mineLocation", point(29.9, 120, null)));
        Marker shop = view.getMap().getMarkers().get(0);

        tap(view, 200, 200);
        ReadableMap click = last(events(view, "onMarkerClick"));
        assertEquals("Shop", click.getString("title"));
        assertEquals(30, click.getMap("position").getDouble("latitude"), 0);
        assertTrue(shop.isInfoWindowShown());

        // 100 px right of the centre at zoom 10: 100 / (256 * 2^10) of 360 degrees east.
        tap(view, 300, 200);
        ReadableMap point = last(events(view, "onMapClick"));
        assertEquals(30, point.getDouble("latitude"), 1e-9);
        // Worked: 100 * 360 / 262144 is about 0.1373 degrees east of 120; the latitude stays 30
        // because the tap is level with the centre.
        assertEquals(120 + 100 * 360.0 / (256 * 1024), point.getDouble("longitude"), 1e-9);
        // Tapping the map elsewhere hides the info window that was open.
        assertFalse(shop.isInfoWindowShown());

        long down = SystemClock.uptimeMillis();
        // The press is 100 px above the centre and is held past the long-press timeout on the
        // idled clock. The result is a long click north of the centre, at the same longitude.
        touch(view, MotionEvent.ACTION_DOWN, down, 200, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(view, MotionEvent.ACTION_UP, down, 200, 100);
        ReadableMap longClick = last(events(view, "onMapLongClick"));
        assertTrue(longClick.getDouble("latitude") > 30);
        assertEquals(120, longClick.getDouble("longitude"), 1e-9);

        // A marker without a title (84 px below the centre) is tapped but shows no info window.
        Marker mine = view.getMap().getMarkers().get(1);
        tap(view, 200, 284);
        // The marker tap reports an empty title rather than a missing one.
        assertEquals("", last(events(view, "onMarkerClick")).getString("title"));
        assertFalse(mine.isInfoWindowShown());
    }

    @Test
    public void oneEventEachCallWithoutAndWithAFix() {
        Context app = RuntimeEnvironment.getApplication();
        // The module is looked up by its registered name.
        GeolocationModule module = (GeolocationModule) ctx.getNativeModule("QQGeolocationModule");
        module.getCurrentPosition();
        // Ten seconds of looper time with no last known location yield one event: latitude 0,
        // reason "no fix yet".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<ReadableMap> fixes = positions();
        assertEquals(1, fixes.size());
        assertEquals(0, fixes.get(0).getDouble("latitude"), 0);
        assertEquals("no fix yet", fixes.get(0).getString("reason"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        // A GPS last-known location and a geocoder answer are set, so the second call reports the
        // fix with its city, address and reason "OK".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setLocality("Shanghai");
        address.setAddressLine(0, "1 Nanjing Road");
        shadowOf(TencentLocationManager.getInstance(app).getGeocoder()).setFromLocation(Collections.singletonList(address));
        module.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        fixes = positions();
        assertEquals(2, fixes.size());
        assertEquals(31.23, fixes.get(1).getDouble("latitude"), 0);
        assertEquals("Shanghai", fixes.get(1).getString("city"));
        assertEquals("1 Nanjing Road", fixes.get(1).getString("address"));
        assertEquals("OK", fixes.get(1).getString("reason"));
    }

    private List<ReadableMap> positions() {
        List<ReadableMap> found = new ArrayList<>();
        for (Object[] call : ctx.jsCalls) {
            // Module events are recorded as "emit", the event name, then the payload map.
            if ("emit".equals(call[0]) && "onGetCurrentLocationPosition".equals(call[1])) {
                found.add((ReadableMap) call[2]);
            }
        }
        return found;
    }
}
