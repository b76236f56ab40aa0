/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (a map service,
 * not served): moves the centre and zoom of its MapView, with no animation.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /** Returns the zoom level actually set (clamped to the map's range). */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    public boolean zoomIn() {
        int before = mMapView.getZoomLevel();
        return mMapView.setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = mMapView.getZoomLevel();
        return mMapView.setZoom(before - 1) != before;
    }
}
