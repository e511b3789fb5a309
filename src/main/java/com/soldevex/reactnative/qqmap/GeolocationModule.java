/*
 * Gives JavaScript a position lookup through the Tencent location SDK. The first
 * getCurrentPosition call creates the location manager and request lazily, then registers this
 * module as the listener. onLocationChanged turns the result into a map, sends it as the
 * onGetCurrentLocationPosition event and unregisters, so each request ends after its first
 * callback.
 */
package com.soldevex.reactnative.qqmap;

import android.os.HandlerThread;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class GeolocationModule extends BaseModule implements TencentLocationListener {

    private HandlerThread mThread;

    private TencentLocationManager mLocationManager;
    private TencentLocationRequest mRequest;

    public GeolocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to find this module among the native modules.
        return "QQGeolocationModule";
    }

    /**
     * Runs from the first getCurrentPosition call; mLocationManager still being null is the sign
     * that it hasn't run yet.
     */
    private void init() {

        // The thread name gets a random suffix from 0 to 9, e.g. "soldevex_qq_map7".
        mThread = new HandlerThread("soldevex_qq_map" + (int) (Math.random() * 10));
        mThread.start();
        // The manager is the SDK's shared instance for the application context.
        mLocationManager = TencentLocationManager.getInstance(context.getApplicationContext());
        mRequest = TencentLocationRequest.create();
        mRequest.setRequestLevel(3);
        mRequest.setInterval(3000);

    }

    /**
     * getCurrentPosition
     **/
    @ReactMethod
    public void getCurrentPosition() {
        // Lazy setup keeps the SDK untouched until JavaScript first asks for a position.
        if (null == mLocationManager) {
            init();
        }
        mLocationManager.requestLocationUpdates(mRequest, this);
    }

    /**
     * geocode
     *
     * @param city
     * @param address
     **/
    @ReactMethod
    public void geocode(String city, String address) {
    }

    /**
     * reverseGeoCode
     *
     * @param latitude  {double}
     * @param longitude {double}
     **/
    @ReactMethod
    public void reverseGeoCode(double latitude, double longitude) {
    }

    /**
     * reverseGeoCodeGPS
     *
     * @param latitude  {double}
     * @param longitude {double}
     **/
    @ReactMethod
    public void reverseGeoCodeGPS(double latitude, double longitude) {
    }


    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {

        WritableMap params = Arguments.createMap();
        // Latitude and longitude are written first with 0.0 so the event always carries both keys,
        // even on failure; on success they are overwritten by the real fix.
        params.putDouble("latitude", 0.0D);
        params.putDouble("longitude", 0.0D);
        // On any other error code only latitude, longitude (both 0.0) and reason are sent, so
        // JavaScript has to look at reason or the coordinates to tell a failure apart.
        if (error == TencentLocation.ERROR_OK) {
            //定位成功
            params.putDouble("altitude", tencentLocation.getAltitude());
            params.putDouble("accuracy", tencentLocation.getAccuracy());
            params.putString("address", tencentLocation.getAddress());
            params.putString("city", tencentLocation.getCity());
            params.putDouble("direction", tencentLocation.getDirection());
            params.putString("indoorBuildingFloor", tencentLocation.getIndoorBuildingFloor());
            params.putDouble("latitude", tencentLocation.getLatitude());
            params.putDouble("longitude", tencentLocation.getLongitude());
            Integer i = tencentLocation.getAreaStat();
            // getAreaStat returns an Integer that can be null, and putInt takes an int, so null is
            // mapped to 0 instead of being unboxed.
            params.putInt("areaStat", i == null ? 0 : i);
            params.putDouble("bearing", tencentLocation.getBearing());
            params.putInt("coordinateType", tencentLocation.getCoordinateType());
            params.putInt("GPSRssi", tencentLocation.getGPSRssi());
            params.putDouble("speed", tencentLocation.getSpeed());
            // The time is sent as a double because the bridge map has no long type.
            params.putDouble("time", tencentLocation.getTime());
            params.putString("cityCode", tencentLocation.getCityCode());
            params.putString("district", tencentLocation.getDistrict());
            params.putString("name", tencentLocation.getName());
            params.putString("nation", tencentLocation.getNation());
            params.putString("province", tencentLocation.getProvince());
            params.putString("street", tencentLocation.getStreet());
            params.putString("streetNo", tencentLocation.getStreetNo());
            params.putDouble("speed", tencentLocation.getSpeed());
            params.putString("town", tencentLocation.getTown());
            params.putString("village", tencentLocation.getVillage());
        }
        params.putString("reason", reason);
        // onGetCurrentLocationPosition
        sendEvent("onGetCurrentLocationPosition", params);

        // Removing the listener after the first callback makes the request one-shot; another
        // position needs another getCurrentPosition call.
        mLocationManager.removeUpdates(this);

    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }
}
