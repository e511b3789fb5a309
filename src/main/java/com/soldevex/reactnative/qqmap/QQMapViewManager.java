/*
 * Backs the RCTQQMapView component with the Tencent raster MapView. createViewInstance builds each
 * map, adds zoom buttons and installs listeners; React props arrive through the @ReactProp
 * setters, which act only once that view's map has loaded and otherwise park the value in
 * mInitMap. The map-loaded listener sets the per-view flag in mStatusMap and replays the parked
 * values, while camera, click, long-press and marker events go back to JavaScript through
 * sendEvent. One manager instance serves all views, so every map entry is keyed by setter name and
 * view id, and onDropViewInstance clears them.
 */
package com.soldevex.reactnative.qqmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;
import com.tencent.tencentmap.mapsdk.map.UiSettings;
import com.soldevex.reactnaitve.qqmap.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * react-native-qqmap
 * 地图交互管理
 */
@SuppressLint("InflateParams")
public class QQMapViewManager extends ViewGroupManager<MapView> {

    /**
     * State is held per map view in the maps below, keyed by _key (setter name plus view id).
     * Props that arrive before the map has loaded are parked in mInitMap, and replayed once the
     * map loads.
     */
    private static final String REACT_CLASS = "RCTQQMapView";

    //context
    private ThemedReactContext mReactContext;

    //marker
    private HashMap<String, Marker> mMarkerMap = new HashMap<>();
    //mine Location
    private HashMap<String, Marker> mMineLocationMap = new HashMap<>();
    //target Location
    private HashMap<String, Marker> mTargetLocationMap = new HashMap<>();
    // 地图初始化
    private HashMap<String, Boolean> mStatusMap = new HashMap<>();

    // 初始化资源
    private HashMap<String, Object> mInitMap = new HashMap<>();

