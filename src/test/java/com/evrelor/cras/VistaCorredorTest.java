/*
 * Drives the runner screen under Robolectric against a local TrackingServer, saved as the server
 * address before each screen is built. Robolectric records started and stopped services without
 * running them, so tests pop those records in order and build GPSTracingService or
 * CronometroServicio themselves when they need one running, after comenzar has saved the runner's
 * data. Location fixes are fed through the shadow LocationManager, and time passes through the
 * main looper.
 */
package com.evrelor.cras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class VistaCorredorTest {

	private TrackingServer server;
	private SharedPreferences prefs;
	private VistaCorredor vista;

	@Before
	public void setUp() throws Exception {
		server = new TrackingServer(0);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
		// Saved before setupActivity so the screen, and services built later, read this address.
		prefs.edit().putString("Servidor", "http://127.0.0.1:" + server.port()).commit();
		vista = Robolectric.setupActivity(VistaCorredor.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void comenzar(String dni, String nroPechera) {
		((EditText) vista.findViewById(R.id.edtDNI)).setText(dni);
		((EditText) vista.findViewById(R.id.edtNroPechera)).setText(nroPechera);
		vista.findViewById(R.id.btnEnviarPosicion).performClick();
	}

	private String texto(int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return vista.findViewById(id).getVisibility();
	}

	/**
	 * Pops the oldest recorded service start, or gives null when none is left.
	 */
	private String nextStarted() {
		Intent intent = shadowOf(vista).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private void assertFormulario() {
		assertEquals("Comenzar", texto(R.id.btnEnviarPosicion));
		assertEquals(View.VISIBLE, visibility(R.id.lyDatosCorredor));
		assertEquals(View.GONE, visibility(R.id.lyDatosGPS));
		assertTrue(vista.findViewById(R.id.edtDNI).isEnabled());
	}

	@Test
	public void startsBothServicesAndStopsThemWithTheSameButton() {
		// Starting saves the entries and circuit "0" for the GPS service to read; the start order
		// is GPS first, then the stopwatch.
		comenzar("30111222", "7");
		assertEquals("30111222", prefs.getString("DNI", null));
		assertEquals("7", prefs.getString("NroPechera", null));
		assertEquals("0", prefs.getString("Circuito", null));
		assertEquals(GPSTracingService.class.getName(), nextStarted());
		assertEquals(CronometroServicio.class.getName(), nextStarted());
		assertEquals("Detener", texto(R.id.btnEnviarPosicion));
		assertEquals(View.VISIBLE, visibility(R.id.lyDatosGPS));
		assertEquals(View.GONE, visibility(R.id.lyDatosCorredor));

		// The same button, now labelled Detener, stops both services in the same order and brings
		// back the form.
		vista.findViewById(R.id.btnEnviarPosicion).performClick();
		assertEquals(GPSTracingService.class.getName(), shadowOf(vista).getNextStoppedService().getComponent().getClassName());
		assertEquals(CronometroServicio.class.getName(), shadowOf(vista).getNextStoppedService().getComponent().getClassName());
		assertFormulario();
	}

	@Test
	public void entryErrorsStartNothing() {
		// Each missing entry or a disabled GPS only toasts; none of the three attempts starts a
		// service.
		comenzar("", "7");
		assertEquals("El DNI es un dato obligatorio", ShadowToast.getTextOfLatestToast());
		comenzar("30111222", "");
		assertEquals("El Nro pechera es un dato obligatorio", ShadowToast.getTextOfLatestToast());
		LocationManager lm = (LocationManager) vista.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		comenzar("30111222", "7");
		assertEquals("GPS OFF!!!, Prenda el GPS y vuelva a intentarlo...", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertFormulario();
	}

	@Test
	public void sendsEachFixAndShowsIt() {
		comenzar("30111222", "7");
		// Built here because started services are only recorded; comenzar came first so onCreate
		// finds the saved DNI, bib and circuit.
		GPSTracingService servicio = Robolectric.buildService(GPSTracingService.class).create().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-31.23);
		fix.setLongitude(-61.5);
		fix.setSpeed(3.456f);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) vista.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// The service posts while handling the fix, so the server holds it once the looper is
		// idle.
		shadowOf(Looper.getMainLooper()).idle();

		Map<String, String> enviado = server.tracings.get("rafaelacorre/7");
		assertEquals("-61.5", enviado.get("x"));
		assertEquals("-31.23", enviado.get("y"));
		assertEquals("30111222", enviado.get("dni"));
		assertEquals("0", enviado.get("circuito"));
		assertEquals("3.456", enviado.get("velocidad"));
		assertTrue(enviado.get("fecha").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The screen shows the speed rounded to two decimals: 3.456 m/s becomes 3.46.
		assertEquals("3.46", texto(R.id.c_txtVelocidad));
		assertTrue(texto(R.id.txtEstadoEnvioGPS).matches("Ultima actualizacion a las \\d\\d:\\d\\d:\\d\\d Hrs"));

		// Once destroyed, the service sends no more fixes.
		servicio.onDestroy();
		server.tracings.clear();
		// Time and the fix's timestamp move past the 3-second request interval, so a
		// still-registered listener would get this fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		fix.setTime(System.currentTimeMillis() + 3000);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.tracings.isEmpty());
	}

	@Test
	public void stopwatchAdvancesEachSecond() {
		comenzar("30111222", "7");
		CronometroServicio cronometro = Robolectric.buildService(CronometroServicio.class).create().get();
		// Three one-second ticks give 00:00:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:00:03", texto(R.id.c_txtSegundos));
		cronometro.onDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After onDestroy the tick is removed, so two more seconds change nothing.
		assertEquals("00:00:03", texto(R.id.c_txtSegundos));
	}

	@Test
	public void stopTheRaceThenClearTheData() {
		comenzar("30111222", "7");
		// Stopping the race stops the GPS service and swaps its button for the clear button.
		vista.findViewById(R.id.btnDetenerCarrera).performClick();
		assertEquals(GPSTracingService.class.getName(), shadowOf(vista).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, visibility(R.id.btnBorrar));
		assertEquals(View.GONE, visibility(R.id.btnDetenerCarrera));

		// Clearing restores the race button and the empty form.
		vista.findViewById(R.id.btnBorrar).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.btnDetenerCarrera));
		assertFormulario();
	}

	@Test
	public void reopenedWhileTracingShowsTheRunningLayout() {
		ActivityManager.RunningServiceInfo corriendo = new ActivityManager.RunningServiceInfo();
		corriendo.service = new ComponentName(vista, GPSTracingService.class);
		// A GPSTracingService listed as running makes a newly opened screen show the running
		// layout instead of the form.
		shadowOf((ActivityManager) vista.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(corriendo));
		VistaCorredor reabierta = Robolectric.setupActivity(VistaCorredor.class);
		assertEquals("Detener", ((Button) reabierta.findViewById(R.id.btnEnviarPosicion)).getText().toString());
		assertEquals(View.VISIBLE, reabierta.findViewById(R.id.lyDatosGPS).getVisibility());
		assertEquals(View.GONE, reabierta.findViewById(R.id.lyDatosCorredor).getVisibility());
	}

	@Test
	public void backOpensLoginAndMenuInflates() {
		// The PopupMenu only supplies a Menu for onCreateOptionsMenu to inflate into.
		Menu menu = new PopupMenu(vista, vista.findViewById(R.id.btnEnviarPosicion)).getMenu();
		assertTrue(vista.onCreateOptionsMenu(menu));

		// Back opens Login explicitly and finishes this screen.
		vista.onBackPressed();
		assertEquals(Login.class.getName(), shadowOf(vista).getNextStartedActivity().getComponent().getClassName());
		assertTrue(vista.isFinishing());
	}
}
