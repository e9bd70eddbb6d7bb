package com.evrelor.cras.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.Map;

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
		RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", Context.MODE_PRIVATE).edit()
				.putString("Servidor", "http://127.0.0.1:" + server.port()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Binds the service with the given extras and pushes one GPS fix; answers the last broadcast. */
	private Intent enviarFix(Intent bind) {
		Robolectric.buildService(ServicioEnvioPosicion_viejo.class, bind).create().bind();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-31.23);
		fix.setLongitude(-61.5);
		fix.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(ServicioEnvioPosicion_viejo.BROADCAST_ACTION, last.getAction());
		return last;
	}

	@Test
	public void boundUnitPostsEachFixAndBroadcastsIt() {
		Intent broadcast = enviarFix(new Intent().putExtra("Unidad", "12"));
		Map<String, String> enviado = server.tracings.get("gisar_rafaela/12");
		assertEquals("12", enviado.get("unidad_id"));
		assertEquals("-61.5", enviado.get("x"));
		assertEquals("-31.23", enviado.get("y"));
		assertTrue(enviado.get("fecha").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Enviando Posicion...", broadcast.getStringExtra("accion"));
		assertTrue(broadcast.getStringExtra("mensajes").startsWith("X=-61.5 /// Y=-31.23 /// "));
	}

	@Test
	public void withoutUnitNothingIsPosted() {
		Intent broadcast = enviarFix(new Intent());
		assertTrue(server.tracings.isEmpty());
		assertEquals("Servicio de Tracing Activo!", broadcast.getStringExtra("accion"));
	}

	@Test
	public void serverDownIsBroadcast() {
		server.stop();
		Intent broadcast = enviarFix(new Intent().putExtra("Unidad", "12"));
		assertEquals("No se puede conectar al servidor!!!", broadcast.getStringExtra("mensajes"));
	}
}
