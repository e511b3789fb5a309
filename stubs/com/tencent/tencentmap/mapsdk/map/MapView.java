// Stand-in for the Tencent raster map SDK (a renderer): the map's view. It loads once the main
// looper runs after it is made, and turns touches into taps and long presses on its map.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final TencentMap map;
    private final UiSettings uiSettings = new UiSettings();
    private final GestureDetector gestures;

    public MapView(Context context) {
        super(context);
        map = new TencentMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPress(e.getX(), e.getY());
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                map.load();
            }
        });
    }

    public TencentMap getMap() {
        return map;
    }

    /** Releases the map: its markers are gone. */
    public void onDestroy() {
        map.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
