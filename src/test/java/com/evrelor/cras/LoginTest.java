/*
 * Under Robolectric, checks that the package's launch intent names Login and that each of its
 * buttons starts the expected screen.
 */
package com.evrelor.cras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void launcherLoginOpensRunnerAndMapScreens() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evrelor.cras");
		// Fails with a null pointer if the manifest declares no launcher activity for the package.
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());

		Activity login = Robolectric.setupActivity(Login.class);
		// getNextStartedActivity removes the intent it returns, so the map check below sees only
		// what the second click started.
		login.findViewById(R.id.btnCorredor).performClick();
		assertEquals(VistaCorredor.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.btnMapa).performClick();
		assertEquals(Mapa.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
