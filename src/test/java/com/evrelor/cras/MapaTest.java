/*
 * Drives the map screen under Robolectric against a local TrackingServer whose stored tracings
 * play the runners. AsyncTask work goes to a paused executor, so each test chooses when queued
 * requests run and, through poll, when their replies reach the main thread; it then checks
 * markers, centre, panels, toasts and whether polling is still queued. Route tests rely on the
 * screen having copied the bundled route to external storage at startup.
 */
package com.evrelor.cras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MapaTest {

	/**
	 * Tasks wait here until runAll; hasQueuedTasks being false means no further poll is scheduled.
	 */
	private final PausedExecutorService hilos = new PausedExecutorService();
	private TrackingServer server;
	private ActivityController<Mapa> controlador;
	private Mapa mapa;
	private MapView mapView;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port; its number is saved as the server before the activity is
		// built.
		server = new TrackingServer(0);
		apuntarServidor(server.port());
		// Set before buildActivity so any task the screen starts while opening is also held.
		ShadowPausedAsyncTask.overrideExecutor(hilos);
		controlador = Robolectric.buildActivity(Mapa.class).setup();
		mapa = controlador.get();
		mapView = (MapView) mapa.findViewById(R.id.mapView);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void apuntarServidor(int port) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", Context.MODE_PRIVATE).edit()
				.putString("Servidor", "http://127.0.0.1:" + port).commit();
	}

	/**
	 * Stores the fields a runner's fix carries under the server key for bib nro, which the
	 * screen's queries then read back.
	 */
	private void corredor(String nro, String x, String y, String velocidad) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("x", x);
		form.put("y", y);
		form.put("velocidad", velocidad);
		server.tracings.put("rafaelacorre/" + nro, form);
	}

	/** Runs the pending requests, then their replies on the main thread. */
	private void poll() {
		// Order matters: the request must run on the executor before idling the main looper can
		// apply its reply.
		hilos.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(Class<?> type) {
		int n = 0;
		for (Overlay overlay : mapView.getOverlays()) {
			n += type.isInstance(overlay) ? 1 : 0;
		}
		return n;
	}

	private void assertCenter(double lat, double lon) {
		IGeoPoint center = mapView.getMapCenter();
		// 1e-4 degrees allows for the centre not coming back exactly as set.
		assertEquals(lat, center.getLatitude(), 1e-4);
		assertEquals(lon, center.getLongitude(), 1e-4);
	}

	private void buscar(String nro) {
		((EditText) mapa.findViewById(R.id.edtCorredor)).setText(nro);
		mapa.findViewById(R.id.btnBuscarCorredor).performClick();
	}

	private int visibility(int id) {
		return mapa.findViewById(id).getVisibility();
	}

	@Test
	public void opensCentredAndCopiesTheRoute() throws Exception {
		// osmdroid 4.2 centres before the first layout, so the start point lands on the view's
		// top-left corner: it is on screen, at zoom 14.
		Point inicio = mapView.getProjection().toPixels(new GeoPoint(-31.228113, -61.510086), null);
		assertTrue(mapView.getProjection().getIntrinsicScreenRect().contains(inicio.x, inicio.y));
		assertEquals(14, mapView.getZoomLevel());
		// The screen copies the asset to this file at startup; equal bytes show the copy is whole.
		File kml = new File(Environment.getExternalStorageDirectory(), "rafaelacorre/recorrido10.kml");
		try (InputStream asset = mapa.getAssets().open("recorrido10.mp3")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(kml.toPath()));
		}
	}

	@Test
	public void followsCentresAndDropsOneRunner() {
		corredor("7", "-61.5", "-31.21", "3.5");
		buscar("7");
		// The search controls lock at once, before any reply arrives.
		assertEquals(View.GONE, visibility(R.id.btnBuscarCorredor));
		assertFalse(mapa.findViewById(R.id.edtCorredor).isEnabled());
		poll();
		assertEquals("3.5 m/s", ((TextView) mapa.findViewById(R.id.txtVelocidad)).getText().toString());
		assertEquals(View.VISIBLE, visibility(R.id.lyVelocidad));
		assertEquals(1, count(Marker.class));
		// The first reply for a search centres the map on the runner.
		assertCenter(-31.21, -61.5);

		// Polling goes on: the next reply moves the single marker without recentring. The map is
		// left alone until the reply reaches the main thread.
		corredor("7", "-61.49", "-31.22", "4.0");
		hilos.runAll();
		assertEquals(1, count(Marker.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(Marker.class));
		assertEquals("4.0 m/s", ((TextView) mapa.findViewById(R.id.txtVelocidad)).getText().toString());
		// Still the first position: later replies move the marker but leave the centre alone.
		assertCenter(-31.21, -61.5);

		mapa.findViewById(R.id.btnCentrarCorredor).performClick();
		// The centre button jumps to the latest position.
		assertCenter(-31.22, -61.49);

		mapa.findViewById(R.id.btnBorrarCorredor).performClick();
		// After the deletion and one poll, the marker is gone, the speed panel hides, the search
		// unlocks and no further request is queued.
		poll();
		assertEquals(0, count(Marker.class));
		assertEquals(View.GONE, visibility(R.id.lyVelocidad));
		assertEquals(View.VISIBLE, visibility(R.id.btnBuscarCorredor));
		assertTrue(mapa.findViewById(R.id.edtCorredor).isEnabled());
		assertFalse(hilos.hasQueuedTasks());
		// No toast across the whole run means no request failed.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void searchErrors() {
		// An empty number only toasts; no search starts and the button stays.
		buscar("");
		assertEquals("Debe ingresar un nro de corredor!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(R.id.btnBuscarCorredor));

		// A runner the server has never heard of: {false}, nothing drawn, polling stops.
		buscar("99");
		poll();
		assertEquals(0, count(Marker.class));
		assertEquals(View.GONE, visibility(R.id.lyVelocidad));
		assertFalse(hilos.hasQueuedTasks());
	}

	@Test
	public void serverDownRestoresTheSearch() {
		// Stopped before the search, so the request fails and the screen must restore every search
		// control.
		server.stop();
		corredor("7", "-61.5", "-31.21", "3.5");
		buscar("7");
		poll();
		assertEquals("Problema al recibir la info, verificar nro de corredor y conexi\u00f3n a internet",
				ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(R.id.btnBuscarCorredor));
		assertEquals(View.GONE, visibility(R.id.btnBorrarCorredor));
		assertTrue(mapa.findViewById(R.id.edtCorredor).isEnabled());
		assertEquals(0, count(Marker.class));
	}

	@Test
	public void panelsShowAndHide() {
		// The first click shows both panels and the second hides them; the view options panel
		// opens from its own button.
		mapa.findViewById(R.id.btnAnimacionLy).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.lyBuscarCorredor));
		assertEquals(View.VISIBLE, visibility(R.id.lyBtnVista));
		mapa.findViewById(R.id.btnMostrarCorredores).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.lyOpcVista));
		mapa.findViewById(R.id.btnAnimacionLy).performClick();
		assertEquals(View.GONE, visibility(R.id.lyBuscarCorredor));
		assertEquals(View.GONE, visibility(R.id.lyBtnVista));
	}

	@Test
	public void drawsAndHidesTheRoute() {
		// Moved away first so the later centre check proves that choosing the route recentres the
		// map on it.
		mapView.getController().setCenter(new GeoPoint(0.0, 0.0));
		mapa.findViewById(R.id.rbtn10).performClick();
		assertEquals(1, count(FolderOverlay.class));
		FolderOverlay ruta = null;
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof FolderOverlay) {
				ruta = (FolderOverlay) overlay;
			}
		}
		assertEquals(Color.BLUE, ((Polyline) ruta.getItems().get(0)).getColor());
		assertCenter(-31.22825, -61.51);

		// Choosing the same route again leaves a single route layer rather than stacking a second.
		mapa.findViewById(R.id.rbtn10).performClick();
		assertEquals(1, count(FolderOverlay.class));
		// The none option removes the route layer.
		mapa.findViewById(R.id.rbtnNinguno).performClick();
		assertEquals(0, count(FolderOverlay.class));
	}

	@Test
	public void routeFileMissing() {
		// Without the copied file the KML parse fails, so only the error toast appears and no
		// layer is added.
		new File(Environment.getExternalStorageDirectory(), "rafaelacorre/recorrido10.kml").delete();
		mapa.findViewById(R.id.rbtn10).performClick();
		assertEquals("Error when loading KML", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(FolderOverlay.class));
	}

	@Test
	public void followsAllRunners() {
		corredor("7", "-61.5", "-31.21", "3.5");
		corredor("8", "-61.49", "-31.22", "2.0");
		// Group view draws one marker per stored runner.
		mapa.findViewById(R.id.chkVerGrupo).performClick();
		poll();
		assertEquals(2, count(Marker.class));
		// A second round replaces the markers rather than adding to them.
		poll();
		assertEquals(2, count(Marker.class));

		// Unchecking removes every marker and stops group polling.
		mapa.findViewById(R.id.chkVerGrupo).performClick();
		poll();
		assertEquals(0, count(Marker.class));
		assertFalse(hilos.hasQueuedTasks());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void closingTheScreenStopsPolling() {
		corredor("7", "-61.5", "-31.21", "3.5");
		buscar("7");
		mapa.findViewById(R.id.chkVerGrupo).performClick();
		poll();
		// Destroying with both searches active must cancel their polling: nothing stays queued and
		// no late reply shows a toast.
		controlador.pause().stop().destroy();
		poll();
		assertFalse(hilos.hasQueuedTasks());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
