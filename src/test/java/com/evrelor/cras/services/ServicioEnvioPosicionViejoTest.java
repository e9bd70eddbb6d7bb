/*
 * Exercises ServicioEnvioPosicion_viejo under Robolectric against a local TrackingServer. Each
 * test binds the service with or without a "Unidad" extra, feeds one GPS fix and then waits,
 * because the service sends from its own timer thread. Results are read from the server's stored
 * tracings, keyed by gisar_rafaela and the unit, and from the last broadcast the service sent.
 */
package com.evrelor.cras.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ServicioEnvioPosicionViejoTest {

	private TrackingServer server;

	@Before
	public void setUp() throws Exception {
		server = new TrackingServer(0);
		apuntarServidor(server.port());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void apuntarServidor(int port) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", Context.MODE_PRIVATE).edit()
				.putString("Servidor", "http://127.0.0.1:" + port).commit();
	}

	/** Binds the service with the given extras and pushes one GPS fix. */
	private void enviarFix(Intent bind) {
		Robolectric.buildService(ServicioEnvioPosicion_viejo.class, bind).create().bind();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-31.23);
		fix.setLongitude(-61.5);
		fix.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The send runs on the service's timer thread: waits up to five seconds for it to show. */
	private static Intent esperar(BooleanSupplier listo) throws InterruptedException {
		// At most 500 sleeps of 10 ms, so about five seconds; the loop ends early once the
		// condition holds, and the latest broadcast is returned whether it held or not.
		for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		return ultimo();
	}

	private static Intent ultimo() {
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Throws if nothing has been broadcast yet; the assert makes sure the last broadcast came
		// from this service.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(ServicioEnvioPosicion_viejo.BROADCAST_ACTION, last.getAction());
		return last;
	}

	@Test
	public void boundUnitPostsEachFixAndBroadcastsIt() throws Exception {
		enviarFix(new Intent().putExtra("Unidad", "12"));
		Intent broadcast = esperar(() -> server.tracings.containsKey("gisar_rafaela/12"));
		Map<String, String> enviado = server.tracings.get("gisar_rafaela/12");
		assertEquals("12", enviado.get("unidad_id"));
		assertEquals("-61.5", enviado.get("x"));
		assertEquals("-31.23", enviado.get("y"));
		assertTrue(enviado.get("fecha").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Enviando Posicion...", broadcast.getStringExtra("accion"));
		// The message starts with longitude, then latitude; the rest of it is not checked.
		assertTrue(broadcast.getStringExtra("mensajes").startsWith("X=-61.5 /// Y=-31.23 /// "));
	}

	@Test
	public void withoutUnitNothingIsPosted() throws Exception {
		enviarFix(new Intent());
		// The condition never becomes true here, so this waits the full five seconds, giving any
		// stray send time to arrive before checking that the server stayed empty.
		Intent broadcast = esperar(() -> !server.tracings.isEmpty());
		assertTrue(server.tracings.isEmpty());
		assertEquals("Servicio de Tracing Activo!", broadcast.getStringExtra("accion"));
	}

	@Test
	public void serverDownIsBroadcast() throws Exception {
		server.stop();
		enviarFix(new Intent().putExtra("Unidad", "12"));
		Intent broadcast = esperar(() -> "No se puede conectar al servidor!!!".equals(ultimo().getStringExtra("mensajes")));
		assertEquals("No se puede conectar al servidor!!!", broadcast.getStringExtra("mensajes"));
	}

	@Test
	public void aSilentServerDoesNotHoldTheMainThread() throws Exception {
		// Takes connections into its backlog but never answers, so a request to it hangs until the
		// socket closes.
		ServerSocket mudo = new ServerSocket(0);
		apuntarServidor(mudo.getLocalPort());
		// The request is left unanswered for ten seconds, then dropped.
		new Thread(() -> {
			try {
				Thread.sleep(10000);
				mudo.close();
			} catch (Exception e) {
			}
		}).start();
		enviarFix(new Intent().putExtra("Unidad", "12"));
		// enviarFix idles the main looper; had the send run there, it would have blocked until the
		// helper thread closed the socket after ten seconds, and the socket would already be
		// closed.
		assertFalse("the fix was sent on the main thread", mudo.isClosed());
		// Closing now makes the pending request fail, so the error broadcast follows.
		mudo.close();
		esperar(() -> "No se puede conectar al servidor!!!".equals(ultimo().getStringExtra("mensajes")));
	}
}
