// Stand-in for OSMBonusPack's Polyline: a line through geographic points.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Polyline extends Overlay {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

	public Polyline(Context ctx) {
		super(ctx);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setPoints(List<GeoPoint> points) {
		// Keeps the caller's list itself, so later changes to it show on the next draw;
		// OSMBonusPack copies the points.
		mPoints = points;
	}

	public void setColor(int color) {
		mPaint.setColor(color);
	}

	public int getColor() {
		return mPaint.getColor();
	}

	public void setWidth(float width) {
		mPaint.setStrokeWidth(width);
	}

	/** Draws the points in screen pixels, joined in order. */
	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Path path = new Path();
		for (GeoPoint point : mPoints) {
			Point p = mapView.getProjection().toPixels(point, null);
			if (path.isEmpty()) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, mPaint);
	}
}
