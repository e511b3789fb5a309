// Stand-in for the Tencent location SDK (a device): hands on to Android's LocationManager (the
// providers' fixes) and Geocoder (the address of a fix). While a listener is registered it gets,
// at once and then every interval, the newest fix, or ERROR_NO_FIX and the reason.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentLocationManager {

    private static TencentLocationManager sInstance;

    private final Context context;
    private final LocationManager system;
    private final Geocoder geocoder;
    private final Map<TencentLocationListener, Registration> registrations = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context);
    }

    /** One manager per application. */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            sInstance = new TencentLocationManager(app);
        }
        return sInstance;
    }

    /** The Geocoder that gives fixes their address. */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    /**
     * Asks the enabled providers for fixes and reports to the listener on the caller's looper (the
     * main looper when the caller has none).
     */
    public void requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        removeUpdates(listener);
        Looper looper = Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper();
        Registration registration = new Registration(request, listener, new Handler(looper));
        registrations.put(listener, registration);
        try {
            for (String provider : system.getProviders(true)) {
                system.requestLocationUpdates(provider, request.getInterval(), 0f, registration, looper);
            }
        } catch (SecurityException e) {
            registration.failure = "no location permission";
        }
        registration.handler.post(registration);
    }

    public void removeUpdates(TencentLocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.handler.removeCallbacks(registration);
            system.removeUpdates(registration);
        }
    }

    /** The newest of the listener's fixes and the enabled providers' last known ones. */
    private Location newestFix(Location latest) {
        Location best = latest;
        for (String provider : system.getProviders(true)) {
            Location fix = system.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        return best;
    }

    private Address addressOf(Location fix) {
        try {
            List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    private class Registration implements Runnable, LocationListener {

        final TencentLocationRequest request;
        final TencentLocationListener listener;
        final Handler handler;
        Location latest;
        String failure;

        Registration(TencentLocationRequest request, TencentLocationListener listener, Handler handler) {
            this.request = request;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void onLocationChanged(Location location) {
            latest = location;
        }

        /** One report, then the next after the interval while still registered. */
        @Override
        public void run() {
            Location fix = failure == null ? newestFix(latest) : null;
            if (fix != null) {
                Address address = request.getRequestLevel() > 0 ? addressOf(fix) : null;
                listener.onLocationChanged(new TencentLocation(fix, address), TencentLocation.ERROR_OK, "OK");
            } else {
                String reason = failure != null ? failure
                        : system.getProviders(true).isEmpty() ? "no location provider enabled" : "no fix yet";
                listener.onLocationChanged(null, TencentLocation.ERROR_NO_FIX, reason);
            }
            if (registrations.get(listener) == this) {
                handler.postDelayed(this, request.getInterval());
            }
        }
    }
}
