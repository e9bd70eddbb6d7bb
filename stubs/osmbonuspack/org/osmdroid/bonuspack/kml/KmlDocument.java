// Stand-in for OSMBonusPack's KmlDocument, which no registry here serves: reads the Placemarks
// with a LineString from a KML file, with only what Mapa calls.
package org.osmdroid.bonuspack.kml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osmdroid.util.GeoPoint;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KmlDocument {

	public KmlFolder mKmlRoot = new KmlFolder();

	/** Coordinates are "lon,lat[,alt]" tuples separated by white space. False when the file can't be read. */
	public boolean parseKMLFile(File file) {
		try {
			NodeList placemarks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("Placemark");
			for (int i = 0; i < placemarks.getLength(); i++) {
				NodeList coordinates = ((Element) placemarks.item(i)).getElementsByTagName("coordinates");
				if (coordinates.getLength() == 0) {
					continue;
				}
				KmlPlacemark placemark = new KmlPlacemark();
				// Every Placemark becomes a line here, dropping names, styles and nesting;
				// OSMBonusPack keeps those and builds points and polygons too.
				for (String tuple : coordinates.item(0).getTextContent().trim().split("\\s+")) {
					String[] lonLat = tuple.split(",");
					placemark.mGeometry.mCoordinates.add(
							new GeoPoint(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
				}
				mKmlRoot.mItems.add(placemark);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
