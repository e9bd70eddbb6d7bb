/*
 * Shows an osmdroid map that follows race runners reported by a web service and can draw a route
 * read from a KML file. onCreate copies a bundled asset to external storage on the first launch,
 * centres the map and wires the controls. Searching a runner number starts an AsyncTask whose
 * onPostExecute starts the next one, so polling loops until banVerCorredor is cleared or the task
 * is cancelled; the group checkbox runs the same kind of loop for all runners with
 * banVerCorredores. Those flags and the task fields are shared by the UI thread and the background
 * helpers, which cancel their own task when a request or parse fails.
 */
package com.evrelor.cras;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.cras.entities.Corredor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.kml.KmlLineString;
import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.KmlPoint;
import org.osmdroid.bonuspack.kml.KmlPolygon;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Mapa extends Activity implements OpenStreetMapConstants {

	private static int TIEMPO_REFRESCADO = 2000;

	private MapView mapView;
	

	private LinearLayout lyBuscarCorredor;
	private LinearLayout lyOpcVista;
	private LinearLayout lyBtnVista;

	
	private LinearLayout lyVelocidad;
	private TextView txtVelocidad;
	private Marker corredorMarker;
	private EditText edtCorredor;
	private ImageButton btnBuscarCorredor;
	private ImageButton btnMostrarCorredores;
	private ImageButton btnBorrarCorredor;
	private ImageButton btnCentrarCorredor;

	private Context contextoActual = this;
	
	private KmlDocument kmlDocument;
	private Polyline roadOverlay;
	private FolderOverlay kmlOverlay;
	private String rutaKML;
	/**
	 * Chooses the line styler in pintarRecorrido: 10 gives StylerK10, 21 gives StylerK21, and any
	 * other value, including the initial 0, gives StylerK5.
	 */
	private int recorridoActivo = 0;
	
	public static final String ORIGIN_FILENAME = "rafaela.xls";
	public static final String DESTINATION_FILENAME = "rafaela.map";
	
	public static final String O_RECORRIDO_10K="recorrido10.mp3";
	public static final String D_RECORRIDO_10K="recorrido10.kml";
	
	private Corredor corredorActual;
	
	/**
	 * True while single-runner polling should go on. doInBackground sets it; borrarCorredor,
	 * onCancelled and onDestroy clear it. onCancelled reads it to decide whether the cancel was a
	 * failure that needs a toast.
	 */
	private boolean banVerCorredor=false;
	private boolean banVerCorredores=false;
	
	/**
	 * Cleared after the first position is drawn and never set back to true, so only the first
	 * runner position since creation recentres the map.
	 */
	private boolean esPrimeraVez = true;
	
	final Handler mHandler = new Handler();
	
	/**
	 * Last drawn runner position. It stays null until the first reply, and centrarCorredor does
	 * nothing while it is null.
	 */
	private GeoPoint geoPointCorredor=null;
	
	//Hilos que actualizan la posicion del corredor
	private AsyncTask<Integer, Void, Corredor> hiloCorredor=null;
	/**
	 * Hold the most recent tasks. The background helpers cancel the running task through these
	 * fields, and onDestroy and the checkbox use them to stop the loops.
	 */
	private AsyncTask<Void, Void, ArrayList<Corredor>> hiloCorredores=null;
	
	//Variables de la interfaz de usuario
	private MapController myMapController = null;
	private MapView myOpenMapView = null;

	// Para ver el recorrido
	private RadioButton rbtn10;
	private RadioButton rbtnNinguno;
	private RadioButton rbtn21;
	private RadioButton rbtn5;
	private CheckBox chkMostrarGrupo;
	
	/**
	 * Runner number read from edtCorredor. Each successful reply polls again with this same value.
	 */
	private int nro_corredor=0;
	
	//Guarda los marcadores de los corredores
	private ArrayList<Marker> markersCorredores=new ArrayList<Marker>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapa);

		lyBuscarCorredor=(LinearLayout)findViewById(R.id.lyBuscarCorredor);
		
		lyOpcVista=(LinearLayout)findViewById(R.id.lyOpcVista);
		lyBtnVista=(LinearLayout)findViewById(R.id.lyBtnVista);

		rbtn10=(RadioButton) findViewById(R.id.rbtn10);
		rbtnNinguno=(RadioButton) findViewById(R.id.rbtnNinguno);
		
		chkMostrarGrupo=(CheckBox) findViewById(R.id.chkVerGrupo);
		
		
		// Copies the asset O_RECORRIDO_10K to rafaelacorre/D_RECORRIDO_10K on external storage
		// only when the target is absent, so later launches reuse the copy. pintarRecorrido reads
		// that same path.
		AssetManager am = getAssets();

		InputStream in = null;
		FileOutputStream salida = null;
	    try
	    {
	    	 File dir = new File (Environment.getExternalStorageDirectory() + "/rafaelacorre/");
	         if(!dir.exists())
	         {
	             // The directory must exist before FileOutputStream can create the file inside it.
	             dir.mkdir();
	         }
	        
	         String fileName=D_RECORRIDO_10K;
	         File destinationFile=new File(Environment.getExternalStorageDirectory() + "/rafaelacorre/" + fileName);
	         if (!destinationFile.exists()){
		            in=am.open(O_RECORRIDO_10K);
	        	    //Creamos el flujo de salida para este fichero
	        	    salida = new FileOutputStream(destinationFile);
	        	    //Creamos el bufer intermedio
	        	    //que almacenara el contenido del fichero
	        	    
	        	    byte[] buffer=new byte[1024];
		            //Creamos un bucle para ir leyendo el contenido
	        	    // del fichero origen
		            int leidos=1;
		            // leidos starts at 1 only to enter the loop; read returns -1 at end of stream,
		            // which ends it. For example, a 2500-byte asset could arrive as 1024, 1024 and
		            // 452 bytes and then -1.
		            while(leidos>0){
		                //Leemos el contenido del bufer de entrada.
		                leidos=in.read(buffer);
		                //Si hay datos leidos, escribimos en el fichero destino
		                //los bytes leidos.
		                if(leidos>0){
		                    salida.write(buffer,0,leidos);
		                }
		            }
		            //Cerramos el fichero destino.
		            salida.close();
	            }
	    }
	    catch(Exception e)
	    {
	        // Any copy failure is only logged and startup continues. If the file is missing,
	        // pintarRecorrido later shows its load error.
	        Log.e("CopyFileFromAssetsToSD", e.getMessage());
	    }
	    finally
	    {
	        // Both streams are closed, also when the copy fails partway.
	        try
	        {
	            if (in != null) in.close();
	            if (salida != null) salida.close();
	        }
	        catch(Exception e)
	        {
	        }
	    }

		txtVelocidad=(TextView) findViewById(R.id.txtVelocidad);
		lyVelocidad=(LinearLayout) findViewById(R.id.lyVelocidad);
		
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setClickable(true);
		
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		// Initial view before any runner or route is known; pintarCorredor and pintarRecorrido
		// move it later.
		GeoPoint startPoint = new GeoPoint(-31.228113, -61.510086);
		IMapController mapController = mapView.getController();
		mapController.setZoom(14);
		mapController.setCenter(startPoint);

		edtCorredor = (EditText) findViewById(R.id.edtCorredor);
		btnBuscarCorredor = (ImageButton) findViewById(R.id.btnBuscarCorredor);
		btnCentrarCorredor=(ImageButton) findViewById(R.id.btnCentrarCorredor);
		btnBorrarCorredor=(ImageButton) findViewById(R.id.btnBorrarCorredor);
		
		btnBuscarCorredor.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// Empty input shows a toast. Otherwise the number starts the first poll, and the
				// buttons are swapped so the field cannot change while tracking runs.
				String aux=edtCorredor.getText().toString();
				
				if(!aux.isEmpty()){
					nro_corredor=Integer.valueOf(edtCorredor.getText().toString());
					
					mostrarCorredor(nro_corredor);
					
					habilitarBotonesCorredorActivo();
					
				}else{
					Toast.makeText(Mapa.this, "Debe ingresar un nro de corredor!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		btnMostrarCorredores = (ImageButton) findViewById(R.id.btnMostrarCorredores);
		
		btnMostrarCorredores.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// banVerCorredores is true while the group loop runs, so this hides lyOpcVista
				// during group polling and shows it otherwise.
				if(banVerCorredores){
					lyOpcVista.setVisibility(View.GONE);
				}else{
					lyOpcVista.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		
		ImageButton btnAnimacionLy = (ImageButton) findViewById(R.id.btnAnimacionLy);
		btnAnimacionLy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				animacionLayout();
			}
		});
		
		rbtn10.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Removes the previous route overlay first, so switching routes leaves one route
				// on the map.
				if(kmlOverlay!=null){
					mapView.getOverlays().remove(kmlOverlay);
					mapView.invalidate();
				}
				
				recorridoActivo=10;
				rutaKML=D_RECORRIDO_10K;
				pintarRecorrido();
			}
		});
		
		
		rbtnNinguno.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The kmlOverlay reference is kept. A later remove of an overlay that is already
				// gone does nothing, and pintarRecorrido replaces the reference.
				if(kmlOverlay!=null){
					mapView.getOverlays().remove(kmlOverlay);
					mapView.invalidate();
				}
				
			}
		});
		
		chkMostrarGrupo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checking starts the group loop. Unchecking clears the flag before the cancel, so
				// onCancelled shows no toast and no new request is started.
				if(chkMostrarGrupo.isChecked()){
					mostrarCorredores();
				}else{
					//Detener hilos y borrar corredores del mapa
					banVerCorredores=false;
					hiloCorredores.cancel(true);
					mapView.getOverlays().removeAll(markersCorredores);
					mapView.invalidate();
				}
				
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closing the screen ends both polling loops. The flags are cleared first, so no reply
		// starts another request and onCancelled shows no error toast.
		banVerCorredor=false;
		banVerCorredores=false;
		if(hiloCorredor!=null){
			hiloCorredor.cancel(true);
		}
		if(hiloCorredores!=null){
			hiloCorredores.cancel(true);
		}
		
			// Detaches background drawables and empties the view tree under the map as the screen
			// closes.
			unbindDrawables(findViewById(R.id.mapView));
			
		System.gc();
	}
	
	/**********
	 * Quita los callbacks de los fondos de la vista y de sus hijos, y vacía los ViewGroup
	 **********************/
	private void unbindDrawables(View view) {
        // setCallback(null) stops the drawable from calling back into this view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
          // Children are handled before removeAllViews, so getChildCount still sees every child
          // while the recursion runs.
          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
              unbindDrawables(((ViewGroup) view).getChildAt(i));
          }
          ((ViewGroup) view).removeAllViews();
        }
    }
	
	
	/**
	 * Shown while tracking: centre and clear appear, search hides, and the number field is locked
	 * so the title and nro_corredor stay in step.
	 */
	private void habilitarBotonesCorredorActivo(){
		btnCentrarCorredor.setVisibility(View.VISIBLE);
		btnBorrarCorredor.setVisibility(View.VISIBLE);
		btnBuscarCorredor.setVisibility(View.GONE);	
		edtCorredor.setEnabled(false);
		
	}
	
	/**
	 * Reverse of habilitarBotonesCorredorActivo, used when tracking stops for any reason.
	 */
	private void habilitarBotonesCorredorInactivo(){
		btnCentrarCorredor.setVisibility(View.GONE);
		btnBorrarCorredor.setVisibility(View.GONE);
		btnBuscarCorredor.setVisibility(View.VISIBLE);	
		edtCorredor.setEnabled(true);
	}
	
	private void animacionLayout() {

		// The current visibility of lyBuscarCorredor picks the direction, and lyBtnVista follows
		// it.
		if (lyBuscarCorredor.getVisibility() == View.GONE) {

			animar(true);
			
			lyBtnVista.setVisibility(View.VISIBLE);
			lyBuscarCorredor.setVisibility(View.VISIBLE);

		} else {

			animar(false);
			
			lyBtnVista.setVisibility(View.GONE);
			lyBuscarCorredor.setVisibility(View.GONE);
		}

	}

	/**
	 * Offsets are fractions of the view's own size. Showing slides from one width right and one
	 * height down back to its place; hiding does the reverse. Each run lasts 500 ms.
	 */
	private void animar(boolean mostrar) {
		AnimationSet set = new AnimationSet(true);

		Animation animation = null;
		if (mostrar) {
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		} else {
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, +1.0f);
		}

		animation.setDuration(500);
		set.addAnimation(animation);

		// The controller with its 0.25 delay applies to the layout's children on a later layout
		// pass. startAnimation moves the layout itself right away.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		lyBuscarCorredor.setLayoutAnimation(controller);
		lyBuscarCorredor.startAnimation(animation);
	}


	/**
	 * A null runner is ignored, so the previous marker and position stay on screen.
	 */
	private void pintarCorredor(Corredor corredor) {
		

		if (corredor != null) {
			
			
			corredorActual=corredor;
			
			// GeoPoint takes the latitude first.
			geoPointCorredor=new GeoPoint(corredor.getLatitud(), corredor.getLongitud());
			
			// Removing the previous marker keeps a single runner marker on the map between polls.
			mapView.getOverlays().remove(corredorMarker);
			// A new marker is built on every poll, with the number from the locked edit field as
			// its title.
			corredorMarker = new Marker(mapView);
			corredorMarker.setPosition(geoPointCorredor);
			corredorMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			corredorMarker.setIcon(getResources().getDrawable(R.drawable.marker));
			corredorMarker.setTitle("Corredor: " + edtCorredor.getText().toString());
			mapView.getOverlays().add(corredorMarker);
			
			mapView.invalidate();
			

			if (esPrimeraVez) {
				mapView.getController().setCenter(geoPointCorredor);

				esPrimeraVez = false;
			}

		}
	}
	
	/**
	 * A null list leaves the old markers in place. An empty list removes them all and adds none.
	 */
	private void pintarCorredores(ArrayList<Corredor> corredores) {
		if(corredores!=null){
			
			if(markersCorredores!=null){
				mapView.getOverlays().removeAll(markersCorredores);
			}
			
			ListIterator<Corredor> iterador = corredores.listIterator();
			
			Drawable clusterIconD = getResources().getDrawable(R.drawable.ciculo_lila);
			Bitmap clusterIcon = ((BitmapDrawable)clusterIconD).getBitmap();
			
			Marker marker=null;
			Corredor corredor=null;
			
			// A fresh list holds exactly this batch, so the next poll or unchecking the box
			// removes only these markers.
			markersCorredores=new ArrayList<Marker>();
			
			while (iterador.hasNext()) {
				corredor = iterador.next();
				
				GeoPoint geoPoint=new GeoPoint(corredor.getLatitud(), corredor.getLongitud());
				
				marker = new Marker(mapView);
				marker.setPosition(geoPoint);
				marker.setIcon(clusterIconD);
				marker.setTitle("Corredor");
				marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
				
				markersCorredores.add(marker);
			}
			
			
		mapView.getOverlays().addAll(markersCorredores);
		mapView.invalidate();
				
		}

	}

	/**
	 * One poll for a single runner. A successful reply draws the runner and starts the next poll;
	 * a failure ends in onCancelled.
	 */
	public class ActualizarCorredorHilo extends
			AsyncTask<Integer, Void, Corredor> {
		
		@Override
		protected Corredor doInBackground(Integer... cor) {

			// Set on the background thread, so the loop counts as active from the first request
			// onward.
			banVerCorredor=true;
			Corredor corredor = ejecutarWSCorredor(cor[0]);

			return corredor;
		}

		protected void onProgressUpdate(Void... values) {

		}

		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Corredor corredor) {
		
			
			// A null runner, for example after a "{false}" reply, ends the loop silently. The
			// tracking buttons stay shown and no toast appears.
			if(banVerCorredor){
				if (corredor != null && banVerCorredor) {
	
					// The speed is shown as it was received, with a unit suffix; 3.5 is shown as
					// "3.5 m/s".
					txtVelocidad.setText(String.valueOf(corredor.getVelocidad())+" m/s");
					lyVelocidad.setVisibility(View.VISIBLE);
					pintarCorredor(corredor);
					// The next request starts at once, with no delay between polls.
					mostrarCorredor(nro_corredor);
				}
			}
			

		}

		@Override
		protected void onCancelled() {
			// This runs for both failed requests and borrarCorredor, so the search controls are
			// restored and the marker removed either way. borrarCorredor clears banVerCorredor
			// first, so only a failed request shows the toast.
			habilitarBotonesCorredorInactivo();
			
			mapView.getOverlays().remove(corredorMarker);
			
			if(banVerCorredor){
				Toast.makeText(
						Mapa.this,
						"Problema al recibir la info, verificar nro de corredor y conexi\u00f3n a internet",
						Toast.LENGTH_LONG).show();
			}
			
			banVerCorredor=false;

		}
	}
	
	/**
	 * One poll for all runners. It redraws the markers and starts the next poll while
	 * banVerCorredores is still true.
	 */
	public class ActualizarCorredoresHilo extends
	AsyncTask<Void, Void, ArrayList<Corredor>> {

		
		@Override
		protected ArrayList<Corredor> doInBackground(Void... loc) {
			
			banVerCorredores=true;
			ArrayList<Corredor> corredores = ejecutarWSCorredores();

			return corredores;
		}

		protected void onProgressUpdate(Void... values) {

		}

		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(ArrayList<Corredor> corredores) {
			
			// Nothing is drawn and the loop ends once the checkbox has cleared the flag.
			// pintarCorredores itself ignores a null list.
			if(banVerCorredores){
				pintarCorredores(corredores);
				mostrarCorredores();
			}
			
			
		}

		@Override
		protected void onCancelled() {
			
			// Unchecking chkMostrarGrupo clears banVerCorredores first, so only a failed request
			// shows the toast.
			if(banVerCorredores){
				Toast.makeText(
						Mapa.this,
						"Problema al recibir la info, verificar conexi\u00f3n a internet",
						Toast.LENGTH_LONG).show();
			}

		}
		
	}

	/**
	 * Runs on the background thread. It reads the whole response and turns each entry into a
	 * Corredor built from x and y. It returns an empty list for a "{false}" reply.
	 */
	private ArrayList<Corredor> ejecutarWSCorredores() {
		ArrayList<Corredor> corredores=new ArrayList<Corredor>();
		
		InputStream is = wsObtenerCorredores();
		String result = "";

		try {

			// The body is decoded as ISO-8859-1 through a reader with an 8-character buffer.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "iso-8859-1"), 8);

			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			result = sb.toString();
			
			// readLine drops line ends and each line gets "\n" back, so a one-line body of {false}
			// becomes "{false}\n" and matches here.
			if(!result.equals("{false}\n")){
				// parse json data
				try {
					JSONObject json=new JSONObject(result);
					// Expects {"Corredores":[{"x":..,"y":..},...]}. A missing key or non-numeric
					// value throws JSONException.
					JSONArray jArray = json.getJSONArray("Corredores");
					for (int i = 0; i < jArray.length(); i++) {
						
						JSONObject json_data = jArray.getJSONObject(i);
							
							Corredor corredor=new Corredor(json_data.getDouble("x"),json_data.getDouble("y"));
							corredores.add(corredor);
						
								
					}

					

				} catch (JSONException e) {
					Log.e("log_tag", "Error parsing data " + e.toString());
					
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute. The
					// flag is still true, so the error toast appears and the partly filled list is
					// never drawn.
					hiloCorredores.cancel(true);
				}
			}
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
			
			hiloCorredores.cancel(true);
		} finally {
			// Closed also when reading fails partway. is is null when the request failed.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		
		return corredores;
	}
	
	/**
	 * Same flow as ejecutarWSCorredores for one runner. It returns null for "{false}" or on
	 * failure, and the task is cancelled on failure.
	 */
	private Corredor ejecutarWSCorredor(int nroCorredor) {
		
		Corredor corredor=null;
		
		InputStream is = wsObtenerCorredor(nroCorredor);
		String result = "";

		try {

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "iso-8859-1"), 8);

			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			result = sb.toString();
			
			if(!result.equals("{false}\n")){
				// parse json data
				try {
					JSONObject json=new JSONObject(result);
					// Expects {"Corredor":{"x":..,"y":..,"velocidad":..}}. Any missing key throws
					// and cancels the task.
					JSONObject json_data = json.getJSONObject("Corredor");
						
					corredor=new Corredor(json_data.getDouble("x"),json_data.getDouble("y"));
					corredor.setVelocidad(json_data.getDouble("velocidad"));

				} catch (JSONException e) {
					Log.e("log_tag", "Error parsing data " + e.toString());
					
					hiloCorredor.cancel(true);
				}
			}
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
			
			hiloCorredor.cancel(true);
		} finally {
			// Closed also when reading fails partway. is is null when the request failed.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		
		return corredor;
	}
	
	
	private InputStream wsObtenerCorredor(int nroCorredor){
		
	InputStream is=null;
	
	// The full address is the Servidor value from the Configuracion preferences, or its built-in
	// default, plus "/rafaelacorre/" and this path; runner 42 gives
	// .../rafaelacorre/back/tracings/get/42.
	String url="back/tracings/get/"+String.valueOf(nroCorredor);
	
	try {
		// Inicia conexion HTTP
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getSharedPreferences("Configuracion", MODE_PRIVATE).getString("Servidor", "http://203.0.113.10")+"/rafaelacorre/"+url);

		// Any reply that arrives, whatever its HTTP status, is returned as content. Only an
		// exception counts as a failure.
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		is = entity.getContent();

	} catch (Exception e) {
		
		// On failure the task is cancelled and null is returned. ejecutarWSCorredor then fails to
		// read it and cancels again in its own catch.
		hiloCorredor.cancel(true);
		
		Log.e("log_tag", "Error in http connection " + e.toString());
	}
	
	return is;
	
}

	
	private InputStream wsObtenerCorredores() {
		
	InputStream is=null;
	
	try {
		// Inicia conexion HTTP
		HttpClient httpclient = new DefaultHttpClient();
		// Same request as wsObtenerCorredor, but to the listing path with no runner number.
		HttpPost httppost = new HttpPost(getSharedPreferences("Configuracion", MODE_PRIVATE).getString("Servidor", "http://203.0.113.10")+"/rafaelacorre/back/tracings/listar");

		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		is = entity.getContent();

	} catch (Exception e) {
		
		hiloCorredores.cancel(true);
		
		Log.e("log_tag", "Error in http connection " + e.toString());
	}
	
	return is;
	
}
	
	
	private void mostrarCorredores(){
		 // An AsyncTask runs only once, so every poll creates a new task and replaces the field.
		 hiloCorredores = new ActualizarCorredoresHilo().execute();
	}
	
	private void mostrarCorredor(int nroC){
		hiloCorredor = new ActualizarCorredorHilo().execute(nroC);
	}
	
	
	// METODOS ONCLICK
	public void centrarCorredor(View view){
		// Recentres on the last drawn position; it does nothing before the first reply.
		if(geoPointCorredor!=null){
			mapView.getController().setCenter(geoPointCorredor);
		}
		
	}
	
	public void borrarCorredor(View view){
		
		// The flag is cleared before the cancel, so onCancelled restores the controls without
		// showing the error toast.
		banVerCorredor=false;
		
		if(hiloCorredor!=null){
			hiloCorredor.cancel(true);
		}
		
		lyVelocidad.setVisibility(View.GONE);
		
		mapView.getOverlays().remove(corredorMarker);
		
		
		habilitarBotonesCorredorInactivo();
		mapView.invalidate();
	}
	
	
	private void pintarRecorrido(){
		// Reads the KML copy written by onCreate, using the file name held in rutaKML.
		String url = Environment.getExternalStorageDirectory().getPath() + "/rafaelacorre/" + rutaKML;      
        
		
        kmlDocument = new KmlDocument();
        // On a parse failure only a toast is shown, and kmlOverlay keeps its old reference.
        boolean ok = kmlDocument.parseKMLFile(new File(url));
        if (ok){
        	Drawable defaultMarker = getResources().getDrawable(R.drawable.marker_kml_point);
            Bitmap defaultBitmap = ((BitmapDrawable)defaultMarker).getBitmap();
            // ARGB 0xffff0000 is opaque red, used for both colours of the default style, with
            // width 6.
            Style defaultStyle = new Style(defaultBitmap, 0xffff0000, 6, 0xffff0000);
            
            
            //Para poder asignar colores se elige el estilo dependiendo del recorrido activo seleccionado
            KmlFeature.Styler styler;
            if(recorridoActivo==21){
            	styler = new StylerK21(defaultStyle);
            }else if(recorridoActivo==10){
            	styler = new StylerK10(defaultStyle);
            }else{
            	styler =new StylerK5(defaultStyle);
            }
            
            // Each line is coloured by the chosen styler. The map then zooms to the bounds of the
            // whole document.
            kmlOverlay = (FolderOverlay)kmlDocument.mKmlRoot.buildOverlay(mapView, defaultStyle, styler, kmlDocument);
            mapView.getOverlays().add(kmlOverlay);
            mapView.invalidate();
            mapView.zoomToBoundingBox(kmlDocument.mKmlRoot.getBoundingBox());
        }else{
        	Toast.makeText(this, "Error when loading KML", Toast.LENGTH_SHORT).show();
        }
		
	}
	
	/**********
	 * Implementación callback para estilo de líneas
	 ************/
	class StylerK10 implements KmlFeature.Styler {
		Style mDefaultStyle;
		StylerK10(Style defaultStyle){
			mDefaultStyle = defaultStyle;
		}
		
		/**
		 * The line gets one pixel of width per 200 coordinates, with a floor of 3. For example,
		 * 1000 points give 5.0 and 400 points give 2.0, which is raised to 3.0.
		 */
		@Override public void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString) {
			polyline.setColor(Color.BLUE);
			polyline.setWidth(Math.max((float)kmlLineString.mCoordinates.size()/200, 3.0f));
		}
		/**
		 * Empty callbacks leave polygons, points and other features with only what buildOverlay
		 * applied from the default style.
		 */
		@Override public void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon) {
		}
		@Override public void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint) {
		}
		@Override public void onFeature(Overlay overlay, KmlFeature kmlFeature) {
		}
	}
	
	
	/**********
	 * Implementación callback para estilo de líneas
	 ************/
	class StylerK21 implements KmlFeature.Styler {
		Style mDefaultStyle;
		StylerK21(Style defaultStyle){
			mDefaultStyle = defaultStyle;
		}
		
		/**
		 * Same width rule as StylerK10, but red; chosen when recorridoActivo is 21.
		 */
		@Override public void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString) {
			polyline.setColor(Color.RED);
			polyline.setWidth(Math.max((float)kmlLineString.mCoordinates.size()/200, 3.0f));
		}
		@Override public void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon) {
		}
		@Override public void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint) {
		}
		@Override public void onFeature(Overlay overlay, KmlFeature kmlFeature) {
		}
	}
	
	
	/**********
	 * Implementación callback para estilo de líneas
	 ************/
	class StylerK5 implements KmlFeature.Styler {
		Style mDefaultStyle;
		StylerK5(Style defaultStyle){
			mDefaultStyle = defaultStyle;
		}
		
		/**
		 * Same width rule as StylerK10, but green; chosen for any recorridoActivo other than 10 or
		 * 21.
		 */
		@Override public void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString) {
			polyline.setColor(Color.GREEN);
			polyline.setWidth(Math.max((float)kmlLineString.mCoordinates.size()/200, 3.0f));
		}
		@Override public void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon) {
		}
		@Override public void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint) {
		}
		@Override public void onFeature(Overlay overlay, KmlFeature kmlFeature) {
		}
	}
	
}
