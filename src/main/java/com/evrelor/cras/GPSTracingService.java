/*
 * Reads the server and the runner's DNI, bib number and circuit from the "Configuracion"
 * preferences once in onCreate, then asks for a GPS fix every 3 seconds. Each fix goes through
 * enviarDatos, which reports the speed to the static listener, posts the fix as a form to the
 * server's tracings/add path and then reports the send time. onDestroy unregisters the location
 * listener so nothing more is sent.
 */
package com.evrelor.cras;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts each GPS fix of the runner, with the DNI, bib number and circuit saved by VistaCorredor,
 * to the tracking server, and shows the speed and the time of the send on the runner screen.
 */
public class GPSTracingService extends Service {

	private static VistaCorredor UPDATE_LISTENER;

	private LocationManager locManager;
	private LocationListener locListener;
	private String servidor, dni, nroPechera, circuito;

	public static void setUpdateListener(VistaCorredor vista) {
		UPDATE_LISTENER = vista;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Read only here: values saved after the service starts take effect only when it is
		// created again.
		SharedPreferences prefs = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
		servidor = prefs.getString("Servidor", "http://203.0.113.10");
		dni = prefs.getString("DNI", "");
		nroPechera = prefs.getString("NroPechera", "");
		circuito = prefs.getString("Circuito", "");

		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only new fixes are acted on; provider and status changes are ignored, so a disabled GPS
		// simply means no more posts.
		locListener = new LocationListener() {
			public void onLocationChanged(Location loc) {
				enviarDatos(loc);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		// Se solicitan actualizaciones cada 3 segundos (3000 milisegundos)
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locListener);
	}

	/**
	 * x carries the longitude and y the latitude, so a fix at latitude -31.23, longitude -61.5 is
	 * sent as x=-61.5, y=-31.23.
	 */
	private void enviarDatos(Location loc) {
		Date ahora = new Date();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The same Date fills fecha and the shown send time, so both name the same second.
		params.add(new BasicNameValuePair("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ahora)));
		params.add(new BasicNameValuePair("dni", dni));
		params.add(new BasicNameValuePair("nro_pechera", nroPechera));
		params.add(new BasicNameValuePair("circuito", circuito));
		params.add(new BasicNameValuePair("x", String.valueOf(loc.getLongitude())));
		params.add(new BasicNameValuePair("y", String.valueOf(loc.getLatitude())));
		params.add(new BasicNameValuePair("velocidad", String.valueOf(loc.getSpeed())));

		// Shown before the post, so the speed updates even when the send fails.
		UPDATE_LISTENER.actualizarVelocidad(loc.getSpeed());
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(servidor + "/rafaelacorre/back/tracings/add");
			httppost.setEntity(new UrlEncodedFormEntity(params));
			httpclient.execute(httppost).getEntity().consumeContent();
			// Reached only after the server replied, so the last-send time marks a completed post.
			UPDATE_LISTENER.actualizarUltimoEnvio(new SimpleDateFormat("HH:mm:ss").format(ahora));
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}
	}

	@Override
	public void onDestroy() {
		locManager.removeUpdates(locListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
