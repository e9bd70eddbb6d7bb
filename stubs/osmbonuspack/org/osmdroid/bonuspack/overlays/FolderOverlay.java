// Stand-in for OSMBonusPack's FolderOverlay: a group of overlays drawn as one.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

public class FolderOverlay extends Overlay {

	private final OverlayManager mItems = new OverlayManager(null);

	public FolderOverlay(Context ctx) {
		super(ctx);
	}

	public void add(Overlay item) {
		mItems.add(item);
	}

	public List<Overlay> getItems() {
		return mItems;
	}

	/**
	 * Only drawing reaches the items; OSMBonusPack's FolderOverlay also forwards touch events.
	 */
	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			mItems.onDraw(canvas, mapView);
		}
	}
}
