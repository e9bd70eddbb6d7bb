// Stand-in for OSMBonusPack's KmlLineString: a line of coordinates drawn as a Polyline.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class KmlLineString {

	public ArrayList<GeoPoint> mCoordinates = new ArrayList<GeoPoint>();

	/**
	 * Unlike OSMBonusPack: always the default style, and styler never null-checked.
	 */
	Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler, KmlPlacemark placemark) {
		Polyline polyline = new Polyline(map.getContext());
		polyline.setPoints(mCoordinates);
		polyline.setColor(defaultStyle.mLineColor);
		polyline.setWidth(defaultStyle.mLineWidth);
		styler.onLineString(polyline, placemark, this);
		return polyline;
	}
}
