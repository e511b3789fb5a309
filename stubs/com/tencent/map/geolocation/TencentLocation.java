// Stand-in for the Tencent location SDK (a device): a fix, read from an Android Location and, when
// the request asks for it, the Geocoder's Address for it.
package com.tencent.map.geolocation;

import android.location.Address;
import android.location.Location;

public class TencentLocation {

    public static final int ERROR_OK = 0;
    /** No fix: no provider enabled, no permission, or no provider has a fix yet. */
    public static final int ERROR_NO_FIX = 404;
    /** Coordinates as Android's providers give them. */
    public static final int COORDINATE_TYPE_WGS84 = 1;

    private final Location location;
    /** Null when not asked for or not found. */
    private final Address address;

    TencentLocation(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public float getBearing() {
        return location.getBearing();
    }

    /** The heading; Android gives only the bearing of the movement. */
    public double getDirection() {
        return location.getBearing();
    }

    public float getSpeed() {
        return location.getSpeed();
    }

    public long getTime() {
        return location.getTime();
    }

    public int getCoordinateType() {
        return COORDINATE_TYPE_WGS84;
    }

    /** The number of satellites in the fix, when its provider tells. */
    public int getGPSRssi() {
        return location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
    }

    /** Unknown: Android tells no area state. */
    public Integer getAreaStat() {
        return null;
    }

    /** Unknown: Android tells no indoor floor. */
    public String getIndoorBuildingFloor() {
        return null;
    }

    public String getAddress() {
        return address == null || address.getMaxAddressLineIndex() < 0 ? null : address.getAddressLine(0);
    }

    public String getNation() {
        return address == null ? null : address.getCountryName();
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    /** Unknown: Android's Address has no city code. */
    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return address == null ? null : address.getSubLocality();
    }

    public String getTown() {
        return address == null ? null : address.getSubAdminArea();
    }

    /** Unknown: Android's Address has no village. */
    public String getVillage() {
        return null;
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }

    public String getStreetNo() {
        return address == null ? null : address.getSubThoroughfare();
    }

    public String getName() {
        return address == null ? null : address.getFeatureName();
    }
}
