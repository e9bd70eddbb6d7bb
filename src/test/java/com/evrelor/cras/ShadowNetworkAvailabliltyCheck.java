/*
 * As a Robolectric shadow, makes osmdroid's network check answer false for any network, Wi-Fi and
 * cellular alike, so every test runs as if offline.
 */
package com.evrelor.cras;

import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No network for osmdroid's tile downloads: tests try no outside host. */
@Implements(NetworkAvailabliltyCheck.class)
public class ShadowNetworkAvailabliltyCheck {

	@Implementation
	public boolean getNetworkAvailable() {
		return false;
	}

	@Implementation
	public boolean getWiFiNetworkAvailable() {
		return false;
	}

	@Implementation
	public boolean getCellularDataNetworkAvailable() {
		return false;
	}
}
