// Stand-in for OSMBonusPack's KmlFolder: the document's root, holding its Placemarks.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class KmlFolder extends KmlFeature {

	/**
	 * Holds only placemarks here, where OSMBonusPack's folder holds any KmlFeature, nested folders
	 * included.
	 */
	public ArrayList<KmlPlacemark> mItems = new ArrayList<KmlPlacemark>();

	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
		FolderOverlay folder = new FolderOverlay(map.getContext());
		for (KmlPlacemark item : mItems) {
			folder.add(item.buildOverlay(map, defaultStyle, styler, kmlDocument));
		}
		return folder;
	}

	/** The box around every coordinate of the folder. */
	public BoundingBoxE6 getBoundingBox() {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		for (KmlPlacemark item : mItems) {
			points.addAll(item.mGeometry.mCoordinates);
		}
		return BoundingBoxE6.fromGeoPoints(points);
	}
}
