package com.soldevex.reactnative.qqmap;

import com.facebook.react.bridge.ReadableMap;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;

/**
 * Markers from JS maps {latitude, longitude, title}.
 */
public class MarkerUtil {

    /**
     * Adds a marker with the map's default icon; null when the map has no latitude or longitude.
     */
    public static Marker addMarker(MapView mapView, ReadableMap marker) {
        return addMarker(mapView, marker, 0);
    }

    /**
     * Adds a marker drawn with the drawable icon (0: the default icon); null when the map has no
     * latitude or longitude.
     */
    public static Marker addMarker(MapView mapView, ReadableMap marker, int icon) {
        LatLng position = position(marker);
        if (null == position) {
            return null;
        }
        MarkerOptions options = new MarkerOptions().position(position).title(title(marker));
        if (icon != 0) {
            options.icon(BitmapDescriptorFactory.fromResource(icon));
        }
        return mapView.getMap().addMarker(options);
    }

    /**
     * Moves the marker and changes its title, each when the map has it.
     */
    public static void updateMarker(Marker m, ReadableMap marker) {
        LatLng position = position(marker);
        if (null != position) {
            m.setPosition(position);
        }
        if (marker.hasKey("title")) {
            m.setTitle(title(marker));
        }
    }

    private static LatLng position(ReadableMap marker) {
        if (!marker.hasKey("latitude") || marker.isNull("latitude")
                || !marker.hasKey("longitude") || marker.isNull("longitude")) {
            return null;
        }
        return new LatLng(marker.getDouble("latitude"), marker.getDouble("longitude"));
    }

    /** The title, or "" when there is none: the marker click reads its length. */
    private static String title(ReadableMap marker) {
        if (!marker.hasKey("title") || marker.isNull("title")) {
            return "";
        }
        return marker.getString("title");
    }
}
