// Stand-in for OSMBonusPack's Style: the default look of what a KML document builds.
package org.osmdroid.bonuspack.kml;

import android.graphics.Bitmap;

public class Style {

	int mLineColor;
	float mLineWidth;

	/** The icon and fill colour are taken for points and polygons, which this parser does not read. */
	public Style(Bitmap icon, int lineColor, float lineWidth, int fillColor) {
		mLineColor = lineColor;
		mLineWidth = lineWidth;
	}
}
