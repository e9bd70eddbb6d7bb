// Stand-in for OSMBonusPack's Polygon: a Polyline drawn closed. Mapa's stylers name the type;
// the KML stand-in builds none.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import org.osmdroid.views.MapView;

public class Polygon extends Polyline {

	public Polygon(Context ctx) {
		super(ctx);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			Path path = path(mapView);
			path.close();
			canvas.drawPath(path, mPaint);
		}
	}
}
