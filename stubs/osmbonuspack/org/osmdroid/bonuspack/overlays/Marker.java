// Stand-in for OSMBonusPack's Marker: an icon drawn at a position, anchored at a point of it.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

	/** Anchors are fractions of the icon's width and height. */
	public static final float ANCHOR_CENTER = 0.5f;
	public static final float ANCHOR_BOTTOM = 1.0f;

	private GeoPoint mPosition;
	/**
	 * Centre by default; OSMBonusPack's default anchor is bottom centre.
	 */
	private float mAnchorU = ANCHOR_CENTER, mAnchorV = ANCHOR_CENTER;
	private Drawable mIcon;
	private String mTitle;

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public void setAnchor(float anchorU, float anchorV) {
		mAnchorU = anchorU;
		mAnchorV = anchorV;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No icon draws nothing here; OSMBonusPack supplies a default icon.
		if (shadow || mIcon == null || mPosition == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(mPosition, null);
		int w = mIcon.getIntrinsicWidth(), h = mIcon.getIntrinsicHeight();
		int left = p.x - (int) (w * mAnchorU), top = p.y - (int) (h * mAnchorV);
		mIcon.setBounds(left, top, left + w, top + h);
		mIcon.draw(canvas);
	}
}
