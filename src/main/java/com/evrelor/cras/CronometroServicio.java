/*
 * Counts time from the service's creation and, every second on the main thread, hands the listener
 * the count as hh:mm:ss plus the raw milliseconds. onCreate posts the first tick, each tick
 * reposts itself, and onDestroy removes it so the count stops.
 */
package com.evrelor.cras;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * Stopwatch: from its creation it shows the elapsed time on the runner screen once a second, on
 * the main thread.
 */
public class CronometroServicio extends Service {

	private static VistaCorredor UPDATE_LISTENER;

	private final Handler handler = new Handler();
	private long inicio;

	private final Runnable tic = new Runnable() {
		public void run() {
			long tActual = SystemClock.elapsedRealtime() - inicio;
			long segundos = tActual / 1000;
			// Example: 3725000 ms gives 3725 s, shown as 01:02:05; hours never wrap, so 100 hours
			// shows as 100.
			UPDATE_LISTENER.actualizarCronometro(String.format("%02d:%02d:%02d",
					segundos / 3600, segundos / 60 % 60, segundos % 60), tActual);
			handler.postDelayed(this, 1000);
		}
	};

	public static void setUpdateListener(VistaCorredor vista) {
		UPDATE_LISTENER = vista;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		inicio = SystemClock.elapsedRealtime();
		handler.postDelayed(tic, 1000);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tic);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
