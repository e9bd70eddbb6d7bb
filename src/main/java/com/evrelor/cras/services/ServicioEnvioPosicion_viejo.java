package com.evrelor.cras.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends GPS fixes to a server by HTTP POST and reports progress through broadcasts with action
 * BROADCAST_ACTION.
 */
public class ServicioEnvioPosicion_viejo extends Service {
	private LocationManager locManager;
	private LocationListener locListener;
	public static final String BROADCAST_ACTION = "com.evrelor.tracingmuni.servicioEnvioPosicion";
	/**
	 * One Intent is reused for every broadcast. Extras from earlier calls (mensajes, accion,
	 * gpsid, gpsprecision) stay in later broadcasts until overwritten.
	 */
	Intent intent;
	public Long Longitud;
	public Float Distancia;
	/** Runs the HTTP sends, which may not run on the main thread, one at a time. */
	private Timer timer = new Timer();
	private String unidad;
	private SharedPreferences mPreferences;

	@Override
	public void onCreate() {
		super.onCreate();

		iniciarServicio();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_shutdownService();
	}

	/**
	 * The unit id arrives only through the binding intent. Until a client binds with an "Unidad"
	 * extra, enviarDatos sends nothing.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Obtenemos los datos que vienen del intent que inicia el servicio:
		// Aqui van a venir los datos del el id de la unidad con quien debo
		// sincronizar posicion
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.d("Extras", "null");
		} else {
			Log.d("Extras", "not null");
			unidad = (String) extras.get("Unidad");
			Log.d("Extras", "not null = " + unidad);

		}

		return mBinder;
	}

	public void iniciarServicio() {
		intent = new Intent(BROADCAST_ACTION);
		mPreferences = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);

		// ==Obtenemos LocationManager para acceder al GPS====
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// ==Seteamos los Datos a ser transmitidos mediante BroadCastReceiver=
		intent.putExtra("mensajes", "A\ufffdn no se enviaron datos al servidor...");
		intent.putExtra("accion", "Servicio de Tracing Activo!");
		sendBroadcast(intent);

		Location loc = locManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc != null) {
			timer.schedule(new TimerTask() {
				public void run() {
					enviarDatos(loc);
				}
			}, 0);
		}

		locListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location loc) {
				// The value 4 remains when the provider's accuracy matches none of LOW, MEDIUM or
				// HIGH.
				int precision = 4;
				Log.i("",
						"Provider Accuracy: "
								+ locManager.getProvider(
										LocationManager.GPS_PROVIDER)
										.getAccuracy());

				// ============ENVIAMOS LA POSICION AL SERVIDOR==========
				timer.schedule(new TimerTask() {
					public void run() {
						enviarDatos(loc);
					}
				}, 0);

				// ============ENVIAMOS EL EVENTO DEL MANAGER DE GPS AL
				// BROADCAST (PARA QUE SE ACTUALICE LA INTERFAZ DE USUARIO===
				if (locManager.getProvider(loc.getProvider()).getAccuracy() == Criteria.ACCURACY_LOW)
					// In case the provider is Low accuracy
					precision = 1;
				else if (locManager.getProvider(loc.getProvider()).getAccuracy() == Criteria.ACCURACY_MEDIUM)
					// In case the provider is Medium accuracy
					precision = 2;
				else if (locManager.getProvider(loc.getProvider())
						.getAccuracy() == Criteria.ACCURACY_HIGH)
					// In case the provider is High accuracy
					precision = 3;

				// This callback asks the fix's own provider for its accuracy. The other callbacks
				// always ask GPS_PROVIDER.
				intent.putExtra("gpsprecision", precision);
				sendBroadcast(intent);
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				// gpsid 0 means GPS was disabled and 1 means enabled. The value stays in the
				// shared intent for later broadcasts.
				intent.putExtra("gpsid", 0);

				// ===Enviamos los datos a al usuario
				sendBroadcast(intent);
			}

			@Override
			public void onProviderEnabled(String provider) {
				int precision = 4;
				intent.putExtra("gpsid", 1);

				Log.i("",
						"Provider Accuracy: "
								+ locManager.getProvider(
										LocationManager.GPS_PROVIDER)
										.getAccuracy());

				if (locManager.getProvider(LocationManager.GPS_PROVIDER)
						.getAccuracy() == Criteria.ACCURACY_LOW)
					// In case the provider is Low accuracy
					precision = 1;
				else if (locManager.getProvider(LocationManager.GPS_PROVIDER)
						.getAccuracy() == Criteria.ACCURACY_MEDIUM)
					// In case the provider is Medium accuracy
					precision = 2;
				else if (locManager
						.getProvider(LocationManager.GPS_PROVIDER).getAccuracy() == Criteria.ACCURACY_HIGH)
					// In case the provider is High accuracy
					precision = 3;

				intent.putExtra("gpsprecision", precision);
				// ==Enviamos los datos a al usuario
				sendBroadcast(intent);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.i("", "Provider Status: " + status);
				// status is the raw LocationProvider code: 0 out of service, 1 temporarily
				// unavailable, 2 available.
				intent.putExtra("accion", "Proveedor: " + status);
				
				int precision = 4;
				if (locManager.getProvider(LocationManager.GPS_PROVIDER)
						.getAccuracy() == Criteria.ACCURACY_LOW)
					// In case the provider is Low accuracy
					precision = 1;
				else if (locManager.getProvider(LocationManager.GPS_PROVIDER)
						.getAccuracy() == Criteria.ACCURACY_MEDIUM)
					// In case the provider is Medium accuracy
					precision = 2;
				else if (locManager
						.getProvider(LocationManager.GPS_PROVIDER).getAccuracy() == Criteria.ACCURACY_HIGH)
					// In case the provider is High accuracy
					precision = 3;
				
				intent.putExtra("gpsprecision", precision);				

				sendBroadcast(intent);
			}
		};

		// Se solicitan actualizaciones cada 3 segundos (3000 milisegundos)
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000,
				0, locListener);
	}

	// este metodo se utiliza para detener la cormunicacion con el GPS que trae
	// el telefono.
	private void _shutdownService() {
		// Must receive the same listener registered in iniciarServicio, or updates keep arriving
		// after onDestroy.
		locManager.removeUpdates(locListener);
		// Ends the timer's thread; a send already running still completes.
		timer.cancel();
	} // fin _shutdownService()

	private void enviarDatos(Location loc) {

		// Nothing is posted or broadcast while unidad is null or empty.
		if (unidad != null && !unidad.isEmpty()) {

			// ==========ENVIAMOS LOS DATOS AL SERVIDOR haciendo una llamada
			// REST===============
			InputStream is = null;
			// Obtenemos la fecha actual que se enviara al servidor con nuestra
			// actual ubicacion GPS
			Calendar c = Calendar.getInstance();
			// Device local time on a 24-hour clock with no zone offset.
			SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fecha = df3.format(c.getTime());

			try {
				// ===INICIAMOS LA LLAMADA AL SERVIDOR=====
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(mPreferences.getString("Servidor",
						"http://203.0.113.10") + "/gisar_rafaela/tracings/add");

				// ================ Parametros del POST=============================
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				// The list was sized for 2, but ArrayList grows to hold the four parameters added
				// here.
				nameValuePairs.add(new BasicNameValuePair("fecha", fecha));
				nameValuePairs.add(new BasicNameValuePair("unidad_id", unidad));
				// x carries longitude and y carries latitude.
				nameValuePairs.add(new BasicNameValuePair("x", String
						.valueOf(loc.getLongitude())));
				nameValuePairs.add(new BasicNameValuePair("y", String
						.valueOf(loc.getLatitude())));

				// ===AGREGAMOS LOS DATOS AL BROADCAST PARA QUE EL USUARIO VA
				// CONOCIENDO ESTOS DATOS=====

				intent.putExtra("mensajes",
						"X=" + String.valueOf(loc.getLongitude())
								+ " /// Y=" + String.valueOf(loc.getLatitude())
								+ " /// " + fecha + " /// Unidad=" + unidad);
				intent.putExtra("accion", "Enviando Posicion...");
				sendBroadcast(intent);
				
				Log.i("envio de posicion!!!",
						"X=" + String.valueOf(loc.getLongitude())
								+ " /// Y=" + String.valueOf(loc.getLatitude())
								+ " /// " + fecha + " /// Unidad=" + unidad);

				// //INICIAMOS LA LLAMADA=====
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection " + e.toString());
				// ===Enviamos los datos a al usuario
				intent.putExtra("mensajes",
						"No se puede conectar al servidor!!!");
				sendBroadcast(intent);
			}

			// If the POST failed, is stays null. Building the reader then throws, the catch below
			// logs it, and no result is read.
			try {
				// The response is decoded as ISO-8859-1 with an 8-character buffer.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				// Each line gets a "\n", so only a body of exactly "{false}" counts as failure.
				// Any other body, including an empty one, is logged as success.
				if (sb.toString().equals("{false}\n")) {
					Log.i(getClass().getSimpleName(),
							"Alta de posicion  FALLIDA!!!!");
				} else {

					Log.i(getClass().getSimpleName(),
							"Alta de posicion CON EXITOOO!!!");
				}

			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			} finally {
				// Closed also when reading fails partway.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	// ===============METODOS PARA EL BIND ========================

	// declare a private binder member of this type
	private final IBinder mBinder = new MyBinder();

	/**
	 * Returned from onBind. getService() is package-private, so only clients in this package can
	 * reach the service instance.
	 */
	public class MyBinder extends Binder {
		ServicioEnvioPosicion_viejo getService() {
			return ServicioEnvioPosicion_viejo.this;
		}
	}

}
