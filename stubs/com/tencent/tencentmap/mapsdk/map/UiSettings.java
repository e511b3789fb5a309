// Stand-in for the Tencent raster map SDK (a renderer): the map's on-screen controls.
package com.tencent.tencentmap.mapsdk.map;

public class UiSettings {

    private int logoPosition;
    private boolean scaleControlsEnabled = true;

    public void setLogoPosition(int position) {
        logoPosition = position;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }
}
