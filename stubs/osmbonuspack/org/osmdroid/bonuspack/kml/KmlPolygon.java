// Stand-in for OSMBonusPack's KmlPolygon: a type that Mapa's stylers name; this parser reads no polygons.
package org.osmdroid.bonuspack.kml;

/**
 * Empty here, unlike OSMBonusPack's KmlPolygon.
 */
public class KmlPolygon {
}
