package com.evrelor.cras;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/** Lets the real ZoomButtonsController run, which osmdroid's MapView needs. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
}
