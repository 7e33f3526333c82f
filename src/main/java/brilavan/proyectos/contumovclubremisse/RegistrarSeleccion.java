/*
 * Lets a driver make a yes/no choice for the selected destination point and send it to the server
 * as data type 3. On each resume it reads the selector and the destination text that the previous
 * screen stored in shared preferences. Pressing save turns the radio state into a string and runs
 * ClaseGuardarDatos, which shows a progress dialog and calls GuardarDato in the background. On
 * success it broadcasts ACTION_CLOSELISTDEST and closes the activity.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public class RegistrarSeleccion extends Activity {

	private SharedPreferences mPrefs;
	public final String TAG = "MyPreferences";
	/**
	 * Broadcast action sent after a successful save so the destination list screen can close too.
	 */
	private final String ACTION_CLOSELISTDEST = "brilavan.proyectos.ACTION_CLOSELISTDEST";
	private TextView textTitulo;
	private Button buttonGuardar;
	private Button buttonCerrar;
	private RadioButton selectYes;
	private TextView LabelPuntDest;
	/**
	 * Selector copied from preferences by cargarTitAddDatos on every resume and handed to the save
	 * task when save is pressed.
	 */
	int colselecmultdest = 0;
	
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	/**
	 * Shared by ClaseGuardarDatos, which creates and shows it, and by onDestroy, which dismisses
	 * it if it is still visible.
	 */
	private ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		setContentView(R.layout.registrarseleccion);
		
		inicializar();
	}
	
	protected void inicializar(){
		textTitulo = (TextView)findViewById(R.id.labelIngDato);
		buttonGuardar = (Button)findViewById(R.id.buttonGuardarDato);
		buttonCerrar = (Button)findViewById(R.id.buttonCerrar);
		selectYes = (RadioButton)findViewById(R.id.radiobuttonYes);
		LabelPuntDest = (TextView)findViewById(R.id.labelPuntDest);
		
		buttonGuardar.setOnClickListener(mClicked);
		buttonCerrar.setOnClickListener(mClicked);
	}
	
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.buttonGuardarDato:
				// Only "Yes" or an empty string is sent, so an unchecked button produces "dato="
				// with no value.
				String Valor = "";			
				
				if(selectYes.isChecked()){
					Valor = "Yes";
				}
				ClaseGuardarDatos HiloGuardarDatos = new ClaseGuardarDatos(colselecmultdest,Valor);
				HiloGuardarDatos.execute();						
				
				break;
			case R.id.buttonCerrar:
				finish();
				break;
			}
		}
	};
	
	/**
	 * Builds a GET query from the driver, vehicle, service, service state and destination ids
	 * stored in preferences, and sends it with EnviarTrama. The reply is split on '|'. Status 0
	 * sets cargarservicio in preferences and returns true. Status 1 or 2 shows the server's second
	 * field. Any other status, an empty split or an empty reply shows a fixed message. Any
	 * exception, such as a non-numeric status, is only logged, so the result stays false.
	 */
	protected boolean GuardarDato(int colselec, String ValorAd){
		Comunicacion conexion = new Comunicacion(RegistrarSeleccion.this);
		String codIngDato = "3"; //Aire Acondicionado
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");
		String idServSel = String.valueOf(mPrefs.getLong("idservicio",0)); //id del servdicio seleccionado		
		int idEstServ = mPrefs.getInt("estserv", 0);
		long idPuntDest = mPrefs.getLong("idPuntDestMultDest", 0);
		
		String urlquery = "javasis/RegIngDato3G.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+"&idServicio="+idServSel+"&idestServ="+idEstServ+
						"&idpuntdest="+idPuntDest+"&tipdato="+codIngDato+"&dato="+ValorAd;		
		
		System.out.println(urlquery);
		String buffer = conexion.EnviarTrama(urlquery);
		try{
			System.out.println(buffer);
				if(buffer.compareTo("") != 0){ //Si el servidor respondio
					String [] ArrayDatos = functions.splitString(buffer,2,"|");
					if(ArrayDatos.length > 0){
						int respuesta_servidor = Integer.parseInt(ArrayDatos[0]);
							switch(respuesta_servidor){
								case 0:
									mPrefs.edit().putBoolean("cargarservicio", true).commit(); //Prefs para cargar servicio en la lista de servicios
									respuesta = true;
									break;
								case 1: case 2:
									respuesta = false;
									classmessage.Displayar(ArrayDatos[1]);
									break;
								default:
									classmessage.Displayar("No se puede escribir en la base de datos");
									break;
							}					
					}
					else classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
				else classmessage.Displayar("No se puede conectar con el servidor");			
		}
		catch(Exception e)
		{
			System.out.println("RegistrarSeleccion: Error GuardarDato -> "+e.getMessage());
		}
		return respuesta;		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		cargarTitAddDatos();
	}
	
	/**
	 * Called from onResume. A missing key yields 0 and an empty label, and only selector 5 sets a
	 * title.
	 */
	public void cargarTitAddDatos(){
		//Titulo de la actividad
		colselecmultdest = mPrefs.getInt("colselecmultdest",0); //Prefs de la actividad anterior
		LabelPuntDest.setText(mPrefs.getString("textoselmuldest","")); //Prefs de la actividad anterior
		
		switch(colselecmultdest){
			case 5: textTitulo.setText("Aire acondicionado:"); //Aire Acondicionado
				break;
			
		}
					
	}
	
	@Override
	protected void onPause(){
		super.onPause();		
	}
	
	@Override
	protected void onDestroy() {		
		if(pd!=null && pd.isShowing()){ pd.dismiss(); }		
		super.onDestroy();		
	}
	
	/**
	 * Built inside the click handler on the UI thread, so the non-cancelable dialog is already
	 * showing when execute starts the background work.
	 */
	private class ClaseGuardarDatos extends AsyncTask<String,Integer,String>{
		int colselecmultdest = 0;
		String valor = "";
		private ClaseGuardarDatos(int _colselecmultdest,String _valor){
			colselecmultdest = _colselecmultdest;
			valor = _valor;			
			try
			{
				pd = new ProgressDialog(RegistrarSeleccion.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
			catch(Exception e)
			{
				System.out.println("ListaServicios: Error ClaseAceptarServicio -> "+e.getMessage());
			}			
		}		
		@Override
		protected String doInBackground(String... params) {
			// The broadcast and finish run only when GuardarDato returned true, so after a failure
			// the screen stays open with its message.
			boolean Efectuado = GuardarDato(colselecmultdest,valor);			
			if(pd!=null && pd.isShowing()){ pd.dismiss(); }
			if(Efectuado){
				Intent closelistdest = new Intent(ACTION_CLOSELISTDEST); //Avisa para cerrar la lista de destinos
				sendBroadcast(closelistdest);
				finish(); //Cerrar actividad
			}
			
			return null;
		}		
		
	}
}
