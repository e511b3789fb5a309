// Stand-in for the Tencent raster map SDK (a renderer): the map's on-screen controls, which the
// stand-in does not draw.
package com.tencent.tencentmap.mapsdk.map;

public class UiSettings {

    public void setLogoPosition(int position) {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }
}
