// Stand-in for OSMBonusPack's Polygon: a type that Mapa's stylers name; the KML stand-in builds none.
package org.osmdroid.bonuspack.overlays;

/**
 * Empty and not an overlay, unlike OSMBonusPack's Polygon.
 */
public class Polygon {
}
