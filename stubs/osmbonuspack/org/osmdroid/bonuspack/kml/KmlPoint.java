// Stand-in for OSMBonusPack's KmlPoint: a type that Mapa's stylers name; this parser reads no points.
package org.osmdroid.bonuspack.kml;

/**
 * Empty here, unlike OSMBonusPack's KmlPoint.
 */
public class KmlPoint {
}
