/*
 * Shows the details of the driver's saved service and lets the driver confirm that it is closed.
 * onResume reads the service id and state from shared preferences and runs a background task. That
 * task requests the service details from the server, splits the "|"-separated reply into
 * ArrayDatoServ and fills the text views on the UI thread. The close button runs a second task
 * that registers state 13 for the service; on reply code 0 it blanks the service id in
 * ServPosicionGPS, sets its unit state to "4" and finishes. Both tasks share the pd progress
 * dialog field, which onDestroy dismisses if it is still showing.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class ConfServicio extends Activity {
	public final String TAG = "MyPreferences";
	private ImageButton butretroceder;
	private ImageButton butubicgpsmovil;
	private ImageButton butactualizdat;
	private ImageButton butmensaje;
	private Button butcerrarconf;

	private TextView textCodSeparacion;
	private TextView textFechHoraIni;
	private TextView textFechHoraFin;
	private TextView textTotContado;
	private TextView textTotCredito;
	private TextView textSubTotal;
	private TextView textPeaje;
	private TextView textEstac;
	private TextView textAireAC;
	private TextView textTiempoEsp;
	private TextView textCotsEspera;

	private boolean inicializado = false;
	private SharedPreferences mPrefs;
	/**
	 * Holds the fields of the last service-details reply. It starts as 22 null slots, so
	 * LlenarLista shows nothing until a reply has been split into it, and its length is the field
	 * count passed to splitString.
	 */
	private String[] ArrayDatoServ = new String[22];
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();

	int estadoejecutar = 0;
	/**
	 * Loaded from the "idservicio" preference on each onResume; a value of 0 means no saved
	 * service.
	 */
	long idServicio = 0;
	/**
	 * Loaded from "estserv"; the value 4 makes the screen close right after the details are shown.
	 */
	int estservicio = 0;
	/**
	 * Last raw server reply, shared between the background request and the Runnable posted to the
	 * UI thread.
	 */
	private String buffer = "";
	/**
	 * Both task constructors write this one field, so onDestroy can only dismiss the dialog of the
	 * latest task.
	 */
	private ProgressDialog pd = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = this.getSharedPreferences(TAG, MODE_PRIVATE);
		setContentView(R.layout.confservicio);
		inicializar();

	}

	/**
	 * Sends the close request for the saved service and returns true only when the server answers
	 * with code 0. The reply is split on "|" with a count of 2. Code 1 or 2 displays the server's
	 * own text from the second field, and any other code displays a generic database error. An
	 * empty reply, or a non-numeric code whose parse exception is caught and printed, leaves the
	 * result false.
	 */
	protected boolean ConfirmarServicio() {

		Comunicacion conexion = new Comunicacion(ConfServicio.this);
		boolean respuesta = false;

		String codconductor = mPrefs.getString("idconductor", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));
		String idServSel = String.valueOf(mPrefs.getLong("idservicio", 0));
		// Ids come from preferences, so an unset driver id is sent empty and unset numeric ids are
		// sent as 0.
		String urlquery = "javasis/RegServicio.asp?codconductor=" + codconductor + "&idServicio=" + idServSel
				+ "&idequipocel=" + idequipocel + "&idestServ=13";

		System.out.println(urlquery);

		buffer = conexion.EnviarTrama(urlquery);

		try {
			System.out.println(buffer);

			if (buffer.compareTo("") != 0) {

				// Marca que el menú debe volver a cargarse
				mPrefs.edit().putBoolean("cargarmenu", true).commit();

				String ArrayDatos[] = functions.splitString(buffer, 2, "|");

				if (ArrayDatos.length > 0) {

					// Example: the reply "1|text" gives code 1, so "text" is displayed and false
					// is returned.
					switch (Integer.parseInt(ArrayDatos[0])) {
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

		} catch (Exception e) {
			System.out.println("ConfServicio: Error ConfirmarServicio -> " + e.getMessage());
		}

		return respuesta;
	}

	/**
	 * The service code shown comes from idServicio, not from the reply, and fields 1 and 6 are not
	 * displayed. Nothing changes while field 0 is still null.
	 */
	public void LlenarLista() {

		if (ArrayDatoServ[0] != null) {
			System.out.println("Asignacion 1");
			textCodSeparacion.setText(String.valueOf(idServicio));
			textFechHoraIni.setText(ArrayDatoServ[2]);
			System.out.println("Asignacion 2");
			textFechHoraFin.setText(ArrayDatoServ[3]);
			textTotContado.setText(ArrayDatoServ[4]);
			textTotCredito.setText(ArrayDatoServ[5]);
			textSubTotal.setText(ArrayDatoServ[7]);
			textPeaje.setText(ArrayDatoServ[8]);
			textEstac.setText(ArrayDatoServ[9]);
			textAireAC.setText(ArrayDatoServ[10]);
			textTiempoEsp.setText(ArrayDatoServ[11]);
			textCotsEspera.setText(ArrayDatoServ[12]);
		}

	}

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout. The
	 * message icon follows the "mensajenuevo" flag, which ListaMensajesSMS clears when it lists
	 * the messages.
	 */
	protected void inicializar() {
		System.out.println("Paso 1");
		textCodSeparacion = (TextView) findViewById(R.id.textCodSeparacion);
		textFechHoraIni = (TextView) findViewById(R.id.textFechHoraIni);
		textFechHoraFin = (TextView) findViewById(R.id.textFechHoraFin);
		textTotContado = (TextView) findViewById(R.id.textTotContado);
		textTotCredito = (TextView) findViewById(R.id.textTotCredito);
		textSubTotal = (TextView) findViewById(R.id.textSubTotCred);
		textPeaje = (TextView) findViewById(R.id.textPeaje);
		textEstac = (TextView) findViewById(R.id.textEstac);
		textAireAC = (TextView) findViewById(R.id.textAireAC);
		textTiempoEsp = (TextView) findViewById(R.id.textTiempoEsp);
		textCotsEspera = (TextView) findViewById(R.id.textCostEspera);

		butretroceder = (ImageButton) findViewById(R.id.butretroceder);
		butubicgpsmovil = (ImageButton) findViewById(R.id.butgpsserv);
		butactualizdat = (ImageButton) findViewById(R.id.butactualizdat);
		butmensaje = (ImageButton) findViewById(R.id.butmensajeserv);
		butcerrarconf = (Button) findViewById(R.id.butCerrarConf);

		// listenner de mis controles

		butretroceder.setOnClickListener(mClicked);
		butubicgpsmovil.setOnClickListener(mClicked);
		butactualizdat.setOnClickListener(mClicked);
		butmensaje.setOnClickListener(mClicked);
		butcerrarconf.setOnClickListener(mClicked);

		if (mPrefs.getBoolean("mensajenuevo", false)) {
			butmensaje.setImageResource(R.drawable.butmensajenuevo);
		} else {
			butmensaje.setImageResource(R.drawable.butmensajeserv);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume, including when the refresh button calls onResume, so the
		// details always follow the service currently saved in preferences.
		idServicio = mPrefs.getLong("idservicio", 0);
		estservicio = mPrefs.getInt("estserv", 0);

		// Created on the UI thread so that its constructor can show the progress dialog before the
		// background work starts.
		ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
		HiloCargarDatos.execute();

	};

	// Metodo para solicitar los datos y mostrarlos cuando existe
	private void SolicitarDatosServ() {

		// An id of 0 or less means there is no saved service. The stored details are cleared and
		// nothing is requested, so the fields keep whatever they already showed.
		if (idServicio > 0) {
			System.out.println("solicitando datos servicio guardado");
			sendSolicitDatosServ(idServicio);
		} else {
			mPrefs.edit().putLong("idservicio", 0);
			mPrefs.edit().putString("datosservicio", null).commit();

			System.out.println("sin servicio guardado");
		}
	}

	// Envío de solicitud de datos guardados del servicio
	private void sendSolicitDatosServ(long idServReq) {
		Comunicacion conexion = new Comunicacion(ConfServicio.this);

		// Runs on the task's background thread; only the Runnable below touches views.
		String urlquery = "javasis/DetServicio.asp?modo=1&idServicio=" + String.valueOf(idServReq);

		buffer = conexion.EnviarTrama(urlquery);

		System.out.println("ConfServicio: Datos obtenidos " + buffer);

		try {
			runOnUiThread(new Runnable() {
				public void run() {

					// A non-null but empty reply with a valid id does nothing at all: no fields
					// are filled and no dialog appears. A null reply or an id of 0 shows a dialog
					// whose button finishes the activity.
					if (idServicio > 0 && buffer != null) {
						if (buffer.compareTo("") != 0) {
							ArrayDatoServ = functions.splitString(buffer, ArrayDatoServ.length, "|");

							LlenarLista();

							// State 4 closes the screen right after it has been filled.
							switch (estservicio) {
							case 4:
								finish();
								break;
							}

						}

					} else {
						new AlertDialog.Builder(ConfServicio.this).setMessage("No existe información del servicio")
								.setNeutralButton("Cerrar", dialogClickNeutral).show();
					}

				}
			});

		} catch (Exception e1) {

		}
	}

	/**
	 * Mensaje de Salida
	 */
	DialogInterface.OnClickListener dialogClickNeutral = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (pd != null) {
			if (pd.isShowing())
				pd.dismiss();
		}
		super.onDestroy();
	}

	private class ClaseConfServicio extends AsyncTask<String, Integer, String> {
		boolean Efectuado = false;

		/**
		 * Runs on the thread that creates the task, the click handler on the UI thread, which is
		 * where the dialog has to be shown.
		 */
		private ClaseConfServicio() {

			try {
				pd = ProgressDialog.show(ConfServicio.this, "Procesando...", "Espere por favor...", true, false);
			} catch (Exception e) {

				System.out.println("ManServicio: Error ClaseProcServicio -> " + e.getMessage());

			}
		}

		protected String doInBackground(String... arg0) {

			// The network call blocks this background thread, and the dialog stays up until it
			// returns.
			Efectuado = ConfirmarServicio();

			if (pd != null) {
				if (pd.isShowing())
					pd.dismiss();
			}

			// The GPS service state is changed only after the server has confirmed the close.
			if (Efectuado) {
				ServPosicionGPS.setidServicio("", "");
				ServPosicionGPS.setidEstUnidad("4");
				finish();
			}

			return null;
		}

	}// FIN PROCESO

	private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {

		private ClaseCargarDatos() {
			try {
				pd = ProgressDialog.show(ConfServicio.this, "Procesando...", "Espere por favor...", true, false);
			} catch (Exception e) {
				System.out.println("ConfServicio: Error ClaseCargarDatos -> " + e.getMessage());
			}

		}

		protected String doInBackground(String... params) {

			SolicitarDatosServ();

			if (pd != null) {
				if (pd.isShowing())
					pd.dismiss();
			}

			return null;
		}

	}

	/**
	 * Listenner de mis Botones
	 */
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		// Only the message button sets ourClass, so only it starts another activity. The GPS
		// button is wired to this listener but has no case, so it does nothing.
		public void onClick(View v) {

			Class<ListaMensajesSMS> ourClass = null;

			switch (v.getId()) {

			case R.id.butretroceder:
				finish();
				break;
			case R.id.butmensajeserv:
				ourClass = ListaMensajesSMS.class;
				break;
			case R.id.butactualizdat:
				// Reruns onResume to re-read preferences and start a new loading task.
				onResume();
				break;
			case R.id.butCerrarConf:

				// A new task is created on each click, because an AsyncTask instance can execute
				// only once.
				ClaseConfServicio HiloConfServicio = new ClaseConfServicio();
				HiloConfServicio.execute();

				break;
			}

			if (ourClass != null) {
				Intent seleccion = new Intent(ConfServicio.this, ourClass);
				startActivity(seleccion);
			}

		}

	};
}