    /**
     * One TextView shared by all views, created on the first setListeners call with that view's
     * context and only written by the info window adapter.
     */
    private TextView mMarkerText = null;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Inflates the zoom-in and zoom-out buttons and adds them as a child of the map; each tap
     * moves one level and clamps to the map's limits.
     */
    private void zoom(Context context, MapView mapView) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final TencentMap map = mapView.getMap();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.soldevex_qqmap_zoom, null);
        LinearLayout zoomin = (LinearLayout) layout.findViewById(R.id.soldevex_qqmap_zoom_in);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                int zoom = map.getZoomLevel() + 1;
                // E.g. at level 18 with a maximum of 18, 19 is clamped back to 18, so repeated
                // taps at the top change nothing.
                zoom = zoom > map.getMaxZoomLevel() ? map.getMaxZoomLevel() : zoom;
                map.setZoom(zoom);
            }
        });
        LinearLayout zoomout = (LinearLayout) layout.findViewById(R.id.soldevex_qqmap_zoom_out);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                int zoom = map.getZoomLevel() - 1;
                // Same clamp at the bottom: one level below the minimum is raised back to the
                // minimum.
                zoom = zoom < map.getMinZoomLevel() ? map.getMinZoomLevel() : zoom;
                map.setZoom(zoom);
            }
        });
        mapView.addView(layout);
    }

    /**
     * 创建 MapView UI 实例，并set事件监听器
     **/
    @Override
    public MapView createViewInstance(ThemedReactContext context) {
        // Overwritten by every new view; sendEvent uses whichever context was stored last, for all
        // views.
        mReactContext = context;
        MapView view = new MapView(context);
        UiSettings settings = view.getUiSettings();
        //logo 位置
        settings.setLogoPosition(0);
        //隐藏Scale
        settings.setScaleControlsEnabled(false);
        // Listeners are installed before any prop setter can run, so the load callback is in place
        // to replay parked props.
        setListeners(view);
        zoom(context, view);
        return view;
    }

    @Override
    public void addView(MapView parent, View child, int position) {
        // The position is ignored; children are appended in arrival order, after the zoom buttons
        // added at creation.
        parent.addView(child);
    }

    /**
     * JS unmounted the view: its map is destroyed, and its entries leave the maps below.
     */
    @Override
    public void onDropViewInstance(MapView view) {
        super.onDropViewInstance(view);
        view.onDestroy();
        // The suffix is "_" plus the view id; the underscore stops false matches, e.g. dropping
        // view 2 uses "_2", which "setZoom_12" does not end with, so view 12 keeps its state.
        String suffix = _key(view, "");
        // All five per-view maps are swept, so a later view that reuses the id starts with no
        // loaded flag and nothing parked.
        for (HashMap<String, ?> map : Arrays.asList(mMarkerMap, mMineLocationMap, mTargetLocationMap, mStatusMap, mInitMap)) {
            Iterator<String> keys = map.keySet().iterator();
            while (keys.hasNext()) {
                if (keys.next().endsWith(suffix)) {
                    keys.remove();
                }
            }
        }
    }

    private String _key(MapView mapView, String param) {
        // Builds keys such as "setZoom_5" for view id 5; every map in this class uses the same
        // scheme.
        return param + '_' + mapView.getId();
    }

    /**
     * 缩放等级
     *
     * @param mapView MapView
     * @param zoom    int
     **/
    @ReactProp(name = "zoom")
    public void setZoom(MapView mapView, int zoom) {
        String initKey = _key(mapView, "setZoom");
        // The loaded branch also stores null under the key, so a value parked earlier is dropped
        // and not replayed later.
        if (onMapLoaded(mapView)) {
            mInitMap.put(initKey, null);
            TencentMap map = mapView.getMap();
            map.setZoom(zoom);
        } else {
            // Before load only the latest value is kept, because each call overwrites the parked
            // one; the load listener applies it later.
            mInitMap.put(initKey, zoom);
        }
    }

    /**
     * 地图类型
     *
     * @param mapView MapView
     * @param mapType int
     **/
    @ReactProp(name = "mapType")
    public void setMapType(MapView mapView, int mapType) {

    }

    /**
     * 中心点更新
     *
     * @param mapView MapView
     * @param center  {latitude:30,longitude:120} ReadableMap
     **/
    @ReactProp(name = "center")
    public void setCenter(MapView mapView, ReadableMap center) {
        String initKey = _key(mapView, "setCenter");
        if (onMapLoaded(mapView)) {
            mInitMap.put(initKey, null);
            // A null center after load changes nothing and leaves the current center in place.
            if (null == center) {
                return;
            }
            TencentMap map = mapView.getMap();
            double lat = center.getDouble("latitude");
            double lng = center.getDouble("longitude");
            // Only coordinates with latitude above 0 up to 90 and longitude above 0 up to 180 are
            // applied; e.g. {latitude:30,longitude:120} moves the map, while a negative or zero
            // value on either axis is silently ignored.
            if (lat > 0 && lat != Double.MIN_VALUE && lat <= 90 &&
                    lng > 0 && lng != Double.MIN_VALUE && lng <= 180) {
                map.setCenter(new LatLng(lat, lng));
            }
        } else {
            // A null center is parked too; the replay then passes null back, which only clears the
            // key.
            mInitMap.put(initKey, center);
        }
    }

    /**
     * marker 添加,更新
     *
     * @param mapView MapView
     * @param marker  {} ReadableMap
     **/
    @ReactProp(name = "marker")
    public void setMarker(MapView mapView, ReadableMap marker) {
        String initKey = _key(mapView, "setMarker");
        if (onMapLoaded(mapView)) {
            mInitMap.put(initKey, null);
            if (null == marker) {
                return;
            }
            // Each view has at most one general marker under this key: the first non-null map adds
            // it through MarkerUtil, later ones update that same marker.
            Marker m = mMarkerMap.get(initKey);
            if (null != m) {

                //update
                MarkerUtil.updateMarker(m, marker);

            } else {

                //add
                m = MarkerUtil.addMarker(mapView, marker);
                // If adding fails nothing is stored, so the next prop update tries to add again.
                if (null != m) {
                    mMarkerMap.put(initKey, m);
                }

            }
        } else {
            mInitMap.put(initKey, marker);
        }
    }

    @ReactProp(name = "mineLocation")
    public void setMineLocation(MapView mapView, ReadableMap mineLocation) {
        String initKey = _key(mapView, "setMineLocation");
        if (onMapLoaded(mapView)) {
            mInitMap.put(initKey, null);
            if (null == mineLocation) {
                return;
            }
            Marker m = mMineLocationMap.get(initKey);
            if (null != m) {
                MarkerUtil.updateMarker(m, mineLocation);
            } else {

                // Same add-or-update scheme as setMarker, but a new marker gets the user-location
                // drawable and lives in its own map.
                m = MarkerUtil.addMarker(mapView, mineLocation, R.drawable.userlocation);
                if (null != m) {
                    mMineLocationMap.put(initKey, m);
                }

            }
        } else {
            mInitMap.put(initKey, mineLocation);
        }
    }

    @ReactProp(name = "targetLocation")
    public void setTargetLocation(MapView mapView, ReadableMap targetLocation) {
        String initKey = _key(mapView, "setTargetLocation");
        if (onMapLoaded(mapView)) {
            mInitMap.put(initKey, null);
            if (null == targetLocation) {
                return;
            }
            Marker m = mTargetLocationMap.get(initKey);
            if (null != m) {
                MarkerUtil.updateMarker(m, targetLocation);
            } else {

                // As with the user location, but with the target-location drawable and a separate
                // map, so the three kinds of marker never replace each other.
                m = MarkerUtil.addMarker(mapView, targetLocation, R.drawable.targetlocation);
                if (null != m) {
                    mTargetLocationMap.put(initKey, m);
                }

            }
        } else {
            mInitMap.put(initKey, targetLocation);
        }
    }

    /**
     * @param mapView
     * @param param
     **/
    @ReactProp(name = "mapParam")
    public void setMapParam(MapView mapView, ReadableMap param) {
        // Bundles several props in one object; after load each present part is routed to its own
        // setter, which applies it at once because the map is loaded.
        String initKey = _key(mapView, "setMapParam");
        if (onMapLoaded(mapView)) {
            mInitMap.put(initKey, null);
            if (null != param) {

                ReadableMap center = param.getMap("center");
                if (null != center) {
                    setCenter(mapView, center);
                }
                ReadableMap marker = param.getMap("marker");
                if (null != marker) {
                    setMarker(mapView, marker);
                }
                ReadableMap mineLocation = param.getMap("mineLocation");
                if (null != mineLocation) {
                    setMineLocation(mapView, mineLocation);
                }
                ReadableMap targetLocation = param.getMap("targetLocation");
                if (null != targetLocation) {
                    setTargetLocation(mapView, targetLocation);
                }
                // hasKey is checked first since the key may be absent; zoom is applied last, after
                // the center and the markers.
                Integer zoom = param.hasKey("zoom") ? param.getInt("zoom") : null;
                if (null != zoom) {
                    setZoom(mapView, zoom.intValue());
                }

            }
        } else {
            // Parked as a whole and replayed last by the load listener, after the individual
            // props.
            mInitMap.put(initKey, param);
        }
    }

    private boolean onMapLoaded(MapView mapView) {
        String initKey = _key(mapView, "onMapLoaded");
        Boolean status = mStatusMap.get(initKey);
        // True only after the load listener has stored true for this view; a missing entry, before
        // load or after the view was dropped, counts as not loaded.
        return status != null && status.booleanValue();
    }

    private void setListeners(final MapView mapView) {

        // Created once for the first view and reused by all later ones.
        if (mMarkerText == null) {
            mMarkerText = new TextView(mapView.getContext());
            mMarkerText.setPadding(32, 32, 32, 32);
        }

        // Every listener below captures this view, so events and replays are routed by its id.
        final TencentMap map = mapView.getMap();

        //地图开始的加载状态是空白的，只有加载完毕以后才会显示
        map.setOnMapCameraChangeListener(new TencentMap.OnMapCameraChangeListener() {
            //移动结束后触发，将事件传递到js端
            @Override public void onCameraChangeFinish(CameraPosition cameraPosition) {
                //在地图加载中， 设置地图无效
                if (onMapLoaded(mapView)) {

                    // A map parameter object still parked for this view is applied before the
                    // event goes out.
                    String initKey = _key(mapView, "setMapParam");
                    ReadableMap param = (ReadableMap) mInitMap.remove(initKey);
                    if (null != param) {
                        setMapParam(mapView, param);
                    }

                    // Camera moves that finish before the map has loaded are not reported to
                    // JavaScript.
                    sendEvent(mapView, "onMapStatusChangeFinish", getEventParams(cameraPosition));
                }
            }

            // Builds {target:{latitude,longitude}, zoom} from the final camera position.
            private WritableMap getEventParams(CameraPosition cameraPosition) {
                WritableMap writableMap = Arguments.createMap();
                //获取经纬度;
                WritableMap target = Arguments.createMap();
                target.putDouble("latitude", cameraPosition.getTarget().getLatitude());
                target.putDouble("longitude", cameraPosition.getTarget().getLongitude());
                writableMap.putMap("target", target);
                //获取zoom;
                writableMap.putDouble("zoom", cameraPosition.getZoom());
                return writableMap;
            }

            //移动中实时变化
            @Override public void onCameraChange(CameraPosition cameraPosition) {

            }
        });

        //地图加载完成回调接口。地图加载完成后回调此接口
        map.setOnMapLoadedListener(new TencentMap.OnMapLoadedListener() {

            @Override
            public void onMapLoaded() {

                // The key is e.g. "onMapLoaded_5", the same one onMapLoaded() reads.
                String initKey = _key(mapView, "onMapLoaded");
                // The loaded flag is set before the replay, so the setters apply the parked values
                // instead of parking them again; setMapParam comes last.
                mStatusMap.put(initKey, true);
                // JavaScript gets the load event, with params null, before the parked props are
                // applied.
                sendEvent(mapView, "onMapLoaded", null);

                //地图初始化值
                Object zoom = mInitMap.remove(_key(mapView, "setZoom"));
                // Only zoom is null-checked, because setZoom takes an int and unboxing null would
                // throw; the other setters accept null and just clear their key.
                if (null != zoom) {
                    setZoom(mapView, (Integer) zoom);
                }
                // Each remove both fetches the parked value and deletes it, so nothing is replayed
                // twice.
                setCenter(mapView, (ReadableMap) mInitMap.remove(_key(mapView, "setCenter")));
                setMarker(mapView, (ReadableMap) mInitMap.remove(_key(mapView, "setMarker")));
                setMineLocation(mapView, (ReadableMap) mInitMap.remove(_key(mapView, "setMineLocation")));
                setTargetLocation(mapView, (ReadableMap) mInitMap.remove(_key(mapView, "setTargetLocation")));
                initKey = _key(mapView, "setMapParam");
                ReadableMap param = (ReadableMap) mInitMap.remove(initKey);
                if (null != param) {
                    setMapParam(mapView, param);
                }

            }
        });

        map.setOnMapClickListener(new TencentMap.OnMapClickListener() {
            //单击时回调此接口，返回点击处的地理坐标。
            @Override
            public void onMapClick(LatLng latLng) {

                // mMarkerMap holds the general markers of every view, so a click on one map hides
                // their info windows on all maps; user and target markers are left as they are.
                Iterator<Entry<String, Marker>> iter = mMarkerMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, Marker> entry = iter.next();
                    Marker m = entry.getValue();
                    if (null != m) {
                        // 隐藏信息窗口
                        m.hideInfoWindow();
                    }
                }
                /**
                 * @param latitude 纬度
                 * @param longitude 经度
                 **/
                WritableMap writableMap = Arguments.createMap();
                // The event params are just the tapped point, {latitude, longitude}.
                writableMap.putDouble("latitude", latLng.getLatitude());
                writableMap.putDouble("longitude", latLng.getLongitude());
                sendEvent(mapView, "onMapClick", writableMap);

            }
        });

        //长按时回调此接口，返回长按点的地理坐标。
        map.setOnMapLongClickListener(new TencentMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {
                /**
                 * @param latitude 纬度
                 * @param longitude 经度
                 **/
                WritableMap writableMap = Arguments.createMap();
                // Same payload shape as onMapClick, for the pressed point.
                writableMap.putDouble("latitude", latLng.getLatitude());
                writableMap.putDouble("longitude", latLng.getLongitude());
                sendEvent(mapView, "onMapLongClick", writableMap);
            }
        });

        // 当覆盖物被点击时，SDK会触发此回调方法。
        map.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
            //此方法是Marker被点击时的回调。返回true，则不再执行点击的默认行为，而去执行此方法中写入的内容；
            //返回false，则执行点击Marker时默认的行为，返回Marker，显示标题或描述。
            // onMarkerClick
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A marker with an empty title gets no info window; any other title shows it.
                if (marker.getTitle().length() > 0) {
                    marker.showInfoWindow();
                } else {
                    marker.hideInfoWindow();
                }
                /**
                 * position {latitude:30,longitude:110}
                 * title 字符串
                 **/
                WritableMap writableMap = Arguments.createMap();
                WritableMap position = Arguments.createMap();
                position.putDouble("latitude", marker.getPosition().getLatitude());
                position.putDouble("longitude", marker.getPosition().getLongitude());
                writableMap.putMap("position", position);
                writableMap.putString("title", marker.getTitle());
                sendEvent(mapView, "onMarkerClick", writableMap);
                return true;
            }
        });


        //当传入的InfoWindowAdapter有效时，SDK会调用getInfoWindow()，此时调用showInfoWindow()将使用指定的view作为
        //InfoWindow的内容，调用getInfoContents ()，此时showInfoWindow()将使用该ImageView作为InfoWindow的内容；
        //如果getInfoWindow()提供的View和getInfoContents()提供的ImageView均为空，则使用默认的InfoWindow样式。
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
    }

    private void sendEvent(MapView mapView, String eventName, @Nullable WritableMap params) {
        WritableMap event = Arguments.createMap();
        // Every event goes out as the single topChange event for this view id, with the real name
        // under type and the payload under params, so JavaScript tells events apart by type.
        event.putMap("params", params);
        event.putString("type", eventName);
        mReactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(mapView.getId(), "topChange", event);
    }


    /**
     * Supplies the info window for markers; it never returns a view of its own.
     */
    class CustomInfoWindowAdapter implements TencentMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            String title = marker.getTitle();
            // A null or blank title leaves the shared TextView untouched.
            if (title != null && title.trim().length() > 0) {
                mMarkerText.setText(title);
                mMarkerText.setVisibility(View.GONE);
            }
            // Returning null lets the SDK fall back to its own window content, so the TextView set
            // above is not displayed.
            return null;
        }

        @Override public void onInfoWindowDettached(Marker marker, View view) {

        }
    }

}
