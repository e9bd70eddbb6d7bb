// Stand-in for OSMBonusPack's KmlFeature: a part of a KML document that builds its own overlay.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Unlike OSMBonusPack's KmlFeature, this one carries no name, description, visibility or style
 * fields.
 */
public abstract class KmlFeature {

	/** Called on each overlay that a feature builds, after the default style is applied. */
	public interface Styler {
		void onFeature(Overlay overlay, KmlFeature kmlFeature);

		void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint);

		void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString);

		void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon);
	}

	public abstract Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument);
}
