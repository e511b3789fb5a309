// Stand-in for the Tencent raster map SDK (a renderer): the map's state (centre, zoom within its
// bounds, markers), its listeners, and the Web Mercator math that turns a pixel of the view into
// the point under it.
package com.tencent.tencentmap.mapsdk.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TencentMap {

    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** True: handled; false: the map shows the marker's info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The view to show as the marker's window, or null for the default window. */
        View getInfoWindow(Marker marker);

        void onInfoWindowDettached(Marker marker, View view);
    }

    private static final int MIN_ZOOM = 4;
    private static final int MAX_ZOOM = 18;
    /** Side of one map tile in pixels; the whole world is TILE * 2^zoom pixels wide. */
    private static final double TILE = 256;
    /** A tap within this many pixels of a marker's point hits the marker. */
    private static final float MARKER_HIT_RADIUS = 24;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private LatLng center = new LatLng(39.90403, 116.407526);
    private int zoom = 10;
    private boolean loaded;

    private OnMapCameraChangeListener cameraChangeListener;
    private OnMapLoadedListener loadedListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    TencentMap(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public int getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** Sets the zoom, kept within the bounds. */
    public void setZoom(int zoom) {
        int z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (z != this.zoom) {
            this.zoom = z;
            moved();
        }
    }

    public LatLng getMapCenter() {
        return center;
    }

    public void setCenter(LatLng latLng) {
        if (!latLng.equals(center)) {
            center = latLng;
            moved();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /** The camera moved: onCameraChange now, onCameraChangeFinish once the main looper runs. */
    private void moved() {
        final CameraPosition position = new CameraPosition(center, zoom);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChangeFinish(position);
                }
            }
        });
    }

    /** The first render is done. */
    void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }
    }

    /** A tap at a pixel of the view: the topmost marker under it, else the point under it. */
    void tap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            double[] p = toScreen(marker.getPosition());
            if (Math.hypot(p[0] - x, p[1] - y) <= MARKER_HIT_RADIUS) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (clickListener != null) {
            clickListener.onMapClick(fromScreen(x, y));
        }
    }

    void longPress(float x, float y) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    private double worldSize() {
        return TILE * Math.pow(2, zoom);
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    private static double worldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    /** The pixel of the view where a point is drawn; the centre is drawn at the view's middle. */
    private double[] toScreen(LatLng latLng) {
        double size = worldSize();
        return new double[]{
                mapView.getWidth() / 2.0 + worldX(latLng.getLongitude(), size) - worldX(center.getLongitude(), size),
                mapView.getHeight() / 2.0 + worldY(latLng.getLatitude(), size) - worldY(center.getLatitude(), size)};
    }

    /** The point under a pixel of the view. */
    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(center.getLongitude(), size) + x - mapView.getWidth() / 2.0;
        double wy = worldY(center.getLatitude(), size) + y - mapView.getHeight() / 2.0;
        double longitude = wx / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(latitude, longitude);
    }
}
