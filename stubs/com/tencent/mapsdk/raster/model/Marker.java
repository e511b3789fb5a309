// Stand-in for the Tencent raster map SDK (a renderer): a marker on a map, with its info window.
package com.tencent.mapsdk.raster.model;

import android.view.View;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.map.TencentMap;

public class Marker {

    private final TencentMap map;
    private LatLng position;
    private String title;
    private final BitmapDescriptor icon;
    /** The info window's view while it is shown, else null. */
    private View infoWindow;

    /** Made by {@link TencentMap#addMarker(MarkerOptions)}. */
    public Marker(TencentMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (infoWindow instanceof TextView) {
            ((TextView) infoWindow).setText(title);
        }
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Shows the window the map's InfoWindowAdapter gives, or, when it gives none, the default window:
     * the title as text.
     */
    public void showInfoWindow() {
        if (infoWindow != null) {
            return;
        }
        TencentMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = adapter == null ? null : adapter.getInfoWindow(this);
        if (view == null) {
            TextView text = new TextView(map.getMapView().getContext());
            text.setText(title);
            view = text;
        }
        infoWindow = view;
    }

    /** Takes the window away and tells the adapter it was detached. */
    public void hideInfoWindow() {
        View view = infoWindow;
        if (view == null) {
            return;
        }
        infoWindow = null;
        TencentMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            adapter.onInfoWindowDettached(this, view);
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }
}
