/*
 * Holds preference key names, a debug tag and flag, and a sentinel value, all shared as interface
 * constants by any class that implements or references this interface.
 */
package com.evrelor.cras;

public interface OpenStreetMapConstants {


	
	/** OSM PREFERENCES **/
	public final String PREFS_NAME = "org.andnav.osm.prefs";
	public final String PREFS_TILE_SOURCE = "tilesource";
	
	public final String PREFS_SCROLL_X = "scrollX";
	public final String PREFS_SCROLL_Y = "scrollY";
	public final String PREFS_ZOOM_LEVEL = "zoomLevel";

	public final String PREFS_SHOW_LOCATION = "showLocation";
	public final String PREFS_SHOW_COMPASS = "showCompass";

	public final String DEBUGTAG = "OPENSTREETMAP";
	public final boolean DEBUGMODE = false;
	
	/**
	 * Integer.MIN_VALUE marks a value that has not been set.
	 */
	public final int NOT_SET = Integer.MIN_VALUE;	
}
