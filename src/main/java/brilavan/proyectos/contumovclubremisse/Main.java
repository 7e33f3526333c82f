/*
 * Main menu activity. At creation it stores the device id, host, port and application path in
 * shared preferences. Each resume starts the communication, data and GPS services once, then
 * reloads the menu from the server on a background task. The pipe-separated reply fills fields and
 * preferences: ActEstBotones and ActualizarEstUnidad turn them into button states and a status
 * line, and ProcesarEstados uses them to open service screens. Broadcasts from other components
 * ask the menu to reload, show errors, flag new messages or warn about GPS, and exit goes through
 * a server command and CerrarTodo.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class Main extends Activity implements View.OnClickListener  {
	
	/**
	 * Also serves as the shared preferences file name and as the log tag in CerrarTodo, so
	 * renaming it moves every key this class reads and writes.
	 */
	public static final String TAG = "MyPreferences";  
	/**
	 * Action strings broadcast to this activity; mensajeriaMenu compares each incoming action
	 * against these five values, so they must match the senders exactly.
	 */
	private final String ACTION_FIN_ERROR = "brilavan.proyectos.FINERROR";
	private final String ACTION_MSGERROR = "brilavan.proyectos.MSJERROR"; 
	private final String ACTION_MENSAJE_SMS = "brilavan.proyectos.MENSAJESERV";
	private final String ACTION_ACTDATOS = "brilavan.proyectos.ACTDATOS";
	private final String ACTION_NOGPS = "brilavan.proyectos.ACTION_NOGPS";
	/**
	 * Passed unchanged to ServDemonioDatos and ServPosicionGPS on the first resume of each
	 * creation.
	 */
	private String ArrConfig = "1/1";
	private String NumeroCelular = "";
	private String Imei = "";
    /**
     * Read from a system property with a fixed default; onCreate writes it into the host
     * preference and, when it is non-empty, marks the address as fixed.
     */
    private final String Host = System.getProperty("contumov.host", "203.0.113.10");  
    /**
     * Static, and replaced in onCreate by the puerto_contumov string resource, so the initial
     * value only holds until the first creation.
     */
    private static int Port = 5120;
	private String url = "/clubremisse/";
	private Intent openStartingPoint = null;
	private ClaseFunciones functions = new ClaseFunciones();
	private ClaseMensaje classmessage = new ClaseMensaje(Main.this);
	private ImageButton butmanservicio,butlistservpend,butservtaller,
			butselparadero,butserviciohist,butestunidad,
			butubicgpsmovil,butsalir,butactualdatos,butservlotes,
			butlistservmus,butmensaje;
	private TextView labelEmpresa;
	/**
	 * Menu flags and counts filled by cargardatos from reply fields 10, 12 to 15, 20 and 21 and
	 * read by ActEstBotones; they keep their previous values when a load fails before reaching
	 * them.
	 */
	private int numservpend = 0,numservlotes = 0,numservmus = 0,esnegRechServ = 0,esIngServTaller = 0,
			esIngServLotes = 0,esIngServMUS = 0;
	private SharedPreferences mPrefs;
	/**
	 * Last parsed menu reply; ActualizarEstUnidad reads field 3 from it, so a load must have
	 * parsed before that runs.
	 */
	private String[] ArrayDatos;
	private boolean esPriLecMain = true;
	/**
	 * Keeps fatal error dialogs from stacking: set when one is shown, cleared only when its Cerrar
	 * button is pressed.
	 */
	private boolean SemaforoErrorON = false;
	/**
	 * Service id, service state code and unit state from the last successful load; idEstServicio
	 * and tipModServicio decide which screen the service button and ProcesarEstados open.
	 */
	private long idServicio = 0;
	private int idEstServicio = 0,EstadoUnidad = 0;
	private int tipModServicio = 1;
	/**
	 * Raw text of the last menu reply, written by cargardatos on the background thread and read by
	 * ClaseCargarDatos.onPostExecute to decide whether to refresh the screen.
	 */
	private String buffer = "";
	/**
	 * One progress dialog shared by the three AsyncTask classes; each constructor only creates a
	 * new one when none is showing, so overlapping tasks share it and whichever finishes first
	 * dismisses it.
	 */
	private ProgressDialog pd = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		// Clears keys left by any earlier run so each creation starts fresh: no start-up error, no
		// phone number or device id, a forced menu load, and isOpenMenu null so onResume starts
		// the services again.
		mPrefs.edit().putString("errorini", "").commit();
		mPrefs.edit().putString("numcelular", "").commit();
		mPrefs.edit().putString("IMEI", "").commit();
		mPrefs.edit().putBoolean("cargarmenu", true).commit();
		mPrefs.edit().putString("isOpenMenu", null).commit();
		// The same receiver is registered once per action; the single unregisterReceiver call in
		// onDestroy removes all five filters.
		this.registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_FIN_ERROR));
		this.registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_MSGERROR));
		this.registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_MENSAJE_SMS));
		this.registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_ACTDATOS));
		this.registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_NOGPS));
		try{
			// If reading the device id throws, onCreate returns here. The buttons are not looked
			// up, so the dialog's Cerrar button is the only way out.
			Imei = telephonyManager.getDeviceId();
		}catch(Exception e){
			// Imei is still empty here because the assignment threw, so on this path the dialog is
			// always shown.
			if(Imei.compareTo("") == 0){
				SemaforoErrorON = true;
				AlertDialog.Builder butalert = new AlertDialog.Builder(this);
				butalert.setTitle("Informacion").setCancelable(false);
				butalert.setMessage("No esta aprovisionado el Imei del equipo de celular o tablet")
		  		.setNeutralButton("Cerrar", dialogClickFinAplicacion).show();
		  		AlertDialog alert = butalert.create();
			}
			return;
		}
		mPrefs.edit().putString("IMEI", Imei).commit();
		String ipguardado = mPrefs.getString("host", "");
		// Host is non-empty unless the contumov.host property empties it, so the else branch
		// normally runs. The saved host is overwritten and esipfijo is true.
		if(Host.compareTo("")==0){
			mPrefs.edit().putString("host", ipguardado).commit();
			mPrefs.edit().putBoolean("esipfijo", false).commit();//usa ip guardado de servidor
		}else{
			mPrefs.edit().putString("host", Host).commit();
			mPrefs.edit().putBoolean("esipfijo", true).commit();//usa ip declarado en codigo app
		}
		mPrefs.edit().putString("urlaplicativo", url).commit();
		Port = Integer.parseInt(this.getString(R.string.puerto_contumov));
		mPrefs.edit().putInt("port", Port).commit();
		// inicializar must run before any load finishes, since ActEstBotones, ActualizarEstUnidad
		// and the receiver use the button and label fields it sets.
		inicializar();
	}
	
	/**
	 * Looks up the views and wires every button to onClick; the view fields stay null until this
	 * runs.
	 */
	protected void inicializar() {
		butmanservicio = (ImageButton)findViewById(R.id.ibManServicio);
		butlistservpend = (ImageButton)findViewById(R.id.ibListServPend);
		butlistservmus = (ImageButton)findViewById(R.id.ibListServMUs);
		butservlotes = (ImageButton)findViewById(R.id.ibListServDisp);
		butservtaller = (ImageButton)findViewById(R.id.ibServTaller);
		butselparadero = (ImageButton)findViewById(R.id.ibParaderos);
		butserviciohist = (ImageButton)findViewById(R.id.ibServicioHist);
		butestunidad = (ImageButton)findViewById(R.id.ibEstUnidad);
		butubicgpsmovil = (ImageButton)findViewById(R.id.ibGPSmovil);
		butactualdatos = (ImageButton)findViewById(R.id.ibActDatos);
		butmensaje = (ImageButton)findViewById(R.id.ibMensaje);
		butsalir = (ImageButton)findViewById(R.id.ibSalir);
		labelEmpresa = (TextView)findViewById(R.id.labelEmpresa);
		// The four service buttons start disabled; ActEstBotones enables them only after a load
		// reports an open service or non-zero counts.
		butmanservicio.setEnabled(false);
		butlistservpend.setEnabled(false);
		butlistservmus.setEnabled(false);
		butservlotes.setEnabled(false);
		butmanservicio.setOnClickListener(this);
		butlistservpend.setOnClickListener(this);
		butlistservmus.setOnClickListener(this);
		butservlotes.setOnClickListener(this);
		butservtaller.setOnClickListener(this);
		butselparadero.setOnClickListener(this);
		butserviciohist.setOnClickListener(this);
		butestunidad.setOnClickListener(this);
		butubicgpsmovil.setOnClickListener(this);
		butactualdatos.setOnClickListener(this);
		butmensaje.setOnClickListener(this);
		butsalir.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each case either picks an activity class to start below or acts directly; ibActDatos and
		// ibSalir leave ourClass null, so nothing is started for them.
		Class ourClass = null;
		try{
			switch (v.getId()) {
				case R.id.ibListServPend:
					ourClass = ListaServicios.class;
					break;
				case R.id.ibListServDisp:
					ourClass=ListaServDisp.class;
					break;
				case R.id.ibListServMUs:
					ourClass=ListaServMUS.class;
					break;
				case R.id.ibActDatos:
					// Forces a reload even when the last load succeeded and cleared cargarmenu.
					mPrefs.edit().putBoolean("cargarmenu", true).commit();
					ActualizarDatos();
					break;
				case R.id.ibManServicio:
					// For states 2, 8, 10, 15 and 25 the screen depends on tipModServicio, and
					// values other than 1 or 3 open nothing. State 13 opens ConfServicio, and any
					// other state leaves ourClass null.
					switch(idEstServicio){
						case 2:
						case 8:
						case 10:
						case 15:
						case 25:
							switch(tipModServicio){
								case 1:
									ourClass = ManServicio.class;
									break;
								case 3:
									ourClass = ManServMUS.class;
									break;
							}
							break;
						case 13:
							ourClass = ConfServicio.class;
							break;
					}
					break;
				case R.id.ibServicioHist:
					ourClass=ListServHist.class;
					break;
				case R.id.ibServTaller:
					ourClass=ManServTaller.class;
					break;
				case R.id.ibParaderos:
					ourClass=ListaParaderos.class;
					break;
				case R.id.ibEstUnidad:
					ourClass=AsigEstUnidad.class;
					break;
				case R.id.ibMensaje:
					ourClass=ListaMensajesSMS.class;
					break;
				case R.id.ibSalir:
					SalirAplicacion();
					break;
			}
		}catch(Exception e){
		}
		if (ourClass != null) {
			Intent seleccion = new Intent(this, ourClass);
			// Mode and service id extras are added to any target while the state is one of these
			// five codes. For example, state 8 with service 120 sends modo "0" and idServicio
			// "120", while state 13 starts ConfServicio without extras.
			switch(idEstServicio){
				case 2:
				case 8:
				case 10:
				case 15:
				case 25:
					seleccion.putExtra("modo", "0");//abierto desde main
					seleccion.putExtra("idServicio", String.valueOf(idServicio));
					break;
			}
			startActivity(seleccion);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
        try{
			// isOpenMenu is null after onCreate or CerrarTodo, so the services are started and
			// configured only on the first resume of each creation; later resumes, such as
			// returning from a sub-screen, take the else branch.
			String textopen = mPrefs.getString("isOpenMenu", null);
			if (textopen == null){
				System.out.println("Main: MENU PRINCIPAL");
				mPrefs.edit().putString("isOpenMenu", "true").commit();
				System.out.println("Main: cargando servicios....");
				ServComunicacion.actionStart(this);//siempre inicia servicio de comunicacion
				ServDemonioDatos.actionStart(this);
				ServPosicionGPS.actionStart(this);
				ServComunicacion.AsigIntentMain(this.getIntent());
				System.out.println("Main: Reasignando lista arrconfig");
				ServDemonioDatos.asignarArrConfig(ArrConfig);
				ServPosicionGPS.asignarArrConfig(ArrConfig);
			}else{
				System.out.println("Main: reabriendo menu principal<-----------");
			}
			// Runs on every resume but only reloads from the server while cargarmenu is true, and
			// a fully parsed successful load clears that flag.
			ActualizarDatos();
		}catch(Exception e){
			classmessage.Displayar("Main: Error de inicio de main - "+e.getMessage());
		}
	}
	
	protected void ActualizarDatos(){
		boolean cargarmenu = mPrefs.getBoolean("cargarmenu", true);
		if(cargarmenu){//por defecto true
			// A new task is needed for each load because an AsyncTask instance can execute only
			// once; its constructor shows the progress dialog on the calling thread before execute
			// starts the background work.
			ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
			HiloCargarDatos.execute(new String[]{});
		}
	}
	
	/**
	 * Classifies by raw display size: 480 wide by 800 high gives portrait, 800 by 480 gives
	 * landscape, and equal sides give square.
	 */
	public int getScreenOrientation() {
		int orientation;
	    Display getOrient = getWindowManager().getDefaultDisplay();

	    if(getOrient.getWidth()==getOrient.getHeight()){
	        orientation = Configuration.ORIENTATION_SQUARE;
	    } else{ 
	        if(getOrient.getWidth() < getOrient.getHeight()){
	            orientation = Configuration.ORIENTATION_PORTRAIT;
	        }else { 
	             orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
	
	private void cargardatos() {
		// Fallbacks used when the unit-state or mileage field of the reply is empty.
		int defaultEstUnidad = 4;
		int defaultEsIngKilomet = 0;
		Comunicacion conexion = new Comunicacion(Main.this);
		String urlquery = "JavaSis/default3g.asp?NumCelular=" + mPrefs.getString("IMEI", "");//IMEI como numero celular;
		try{
			// If EnviarTrama throws, the buffer field keeps the previous load's text and the
			// parsing below runs on that again.
			buffer = conexion.EnviarTrama( urlquery);
		}catch(Exception e){
			System.out.println("Main: Error cargadatos -> "+e.getMessage());
		}
		try{
			System.out.println("Main: Datos Menu -> " + buffer);
			if (buffer.compareTo("") != 0) {
				// Fields are read by index up to 21, so the reply is expected to carry at least 22
				// pipe-separated values; an index past the returned array's end throws and is
				// caught below.
				ArrayDatos = functions.splitString(buffer, 22, "|");
				if (ArrayDatos.length > 0) {
					// Field 0 is a result code. With 0 the remaining fields are menu data; with
					// any other code, field 1 is stored in errorini and RevFinalizar later shows
					// it in a dialog that closes the app.
					switch (Integer.parseInt(ArrayDatos[0])) {
						case 0:
							System.out.println("Main: registrando datos celular");
							NumeroCelular = ArrayDatos[2];
							mPrefs.edit().putString("numcelular", NumeroCelular).commit();
							System.out.println("Main: asignando num celular: " + NumeroCelular);
							// Empty numeric fields become 0, or 4 for the unit state. For example,
							// field 6 empty and field 7 "0" leave idServicio 0, so ActEstBotones
							// shows the no-service icons.
							mPrefs.edit().putLong("idequipocel", (ArrayDatos[1].compareTo("") == 0)? 0 : Long.parseLong(ArrayDatos[1])).commit();
							mPrefs.edit().putString("idvehiculo", (ArrayDatos[4].compareTo("") == 0)? "" : ArrayDatos[4]).commit();
							mPrefs.edit().putString("idconductor", (ArrayDatos[5].compareTo("") == 0)? "" : ArrayDatos[5]).commit();
							mPrefs.edit().putLong("idservicio", (ArrayDatos[6].compareTo("") == 0)? 0 : Long.parseLong(ArrayDatos[6])).commit();
							mPrefs.edit().putInt("estserv", (ArrayDatos[7].compareTo("") == 0)? 0 : Integer.parseInt(ArrayDatos[7])).commit();//0=sin servicio, 2= servicio nuevo
							idServicio = (ArrayDatos[6].compareTo("") == 0)? 0 : Long.parseLong(ArrayDatos[6]);
							idEstServicio = (ArrayDatos[7].compareTo("") == 0)? 0 : Integer.parseInt(ArrayDatos[7]);
							EstadoUnidad = (ArrayDatos[9].compareTo("") == 0)? 4 : Integer.parseInt(ArrayDatos[9]);
							mPrefs.edit().putInt("idalerta", (ArrayDatos[8].compareTo("") == 0)? 0 : Integer.parseInt(ArrayDatos[8])).commit();//numero de alerta
							mPrefs.edit().putInt("estunidad", (ArrayDatos[9].compareTo("") != 0)? Integer.parseInt(ArrayDatos[9]) : defaultEstUnidad).commit();
							numservpend = (ArrayDatos[10].compareTo("") == 0) ? 0 : Integer.parseInt(ArrayDatos[10]);
							// These fields are parsed without an empty check. An empty one throws
							// NumberFormatException, which the outer catch logs after the earlier
							// preferences were written but before cargarmenu is cleared, so the
							// next resume loads again.
							esnegRechServ = Integer.parseInt(ArrayDatos[12]);
							mPrefs.edit().putInt("esnegRechServ", esnegRechServ).commit();
							esIngServTaller = Integer.parseInt(ArrayDatos[13]);
							esIngServLotes = Integer.parseInt(ArrayDatos[14]);
							esIngServMUS = Integer.parseInt(ArrayDatos[20]);
							numservlotes = (ArrayDatos[15].compareTo("") == 0) ? 0 : Integer.parseInt(ArrayDatos[15]);
							tipModServicio = Integer.parseInt(ArrayDatos[16]);
							numservmus = (ArrayDatos[21].compareTo("") == 0) ? 0 : Integer.parseInt(ArrayDatos[21]);
							// An empty phone number field records a start-up error, which
							// RevFinalizar then shows before closing the app.
							if (NumeroCelular.compareTo("") == 0) {
								mPrefs.edit().putString("errorini", "No esta aprovisionado el número del equipo de celular o tablet").commit();
							}
							mPrefs.edit().putInt("esingkilomet", (ArrayDatos[19].compareTo("") != 0)? Integer.parseInt(ArrayDatos[19]) : defaultEsIngKilomet).commit();
							// Passes the new service and unit state to the GPS service as strings.
							ServPosicionGPS.setidServicio(String.valueOf(idServicio), String.valueOf(idEstServicio));
							ServPosicionGPS.setidEstUnidad(String.valueOf(EstadoUnidad));
							// Cleared only at the end of a fully parsed code-0 reply; later
							// resumes skip the reload until a broadcast, the update button or an
							// annulment sets it again.
							mPrefs.edit().putBoolean("cargarmenu", false).commit();
							break;
						default:
							mPrefs.edit().putString("errorini", ArrayDatos[1]).commit();
							break;
					}
				} else {
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			} else {
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		}catch(Exception e){
			System.out.println("Main: Error cargadatos -> "+e.getMessage());
		}
	}
	
	/**
	 * Runs cargardatos off the UI thread and applies its results on the UI thread. The data
	 * travels through shared fields rather than the return value, so doInBackground returns null.
	 */
	private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
		
		private ClaseCargarDatos() {
			try{
				if (pd == null || !pd.isShowing()) {
					pd = new ProgressDialog(Main.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
			}catch(Exception e){
				System.out.println("Main: Error ClaseCargarDatos -> "+e.getMessage());
			}
		}

		@Override
		protected String doInBackground(String... params) {
			cargardatos();	
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty buffer means the last request returned nothing and no earlier reply is
			// kept, so buttons and status line are left unchanged; state handling and the error
			// check still run on the previous values.
			if(buffer.compareTo("")!=0){
				ActualizarEstUnidad();
				ActEstBotones();
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// Runs after every load, so a state that opens a screen, such as 13, opens it again on
			// each reload.
			ProcesarEstados();
			RevFinalizar();
		}
	}
	
	/**
	 * Reads the unit state and vehicle from preferences rather than from the fields, falling back
	 * to 4 when no state is stored.
	 */
	private void ActualizarEstUnidad() {
		try{
			String idvehiculo = mPrefs.getString("idvehiculo", "");
			int estunidad = mPrefs.getInt("estunidad", 4);
			labelEmpresa.setText(ArrayDatos[3]);
			ImageButton iconestunidad = (ImageButton) findViewById(R.id.iconestunidad);
			TextView labestunidad = (TextView) findViewById(R.id.labestunidad);
			// The orientation text is overwritten by every case below; a unit state with no case,
			// such as 5, leaves "landscape" or "portrait" on the label, and a square display only
			// prints the code.
			if(getScreenOrientation()==Configuration.ORIENTATION_LANDSCAPE){
				labestunidad.setText("landscape");
			}else if (getScreenOrientation()==Configuration.ORIENTATION_PORTRAIT){
				labestunidad.setText("portrait");
			}else{
				System.out.println(getScreenOrientation());
			}
			switch (estunidad) {
				case 1: // 1= paradero
					iconestunidad.setImageResource(R.drawable.paradero);
					labestunidad.setText("En paradero - " + idvehiculo);
					break;
				case 2: // 2 =en proceso
					iconestunidad.setImageResource(R.drawable.enservicio);
					labestunidad.setText("En proceso - " + idvehiculo);
					break;
				case 3: // 3 = almuerzo (esta en paradero)
					iconestunidad.setImageResource(R.drawable.refiregrio);
					labestunidad.setText("Almuerzo - " + idvehiculo);
					break;
				case 4: // 4 = libre (esta en paradero)
					iconestunidad.setImageResource(R.drawable.uniddispon);
					labestunidad.setText("Disponible - " + idvehiculo);
					break;
				case 6: // 6= averia (esta en paradero)
					iconestunidad.setImageResource(R.drawable.averia);
					labestunidad.setText("Averia temporal - " + idvehiculo);
					break;
				case 7: // 7= indispuesto (esta en paradero)
					iconestunidad.setImageResource(R.drawable.indispuesto);
					labestunidad.setText("Indispuesto - " + idvehiculo);
					break;
				case 8: // 8 = servicio calle (esta en paradero)
					iconestunidad.setImageResource(R.drawable.servcalle);
					labestunidad.setText("Servicio calle - " + idvehiculo);
					break;
				case 9: // 9 = accidente (esta en paradero)
					iconestunidad.setImageResource(R.drawable.accidente);
					labestunidad.setText("Accidente - " + idvehiculo);
					break;
				case 10: // 10 = trafico (esta en paradero)
					iconestunidad.setImageResource(R.drawable.trafico);
					labestunidad.setText("En trafico - " + idvehiculo);
					break;
				case 11: // 11 = en grifo
					iconestunidad.setImageResource(R.drawable.grifo);
					labestunidad.setText("Grifo - " + idvehiculo);
					break;
			}
		}catch(Exception e){
			System.out.println("Main: Error ActEstUnidad -> "+e.getMessage());
		}
	}
	
	private void ActEstBotones(){
		try{
			if (esnegRechServ == 1) {// 1 si se ingreso por alerta de rechazo de servicio, de lo contrario 0
	
			}
			// Visibility follows the permission flags from fields 13, 14 and 20, while the enabled
			// state is set separately below, so a visible button can still be locked.
			if (esIngServTaller == 0) {// no habilitado para ingresar a mantenimiento de taller
				butservtaller.setVisibility(View.GONE);
			} else {
				butservtaller.setVisibility(View.VISIBLE);
			}
			if (esIngServLotes == 0) {// no habilitado para ingresar servicios de lotes disponibles
				butservlotes.setVisibility(View.GONE);
			} else {
				butservlotes.setVisibility(View.VISIBLE);
			}
			if (esIngServMUS == 0) {// no habilitado para ingresar servicios MUS
				butlistservmus.setVisibility(View.GONE);
			} else {
				butlistservmus.setVisibility(View.VISIBLE);
			}
			// Each count picks one of three icons: 0 shows the locked icon and disables the
			// button, 1 the single icon, and any other value, negatives included, the plural icon
			// with the button enabled.
			switch (numservpend) {
				case 0:// 0 servicio pendientes
					butlistservpend.setImageResource(R.drawable.listservicioslock);
					butlistservpend.setEnabled(false);
					break;
				case 1:// 1 servicio pendientes
					butlistservpend.setImageResource(R.drawable.listservicios1);
					butlistservpend.setEnabled(true);
					break;
				default://mas de 1 servicios pendientes
					butlistservpend.setImageResource(R.drawable.listserviciosn);
					butlistservpend.setEnabled(true);
					break;
			}
			switch (numservlotes) {
				case 0:// 0 servicio lotes disponibles
					butservlotes.setImageResource(R.drawable.listservdisplock);
					butservlotes.setEnabled(false);
					break;
				case 1:// 1 servicio lotes disponibles
					butservlotes.setImageResource(R.drawable.listservdisp1);
					butservlotes.setEnabled(true);
					break;
				default://mas de 1 servicios lotes disponibles
					butservlotes.setImageResource(R.drawable.listservdispn);
					butservlotes.setEnabled(true);
					break;
			}
			switch (numservmus) {
				case 0:// 0 servicios MUS
					butlistservmus.setImageResource(R.drawable.listservmuslock);
					butlistservmus.setEnabled(false);
					break;
				case 1:// 1 servicios MUS
					butlistservmus.setImageResource(R.drawable.listservmus1);
					butlistservmus.setEnabled(true);
					break;
				default:// mas de 1 servicios MUS
					butlistservmus.setImageResource(R.drawable.listservmusn);
					butlistservmus.setEnabled(true);
					break;
			}
			// While a service is open (id above 0), the service button is enabled and the
			// unit-state, stops and workshop buttons are locked; states 10 and 13 get the
			// confirmed icon. A tipModServicio other than 1 or 3 keeps the previous image but
			// still enables the button.
			if (idServicio > 0) {
				if(idEstServicio==10 || idEstServicio==13){
					switch(tipModServicio){
						case 1:
							butmanservicio.setImageResource(R.drawable.servicioconf);
							break;
						case 3:
							butmanservicio.setImageResource(R.drawable.servmusconf);						
							break;
					}
				}else{
					switch(tipModServicio){
						case 1:
							butmanservicio.setImageResource(R.drawable.servicio);
							break;
						case 3:
							butmanservicio.setImageResource(R.drawable.servmus);						
							break;
					}
				}
				butmanservicio.setEnabled(true);
				butestunidad.setImageResource(R.drawable.disponiblelock);
				butestunidad.setEnabled(false);
				butselparadero.setImageResource(R.drawable.listparadlock);
				butselparadero.setEnabled(false);
				butservtaller.setImageResource(R.drawable.tallerlock);
				butservtaller.setEnabled(false);
			}else{
				butmanservicio.setImageResource(R.drawable.sinservicio);
				butmanservicio.setEnabled(false);
				butestunidad.setImageResource(R.drawable.disponible);
				butestunidad.setEnabled(true);
				butselparadero.setImageResource(R.drawable.listparaderos);
				butselparadero.setEnabled(true);
				butservtaller.setImageResource(R.drawable.taller);
				butservtaller.setEnabled(true);
			}
			// mensajenuevo is not written by this class; the ACTION_MENSAJE_SMS broadcast sets the
			// new-message icon directly without touching it.
			if((mPrefs.getBoolean("mensajenuevo", false))){
				butmensaje.setImageResource(R.drawable.mennuevo);
			}else{
				butmensaje.setImageResource(R.drawable.mensajes);
			}
		}catch(Exception e){
			System.out.println("Main: Error ActEstBotones -> "+e.getMessage());
		}
	}
	
	private void ProcesarEstados() {
		// Acts on the state from the last load. State 4 asks the user to acknowledge and then
		// reports it to the server through ClaseProcAnulado, and 2, 8 and 25 open the service
		// screen once when esMostServ is 1. State 13 opens ConfServicio.
		switch(idEstServicio){
			case 4:
				AlertDialog.Builder butalert = new AlertDialog.Builder(this);
				butalert.setTitle("Informacion").setCancelable(false)
				.setMessage("El Servicio fue anulado. CodSeparación: " + String.valueOf(idServicio))
		  		.setNeutralButton("Cerrar",
		  		new DialogInterface.OnClickListener() {
		  			public void onClick(DialogInterface dialogo1, int id) {
		  				// Runs on the UI thread when Cerrar is pressed, so the task's constructor
		  				// can show the progress dialog.
		  				ClaseProcAnulado HiloProcAnulado = new ClaseProcAnulado();
		  				HiloProcAnulado.execute(new String[]{});
		  			}
		  		});
		  		AlertDialog alert = butalert.create();
				butalert.show();
				break;
			case 2: 
			case 8: 
			case 25: 
				int esMosServ = mPrefs.getInt("esMostServ", 0);
				if(esMosServ==1){
					if(idServicio>0){
						// Clearing the flag before starting means a later reload in the same state
						// does not reopen the screen.
						mPrefs.edit().putInt("esMostServ", 0).commit();
						Intent seleccion = null;
						switch(tipModServicio){
							case 1:
								seleccion = new Intent(this, ManServicio.class);
								break;
							case 3:
								seleccion = new Intent(this, ManServMUS.class);
								break;
						}
						if (seleccion != null) {
							seleccion.putExtra("modo", "0");
							seleccion.putExtra("idServicio", String.valueOf(idServicio));
							startActivity(seleccion);
						}
					}
				}
				break;
			case 13:
				//conductor debe leer asignacion de servicio para aprobar(servicio nuevo. reasignado o modificado)
				Intent seleccion = new Intent(this, ConfServicio.class);
				startActivity(seleccion);
				break;
		}
	}
	
	private void RevFinalizar(){
		// errorini is set by cargardatos or by whatever sends ACTION_FIN_ERROR; any non-empty
		// value ends in a dialog whose only button closes the app.
		String ErrorIni = mPrefs.getString("errorini", "");
		if (ErrorIni.compareTo("")!= 0) {
			if(!SemaforoErrorON){
				SemaforoErrorON = true;
				AlertDialog.Builder butalert = new AlertDialog.Builder(this);
				butalert.setTitle("Informacion").setCancelable(false);
				butalert.setMessage(ErrorIni)
				.setNeutralButton("Cerrar", dialogClickFinAplicacion).show();
				AlertDialog alert = butalert.create();
			}
		}
	}
	
	protected void SalirAplicacion(){
		// Uses the stored service id rather than the field, so a service reported by a load blocks
		// exit until the preference is reset, as ClaseProcAnulado does.
		long idservicio = mPrefs.getLong("idservicio", 0);
		if(idservicio>0){
			AlertDialog.Builder butalert = new AlertDialog.Builder(this);
			butalert.setMessage("Tiene un servicio en proceso. Finalice el servicio")
			.setNeutralButton("Cerrar", null).show();
			AlertDialog alert = butalert.create();
		}else{
			new AlertDialog.Builder(Main.this)
			.setMessage("En realidad desea salir?")
			.setPositiveButton("Si", dialogClickYes)
			.setNegativeButton("No", dialogClickYes)
			.show();
		}
	}
	
	/**
	 * Shared by both buttons of the exit dialog; only the positive button acts, so No just closes
	 * the dialog.
	 */
	DialogInterface.OnClickListener dialogClickYes= new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ClaseProcesarSalida procesoSalida = new ClaseProcesarSalida();
						procesoSalida.execute(new String[]{});
						break;
			        }
				}
	};
	
	private class ClaseProcesarSalida extends AsyncTask<String, Integer, String> {
		/**
		 * Set on the background thread by procesarSalida and read in onPostExecute; the app closes
		 * only when the server answered code 0.
		 */
		boolean respuesta = false;
		private ClaseProcesarSalida() {
			try{
				if (pd == null || !pd.isShowing()) {
					pd = new ProgressDialog(Main.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
			}catch(Exception e){
				System.out.println("Main: Error ClaseProcesarSalida -> "+e.getMessage());
			}
		}

		@Override
		protected String doInBackground(String... params) {
			respuesta = procesarSalida();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if(respuesta){
				CerrarTodo();
			}
		}
	}
	
	/**
	 * Clears the guard before closing, so another error dialog can be shown if the activity is
	 * still in use.
	 */
	DialogInterface.OnClickListener dialogClickFinAplicacion = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEUTRAL:
						SemaforoErrorON = false;
						 CerrarTodo();
						break;
			     }
			}
	};
	
	/**
	 * Sends command 11 with the stored idconductor, idvehiculo and idequipocel values. Reply code
	 * 0 returns true, code 1 shows the server's message from field 1, and any other code shows a
	 * generic write error.
	 */
	boolean procesarSalida(){
		Comunicacion conexion = new Comunicacion(Main.this);
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));
		String urlquery = "javasis/EjecCommand.asp?comando=11&codconductor=" + 
				codconductor + "&codvehiculo=" + codvehiculo + "&idequipocel="+ idequipocel;
		System.out.println(urlquery);
		// This local buffer shadows the field, so the exit reply does not change what
		// ClaseCargarDatos sees.
		String buffer = conexion.EnviarTrama( urlquery);
		try{
			System.out.println(buffer);
			if (buffer.compareTo("") != 0) {
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");
				if (ArrayDatos.length > 0) {
					switch (Integer.parseInt(ArrayDatos[0])){
						case 0:
							respuesta = true;
							break;
						case 1:
							respuesta = false;
							classmessage.Displayar(ArrayDatos[1]);
							break;
						default:
							classmessage.Displayar("No se puede escribir en la base de datos");
							break;
					}
				} else {
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			} else {
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		}catch(Exception e){
			System.out.println("Main: Error procesarSalida -> "+e.getMessage());
		}
		return respuesta;
	}
	
	private class ClaseProcAnulado extends AsyncTask<String, Integer, String> {
		/**
		 * True only when the server accepted the annulment report with code 0.
		 */
		boolean Efectuado = false;
		private ClaseProcAnulado() {
			try{
				if (pd == null || !pd.isShowing()) {
					pd = new ProgressDialog(Main.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
			}catch(Exception e){
				System.out.println("Main: Error ClaseCargarDatos -> "+e.getMessage());
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Efectuado=ProcesarLecturaAnulado();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if(Efectuado){
				// Resets the stored service so the menu no longer treats one as open, tells the
				// GPS service there is none and that the unit is back to 4, then reloads from the
				// server.
				mPrefs.edit().putBoolean("cargarmenu", true).commit();
				mPrefs.edit().putInt("estserv", 14).commit();
				mPrefs.edit().putLong("idservicio", 0).commit();
				mPrefs.edit().putString("datosserv", null).commit();
				ServPosicionGPS.setidServicio("", "");
				ServPosicionGPS.setidEstUnidad("4");
				ActualizarDatos();
			}
		}
	}
	
	/**
	 * Shows and clears menserror once, on ACTION_MSGERROR; unlike RevFinalizar, its dialog only
	 * closes itself.
	 */
	private void RevMensError() {
		String Error = mPrefs.getString("menserror", "");
		if (Error.compareTo("") != 0) {
			mPrefs.edit().putString("menserror", "").commit();
			AlertDialog.Builder butalert = new AlertDialog.Builder(this);
			butalert.setTitle("Informacion");
			butalert.setMessage(Error).setNeutralButton("Cerrar", null).show();
			AlertDialog alert = butalert.create();
		}
	}
	
	/**
	 * Reports state 4 for the stored service id through RegServicio; code 0 returns true, and
	 * codes 1 and 2 show the server's message from field 1.
	 */
	private boolean ProcesarLecturaAnulado() {
		Comunicacion conexion = new Comunicacion(Main.this);
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));
		String idServSel = String.valueOf(mPrefs.getLong("idservicio", 0));
		String urlquery = "javasis/RegServicio.asp?codconductor=" + codconductor +
				"&idServicio=" + idServSel + 
				"&idequipocel=" + idequipocel +
				"&idestServ=4";
		System.out.println(urlquery);
		String buffer = conexion.EnviarTrama( urlquery);
		try{
			System.out.println(buffer);
			if (buffer.compareTo("") != 0) {
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");
				if (ArrayDatos.length > 0) {
					switch (Integer.parseInt(ArrayDatos[0])){
						case 0:
							respuesta = true;
							break;
						case 1:
						case 2:
							respuesta = false;
							classmessage.Displayar(ArrayDatos[1]);
							break;
						default:
							classmessage.Displayar("No se puede escribir en la base de datos");
							break;
					}
				} else {
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			} else {
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		}catch(Exception e){
			System.out.println("Main: Error ProcesarLecturaAnulado -> "+e.getMessage());
		}
		return respuesta;
	}
		
	/**
	 * Each action is checked separately; registered without a handler, the receiver runs on the UI
	 * thread, so it may touch views and start tasks.
	 */
	private BroadcastReceiver mensajeriaMenu = new BroadcastReceiver(){
    	@Override 
    	public void onReceive(Context context, Intent intent) { 
    		if (intent.getAction().equals(ACTION_FIN_ERROR)){
    			RevFinalizar();
    		}
    		if(intent.getAction().equals(ACTION_MSGERROR)){
				RevMensError();
			}
    		if (intent.getAction().equals(ACTION_MENSAJE_SMS)){
    			butmensaje.setImageResource(R.drawable.mennuevo);
    		}
    		if (intent.getAction().equals(ACTION_ACTDATOS)){
    			// Setting cargarmenu first makes ActualizarDatos actually reload instead of
    			// skipping.
    			mPrefs.edit().putBoolean("cargarmenu", true).commit();
    			ActualizarDatos();
    		}
    		if (intent.getAction().equals(ACTION_NOGPS)){
    			showSettingsAlert();
    		}
    	} 
   };
   
   /**
    * Stops the three services started in onResume and resets isOpenMenu, so the next creation
    * starts them again.
    */
   protected void CerrarTodo() {
		System.out.println("Main: cerrando main principal");
		try{
			ServPosicionGPS.actionStop(this);
			ServComunicacion.actionStop(this);
			ServDemonioDatos.actionStop(this);
			mPrefs.edit().putString("isOpenMenu", null).commit();
			finish();
		}catch(Exception e){
			Log.i(TAG, "Main: No se pudo finalizar: " + e.getMessage());
			classmessage.Displayar("Error broadcast main: " + e.getMessage());
		}
   }
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Offers to open the system location settings; Cancelar only dismisses the dialog.
	 */
	public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
          alertDialog.setTitle("GPS configuración");
          alertDialog.setMessage("GPS deactivado. Debe ingresar a configuración y activarlo");
          alertDialog.setPositiveButton("Configurar", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int which) {
                  Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  startActivity(intent);
              }
          });
          alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
              }
          });
          alertDialog.show();
    }
	
	/**
	 * getLine1Number can return null or an empty string when the SIM does not expose the number.
	 */
	private String getPhoneNumber(){
	    TelephonyManager mTelephonyManager;        
	    mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return mTelephonyManager.getLine1Number();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled =true;
		// Back moves the task to the background instead of finishing, so the activity and its
		// receiver stay alive and isOpenMenu stays set.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and dismisses any progress dialog still showing before the
		// window goes away.
		this.unregisterReceiver(mensajeriaMenu);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}
	
}
