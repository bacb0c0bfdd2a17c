// Stand-in for the maps library's MapController: keeps the centre and zoom level of its MapView.
package com.google.android.maps;

public class MapController {

	GeoPoint center;
	int zoom = 1;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		return zoom;
	}
}
