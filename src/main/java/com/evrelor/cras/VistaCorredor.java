package com.evrelor.cras;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

/**
 * Screen where the runner enters DNI and bib number and starts or stops the tracing and stopwatch
 * services. The services report back through the actualizar* methods.
 */
public class VistaCorredor extends Activity {

	private static final String TAG = "Main";
	private static final String NombreServicioTracing = "com.evrelor.cras.GPSTracingService";

	private Button btnEnviarPosicion;
	private ImageButton btnDetenerCarrera, btnBorrarDatos;
	private boolean statusOfGPS, serEnvioPosicion = false;
	private EditText edtDNI, edtNroPechera;
	private LocationManager manager;
	private SharedPreferences mPreferences;
	private TextView txtEstadoGPS, txtSegundos, txtVelocidad, txt10K;
	private LinearLayout lyNroCorredor, lyDatosGPS, lyDatosCorredor,
			lyEstadoGPS;
	private long tiempoActual = 0;
	private int circuito;
	private boolean banPausaCronometro = false;

	GPSTracingService servicioGPS;
	boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.corredor);

		// permitAll lifts StrictMode checks on this thread, so disk or network work on the UI
		// thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		txtEstadoGPS = (TextView) this.findViewById(R.id.txtEstadoEnvioGPS);
		txtSegundos = (TextView) this.findViewById(R.id.c_txtSegundos);
		txtVelocidad = (TextView) this.findViewById(R.id.c_txtVelocidad);
		btnBorrarDatos = (ImageButton) this.findViewById(R.id.btnBorrar);
		btnDetenerCarrera = (ImageButton) this.findViewById(R.id.btnDetenerCarrera);
		
		lyDatosCorredor = (LinearLayout) this.findViewById(R.id.lyDatosCorredor);
		lyDatosGPS = (LinearLayout) this.findViewById(R.id.lyDatosGPS);
		lyNroCorredor = (LinearLayout) this.findViewById(R.id.lyNroCorredor);
		lyEstadoGPS = (LinearLayout) this.findViewById(R.id.lyTxtEstado);

		edtDNI = (EditText) this.findViewById(R.id.edtDNI);
		edtNroPechera = (EditText) this.findViewById(R.id.edtNroPechera);

		// ====PREFERENCES DONDE SE GUARDAN DNI, NroPechera y Circuito=================
		mPreferences = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);

		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		btnEnviarPosicion = (Button) findViewById(R.id.btnEnviarPosicion);
		// Checks run in order: DNI, bib number, then GPS. enviarPosicion both starts and stops, so
		// stopping through this button must also pass all three checks.
		btnEnviarPosicion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// VERIFICAMOS EL DNI (Obligatorio)
				if (edtDNI.getText().toString().length() > 0) {
					// SI NO SE INGRESO EL NRO PECHERA (Obligatorio Salvo juegos
					// de la localidad)
					// NO SE ENVIA LA POSICION
					if (edtNroPechera.getText().toString().length() > 0
							|| circuito == 5) {
						// ===Chequeamos si GPS prendido === si no lo esta no
						// podemos enviar los datos
						manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						// GPS state is read again on every click because the user may switch it
						// while this screen is open.
						statusOfGPS = manager
								.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if (statusOfGPS) {
							enviarPosicion();
						} else {
							Toast.makeText(
									getApplicationContext(),
									"GPS OFF!!!, Prenda el GPS y vuelva a intentarlo...",
									Toast.LENGTH_SHORT).show();
						}
					} else { // SI NO INGRESE EL NRO PECHERA
						Toast.makeText(getApplicationContext(),
								"El Nro pechera es un dato obligatorio",
								Toast.LENGTH_SHORT).show();
					}
				} else { // SI NO INGRESE EL DNI
					Toast.makeText(getApplicationContext(),
							"El DNI es un dato obligatorio", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Dada la alta o baja del servicio por parte del usuario, o bien por
		// parte del sistema, se verifica si el servicio
		// esta corriendo para reflejarlo en la vista. Para eso, se consulta el
		// resultado de isserviceRunning, y
		// se pasa a ese valor el boolean serEnvioPosicion
		serEnvioPosicion = isServiceRunning(NombreServicioTracing);
		// The services keep running without this activity, so a recreated screen must detect them
		// and show the running layout again.
		if (serEnvioPosicion) { // EL SERVICIO ESTA CORRIENDO
			edtDNI.setEnabled(false);
			lyEstadoGPS.setVisibility(View.VISIBLE);
			txtEstadoGPS.setText("Iniciando envio de datos...");
			// Registers this new instance with both services so their updates reach the screen now
			// shown.
			CronometroServicio.setUpdateListener(VistaCorredor.this);
			GPSTracingService.setUpdateListener(VistaCorredor.this);
			btnEnviarPosicion.setText("Detener");
			// mostrar la grilla de los datos de GPS
			lyDatosGPS.setVisibility(View.VISIBLE);
			// y ocultar los datos personales de la carrera.
			lyDatosCorredor.setVisibility(View.GONE);

		} else // EL SERVICIO NO ESTA CORRIENDO
		{
			// ocultamos la parte del cronometro y GPS. Lo mostraremos solo en
			// caso
			// de correr el cronometro
			lyEstadoGPS.setVisibility(View.GONE);
			lyDatosGPS.setVisibility(View.GONE);
			// y mostramos los datos personales de la carrera
			lyDatosCorredor.setVisibility(View.VISIBLE);
			edtDNI.setEnabled(true);
			txtEstadoGPS.setText("Se detuvo el envio de datos...");
		}

	}// fin OnCreate

	/**
	 * Slides ly in from, or out toward, one full width and height to its lower right (1.0 to 0.0
	 * relative to itself) over 500 ms. Visibility changes at once, before the animation plays.
	 */
	private void animar(boolean mostrar, LinearLayout ly) {
		AnimationSet set = new AnimationSet(true);

		Animation animation = null;
		if (mostrar) {
			ly.setVisibility(View.VISIBLE);
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		} else {
			ly.setVisibility(View.GONE);
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
		}
		animation.setDuration(500);
		set.addAnimation(animation);

		// A delay of 0.25 staggers child animations by a quarter of the duration: 0.25 × 500 ms =
		// 125 ms between children.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		ly.setLayoutAnimation(controller);
		ly.startAnimation(animation);
	}

	/*********************************************************
	 * ENVIAR POSICION
	 ********************************************************/
	private void enviarPosicion() {
		// serEnvioPosicion selects the branch and is flipped inside each one, so consecutive calls
		// alternate between stop and start.
		if (serEnvioPosicion) {
			// se detendra el servicio, entonces
			// aguardamos que el usuario
			// ingrese datos de DNI y NroPechera
			edtDNI.setEnabled(true);
			txtEstadoGPS.setText("Se detuvo el envio de datos...");
			btnEnviarPosicion.setText("Comenzar");
			serEnvioPosicion = false;

			animar(false, lyDatosGPS);
			animar(true, lyDatosCorredor);
			
			pararServicios();

			lyEstadoGPS.setVisibility(View.VISIBLE);

			Log.i(getClass().getSimpleName(),
					"Timer sincronizacion con el servicio finalizado.");
		} else { // si no se esta enviando la posicion, obtenemos y
				 // almacenamos, datos de DNI y NroPechera
			// y caso contrario comenzamos el envio de datos de GPS al servidor.
			String nroPechera;
			// An empty bib number passes the earlier check only when circuito is 5. It is stored
			// as "99999999", so the preference never holds an empty string.
			if (edtNroPechera.getText().toString().length() == 0) {
				nroPechera = "99999999";
			} else {
				nroPechera = edtNroPechera.getText().toString();
			}
			// GUARDAR LOS DATOS EN EL SHAREDPREFERENCES PARA LUEGO RECUPERARLOS
			// YA YERIFICADOS
			SharedPreferences.Editor editor = mPreferences.edit();
			// commit() writes synchronously, so the "Configuracion" values exist before
			// iniciarServicios starts the services below.
			editor.putString("DNI", edtDNI.getText().toString());
			editor.putString("NroPechera", nroPechera);
			editor.putString("Circuito",
					String.valueOf(circuito));
			editor.commit(); // Grabamos los valores de los EditText

			animar(true, lyDatosGPS);
			animar(false, lyDatosCorredor);
			edtDNI.setEnabled(false);
			txtEstadoGPS.setText("Iniciando envio de datos...");
			lyEstadoGPS.setVisibility(View.VISIBLE);
			btnEnviarPosicion.setText("Detener");

			iniciarServicios();

			serEnvioPosicion = true;
		}
	}

	/**
	 * Calling startService on a service that is already running creates no second instance; it
	 * only delivers another start request.
	 */
	private void iniciarServicios() {
		// INICIAMOS EL SERVICIO TRACING
		Intent intentGPS = new Intent(VistaCorredor.this, GPSTracingService.class);
		startService(intentGPS);
		// INICIAMOS EL SERVICIO CRONOMETRO
		Intent intentCronometro = new Intent(VistaCorredor.this,
				CronometroServicio.class);
		startService(intentCronometro);

		CronometroServicio.setUpdateListener(VistaCorredor.this);
		GPSTracingService.setUpdateListener(VistaCorredor.this);
	}

	/**
	 * stopService stops each service no matter how many start requests it received. For a service
	 * that is not running it does nothing.
	 */
	private void pararServicios() {
		// Detenemos los Servicios
		// se detiene el servico tracing
		Intent intentGPS = new Intent(VistaCorredor.this, GPSTracingService.class);
		stopService(intentGPS);
		// se detiene el servico cronometro
		Intent intentCronometro = new Intent(VistaCorredor.this,
				CronometroServicio.class);
		stopService(intentCronometro);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only the first 50 running services are scanned. The match is on the fully qualified class
	 * name, so the argument must be spelled exactly that way.
	 */
	private boolean isServiceRunning(String nombreServicio) {
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<RunningServiceInfo> l = am.getRunningServices(50);
		Iterator<RunningServiceInfo> i = l.iterator();
		while (i.hasNext()) {
			RunningServiceInfo runningServiceInfo = i.next();
			if (runningServiceInfo.service.getClassName().equals(
					nombreServicio)) {
				serviceRunning = true;
			}
		}
		return serviceRunning;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Back returns to Login and finishes this screen without stopping the services.
	 */
	@Override
	public void onBackPressed() {
		// VOLVEMOS A LA PANTALLA DE LOGIN
		Intent act = new Intent(getApplicationContext(), Login.class);
		startActivity(act);
		super.finish();
	}

	/**
	 * Two decimals in the default locale, e.g. 3.456f shows "3.46", or "3,46" where the comma is
	 * the decimal mark.
	 */
	public void actualizarVelocidad(float vel) {
		txtVelocidad.setText(String.format("%.2f", vel));
	}

	public void actualizarUltimoEnvio(String hora) {
		txtEstadoGPS.setText("Ultima actualizacion a las " + hora + " Hrs");
	}

	public void actualizarCronometro(String tiempo, long tActual) {
		tiempoActual = tActual;// RECORDAR VARIABLE PARA ACTUALIZAR LA HORA
		txtSegundos.setText(tiempo);
	}
	
    /**
     * Stops both services but leaves serEnvioPosicion true. The later borrarDatos call to
     * enviarPosicion therefore takes the stop branch and restores the entry form.
     */
    public void detenerCarrera (View view) {
    	pararServicios();
    	btnDetenerCarrera.setVisibility(View.GONE);
    	btnBorrarDatos.setVisibility(View.VISIBLE);
    }
    
    public void borrarDatos (View view) {
    	tiempoActual = 0;
    	btnDetenerCarrera.setVisibility(View.VISIBLE);
    	btnBorrarDatos.setVisibility(View.GONE);
    	enviarPosicion ();    	
    }

}
