// Stand-in for OSMBonusPack's KmlPlacemark: a feature with one LineString.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class KmlPlacemark extends KmlFeature {

	/**
	 * Always a LineString, unlike OSMBonusPack's.
	 */
	public KmlLineString mGeometry = new KmlLineString();

	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
		return mGeometry.buildOverlay(map, defaultStyle, styler, this);
	}
}
