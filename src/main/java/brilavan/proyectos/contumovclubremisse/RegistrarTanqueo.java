/*
 * Records the odometer reading and fuel level for a service stage (colselecmultdest 7, 8 or 9),
 * then moves the service to its next state on the server. The starting Intent supplies the initial
 * kilometraje text and tanqueo level. Each resume writes these into the edit field and into one of
 * nine radio buttons split over three RadioGroups, and the click handler keeps those groups
 * mutually exclusive. Save runs ClaseGuardarDatos, which in the background calls GuardarDato and,
 * only if that succeeds, ProcesarServicio with the next state. Its onPostExecute then dismisses
 * the dialog and, on success, flags the service list, broadcasts ACTION_CLOSELISTDEST and
 * finishes.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RegistrarTanqueo extends Activity {
	
	private SharedPreferences mPrefs;
	public final String TAG = "MyPreferences";
	private final String ACTION_CLOSELISTDEST = "brilavan.proyectos.ACTION_CLOSELISTDEST";
	private TextView textTitulo;
	private TextView textTitulo2;
	private Button buttonGuardar;
	private Button buttonCerrar;
	private EditText editIngDato;
	private RadioGroup rdgGrupo0;
	private RadioGroup rdgGrupo1;
	private RadioGroup rdgGrupo2;
	private RadioButton select0;
	private RadioButton select1;
	private RadioButton select2;
	private RadioButton select3;
	private RadioButton select4;
	private RadioButton select5;
	private RadioButton select6;
	private RadioButton select7;
	private RadioButton select8;
	private TextView LabelPuntDest;
	/**
	 * Stage selector reloaded from preferences on each resume. Only 7, 8 and 9 set a title, a data
	 * code and a next service state.
	 */
	int colselecmultdest = 0;
	String kilometraje = "";
	/**
	 * Fuel level index from the Intent. Values 0 to 8 pick which radio button cargarTitAddDatos
	 * checks, and any other value checks none.
	 */
	int tanqueo = 0;
	
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	private ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		setContentView(R.layout.registrartanqueo);
		//Obtiene los datos enviados por la activity anterior con el intent 
		Bundle bundle = getIntent().getExtras();
		kilometraje = bundle.getString("kilometraje");
		String strtanqueo = bundle.getString("tanqueo");
		// A missing or empty extra falls back to level 0; for example "3" gives 3 and null gives
		// 0.
		if(strtanqueo != null && strtanqueo.compareTo("")!=0){
			tanqueo = Integer.parseInt(strtanqueo);	
		}
		else tanqueo = 0;
		inicializar();
	}
	
	protected void inicializar(){
		textTitulo = (TextView)findViewById(R.id.labelIngDato);
		textTitulo2 = (TextView)findViewById(R.id.labelIngTanq);
		buttonGuardar = (Button)findViewById(R.id.buttonGuardarDato);
		buttonCerrar = (Button)findViewById(R.id.buttonCerrar);
		editIngDato = (EditText)findViewById(R.id.editIngDatos);
		rdgGrupo0 = (RadioGroup)findViewById(R.id.rdgGrupo0);
		rdgGrupo1 = (RadioGroup)findViewById(R.id.rdgGrupo1);
		rdgGrupo2 = (RadioGroup)findViewById(R.id.rdgGrupo2);
		select0 = (RadioButton)findViewById(R.id.RadioButton0);
		select1 = (RadioButton)findViewById(R.id.RadioButton1);
		select2 = (RadioButton)findViewById(R.id.RadioButton2);
		select3 = (RadioButton)findViewById(R.id.RadioButton3);
		select4 = (RadioButton)findViewById(R.id.RadioButton4);
		select5 = (RadioButton)findViewById(R.id.RadioButton5);
		select6 = (RadioButton)findViewById(R.id.RadioButton6);
		select7 = (RadioButton)findViewById(R.id.RadioButton7);
		select8 = (RadioButton)findViewById(R.id.RadioButton8);
		LabelPuntDest = (TextView)findViewById(R.id.labelPuntDest);
		
		select0.setOnClickListener(mClicked);
		select1.setOnClickListener(mClicked);
		select2.setOnClickListener(mClicked);
		select3.setOnClickListener(mClicked);
		select4.setOnClickListener(mClicked);
		select5.setOnClickListener(mClicked);
		select6.setOnClickListener(mClicked);
		select7.setOnClickListener(mClicked);
		select8.setOnClickListener(mClicked);
		buttonGuardar.setOnClickListener(mClicked);
		buttonCerrar.setOnClickListener(mClicked);
	}
	
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.buttonGuardarDato:
				String Valor = "";
				// Stays 0 when no button is checked. The if/else chain takes the first checked
				// button, so with select4 checked the value is 4.
				int Valor2 = 0;
				Valor = editIngDato.getText().toString();
						
				if(select0.isChecked()){
					Valor2 = 0;
				}
				else if(select1.isChecked()){
					Valor2 = 1;
				}
				else if(select2.isChecked()){
					Valor2 = 2;
				}
				else if(select3.isChecked()){
					Valor2 = 3;
				}
				else if(select4.isChecked()){
					Valor2 = 4;
				}
				else if(select5.isChecked()){
					Valor2 = 5;
				}
				else if(select6.isChecked()){
					Valor2 = 6;
				}
				else if(select7.isChecked()){
					Valor2 = 7;
				}
				else if(select8.isChecked()){
					Valor2 = 8;
				}
				
				ClaseGuardarDatos HiloGuardarDatos = new ClaseGuardarDatos(colselecmultdest,Valor,Valor2);
				HiloGuardarDatos.execute();						
				
				break;
			case R.id.buttonCerrar:
				finish();
				break;
				
			// A RadioGroup only unchecks its own members, so clearing the other two groups on each
			// click keeps a single selection across all nine buttons. For example, tapping
			// RadioButton4 clears groups 0 and 2.
			case R.id.RadioButton0:
			case R.id.RadioButton1:
			case R.id.RadioButton2:
				rdgGrupo1.clearCheck();
				rdgGrupo2.clearCheck();
				break;
			case R.id.RadioButton3:
			case R.id.RadioButton4:
			case R.id.RadioButton5:
				rdgGrupo0.clearCheck();
				rdgGrupo2.clearCheck();
				break;
			case R.id.RadioButton6:
			case R.id.RadioButton7:
			case R.id.RadioButton8:
				rdgGrupo0.clearCheck();
				rdgGrupo1.clearCheck();
				break;
			}
		}
	};
	
	/**
	 * Maps the stage to a data type (7 to "6", 8 to "7", 9 to "8"; any other stage leaves it
	 * empty). It sends the kilometre text as dato and the fuel level as dato2. Status 0 returns
	 * true without touching preferences. Status 1 or 2 shows the server text, and other failures
	 * show a fixed message or are only logged; all of these return false.
	 */
	protected boolean GuardarDato(int colselec, String ValorAd, int ValorAd2){
		Comunicacion conexion = new Comunicacion(RegistrarTanqueo.this);
		String codIngDato = "";
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String idServSel = String.valueOf(mPrefs.getLong("idservicio",0)); //id del servdicio seleccionado		
		int idEstServ = mPrefs.getInt("estserv", 0);
	
		switch(colselec){			
		case 7: codIngDato = "6";
			break;
		case 8: codIngDato = "7";
			break;
		case 9: codIngDato = "8";
			break;
		}
		
		String urlquery = "javasis/RegIngDato3G.asp?codconductor="+codconductor+"&idServicio="+idServSel+"&idestServ="+idEstServ+
						"&tipdato="+codIngDato+"&dato="+ValorAd+"&dato2="+ValorAd2;			
		
		
		String buffer = conexion.EnviarTrama(urlquery); //Respuesta del servidor
		try{
			System.out.println(buffer);
			if(buffer.compareTo("") != 0){
				String [] ArrayDatos = functions.splitString(buffer,2,"|");
				if(ArrayDatos.length > 0){
					int respuesta_servidor = Integer.parseInt(ArrayDatos[0]);
						switch(respuesta_servidor){
							case 0:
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
	
	/**
	 * Posts the new service state to RegServicio.asp with the driver, service and phone equipment
	 * ids from preferences. The reply is read with the same status|message rules as GuardarDato,
	 * where 0 means success.
	 */
	protected boolean ProcesarServicio(int idEstServ){
		Comunicacion conexion = new Comunicacion(RegistrarTanqueo.this);
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel",0));
		String idServSel = String.valueOf(mPrefs.getLong("idservicio",0)); //id del servdicio seleccionado
		
		String urlquery = "javasis/RegServicio.asp?codconductor="+codconductor+"&idServicio="+idServSel+"&idequipocel="+idequipocel+"&idestServ="+idEstServ;	 		

		System.out.println(urlquery);
		String buffer = conexion.EnviarTrama(urlquery); // se conecta al servidor mediante la url.asp
		try{
			System.out.println(buffer);				
			if(buffer.compareTo("") != 0){
				String [] ArrayDatos = functions.splitString(buffer,2,"|");
				if(ArrayDatos.length > 0){
					int respuesta_servidor = Integer.parseInt(ArrayDatos[0]);
					
					switch(respuesta_servidor){
						case 0:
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
				else {					
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			}
			else {
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		}
		catch(Exception e){
			System.out.println("ManServicio: Error ProcesarServicio -> "+e.getMessage());
		}		
		return respuesta;	
	}		
	
	@Override
	protected void onResume(){
		super.onResume();
		cargarTitAddDatos();
	}
	
	public void cargarTitAddDatos(){
		//Titulo de la actividad
		colselecmultdest = mPrefs.getInt("colselecmultdest",0); //Prefs de la actividad anterior
		LabelPuntDest.setText(mPrefs.getString("textoselmuldest","")); //Prefs de la actividad anterior
		
		switch(colselecmultdest){
			case 7: textTitulo.setText("Kilometraje Incial:"); //Kilometraje inicial
					textTitulo2.setText("Tanqueo Inicial");
				break;
			case 8: textTitulo.setText("Kilometraje Final:"); //Kilometraje final
					textTitulo2.setText("Tanqueo Final");
				break;
			case 9: textTitulo.setText("Kilometraje Retorno"); //Kilometraje retorno
					textTitulo2.setText("Tanqueo Retorno");
				break;
				
		}
		// Limits input to digits, then writes the kilometraje passed in the Intent. This means
		// each resume replaces whatever the user had typed.
		editIngDato.setInputType(InputType.TYPE_CLASS_NUMBER); //Solo numeros enteros
		editIngDato.setText(kilometraje); //Valor de kilometraje
		switch(tanqueo){
		case 0: select0.setChecked(true);
			break;
		case 1: select1.setChecked(true);
			break;
		case 2: select2.setChecked(true);
			break;
		case 3: select3.setChecked(true);
			break;
		case 4: select4.setChecked(true);
			break;
		case 5: select5.setChecked(true);
			break;
		case 6: select6.setChecked(true);
			break;
		case 7: select7.setChecked(true);
			break;
		case 8: select8.setChecked(true);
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
	 * Holds the inputs captured at click time, plus Efectuado, which doInBackground writes and
	 * onPostExecute reads once the background work has ended.
	 */
	private class ClaseGuardarDatos extends AsyncTask<String,Integer,String>{
		int colselecmultdest = 0;
		String valor = "";
		int valor2 = 0;
		boolean Efectuado = false;
		/**
		 * Runs on the UI thread inside the click handler, so the non-cancelable dialog is up
		 * before execute starts.
		 */
		private ClaseGuardarDatos(int _colselecmultdest,String _valor,int _valor2){
			colselecmultdest = _colselecmultdest;
			valor = _valor;	
			valor2 = _valor2;
			try
			{
				pd = new ProgressDialog(RegistrarTanqueo.this);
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
			// The state change is attempted only after the reading is stored. If GuardarDato
			// fails, or the stage is not 7, 8 or 9, Efectuado stays false and the activity stays
			// open.
			boolean GuardarDato = GuardarDato(colselecmultdest,valor,valor2);
			if(GuardarDato){
				switch(colselecmultdest){
					case 7: //Kilometro incio sig. estado servicio: 8
						Efectuado = ProcesarServicio(8);
						break;
					case 8: //Kilometro fin sig. estado servicio: -2
						Efectuado = ProcesarServicio(-2);
						break;
					case 9: //Kilometro regreso sig. estado servicio: 25
						Efectuado = ProcesarServicio(25);
						// Set after ProcesarServicio(25) whether or not that call succeeded.
						mPrefs.edit().putBoolean("cargarmenu", true).commit(); //Prefs para cargar cambio de estado en la lista de servicios
						break;
				}
			}
			return null;
		}		
		
		/**
		 * Runs on the UI thread after doInBackground, so the dialog closes and the screen finishes
		 * only once both requests are done. Here cargarservicio depends on both calls, unlike in
		 * RegistrarSeleccion, where it is set inside GuardarDato.
		 */
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);            
            if(pd!=null && pd.isShowing()){ pd.dismiss(); }            
            if(Efectuado){
    			mPrefs.edit().putBoolean("cargarservicio", true).commit(); //Prefs para cargar servicio en la lista de servicios
    			
    			Intent closelistdest = new Intent(ACTION_CLOSELISTDEST); //Avisa para cerrar la lista de destinos
    			sendBroadcast(closelistdest);
    			finish(); //Cerrar menu tanqueo
    		}            
        }
		
	}

}
