/*
 * Lists the driver's past services and opens one in ManServicio when its row is tapped. A
 * background task requests the history for the stored driver id and keeps the raw reply in Datos.
 * Then, on the UI thread, cargartabla rebuilds the table from it and the progress dialog is
 * dismissed. Each row's view id encodes its index, which the row listener uses to find the service
 * id in ArrayDatos.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

public class ListServHist extends Activity {

	public final String TAG = "MyPreferences";
	private ImageButton butretroceder;
	private ImageButton butubicgpsmovil;
	private ImageButton butactualizdat;

	private SharedPreferences mPrefs;
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	/**
	 * Parsed rows of the last reply, kept in a field because the row listener reads them after the
	 * table is built.
	 */
	String ArrayDatos[][] = null;
	private String Datos = "";
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = this.getSharedPreferences(TAG, MODE_PRIVATE);
		setContentView(R.layout.serviciohist);

		inicializar();

		MostrarDatos();

	}
	

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Muestra los datos en la tabla
	 */
	protected void MostrarDatos() {

		ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
		HiloCargarDatos.execute();

	}

	private void inicializar() {
		butactualizdat = (ImageButton) findViewById(R.id.butactualizdat);
		butretroceder = (ImageButton) findViewById(R.id.butretroceder);
		butubicgpsmovil = (ImageButton) findViewById(R.id.butgpsserv);

		butretroceder.setOnClickListener(mClicked);
		butubicgpsmovil.setOnClickListener(mClicked);
		butactualizdat.setOnClickListener(mClicked);

	}

	/**
	 * Runs on the background thread and only stores the reply; a missing driver preference sends
	 * an empty driver code.
	 */
	private void cargardatos() {

		Comunicacion conexion = new Comunicacion(ListServHist.this);

		String idconductor = mPrefs.getString("idconductor", "");

		String urlquery = "JavaSis/HistServicio.asp?codconductor=" + idconductor;

		Datos = conexion.EnviarTrama(urlquery);

		System.out.println(Datos);

	}

	/**
	 * Runs from onPostExecute on the UI thread. The reply is split first on "\" into rows and then
	 * on "|" into fields: 0 is the service id, 1 the code, 2 and 3 the date and time, 4 the client
	 * and 5 the address.
	 */
	private void cargartabla() {

		TableLayout layoutListServ = (TableLayout) findViewById(R.id.tablahistservicio);
		TextView labelCodSep = null, labelFechaHora = null, labelCliente = null, labelDireccion = null;
		layoutListServ.removeAllViews();
		if (Datos.compareTo("") != 0) {

			ArrayDatos = functions.dblSplitString(Datos, "\\", "|");

			int cantdatos = ArrayDatos.length;

			// A row with fewer than six fields throws, and the exception is caught silently: rows
			// added before it stay and the rest are skipped.
			try {

				for (int i = 0; i < cantdatos; i++) {
					// The first row with an empty id stops the loop, because setting i to
					// cantdatos ends it after this pass.
					if (ArrayDatos[i][0].compareTo("") != 0) {

						/** Creamos una fila en la tabla */
						ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistservhist,
								layoutListServ, false);

						labelCodSep = (TextView) newView.findViewById(R.id.labelCodSep);
						labelFechaHora = (TextView) newView.findViewById(R.id.labelFechaHora);
						labelCliente = (TextView) newView.findViewById(R.id.labelUsuario);
						labelDireccion = (TextView) newView.findViewById(R.id.labelDireccion);

						labelCodSep.setText(ArrayDatos[i][1]);
						labelFechaHora.setText(ArrayDatos[i][2] + " " + ArrayDatos[i][3]);
						labelCliente.setText(ArrayDatos[i][4]);

						labelDireccion.setText(ArrayDatos[i][5]);

						// The id encodes the row index for the listener; for example, the third
						// row (i = 2) gets 5002.
						newView.setId(5000 + i);
						newView.setOnClickListener(mClickedListServ);

						layoutListServ.addView(newView);
					} else {
						i = cantdatos;
					}
				}

			} catch (Exception e) {

			}
		}
	}

	private final View.OnClickListener mClickedListServ = new View.OnClickListener() {

		public void onClick(View arg0) {

			int seleccion;
			// Example: view id 5002 gives index 2, so ArrayDatos[2][0] is the service opened. An
			// id below 5000 gives a negative index and is ignored.
			seleccion = arg0.getId() - 5000;

			if (seleccion >= 0) {

				String idServSelec = ArrayDatos[seleccion][0];

				// Mode "1" and the service id, passed as a String, go to ManServicio as extras.
				Intent ManHistServ = new Intent(ListServHist.this, ManServicio.class);
				ManHistServ.putExtra("modo", "1");
				ManHistServ.putExtra("idServicio", idServSelec);

				startActivity(ManHistServ);
			}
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

	/**
	 * Tarea Asincronica de Cargar Datos Historicos
	 * 
	 */
	private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {

		private ClaseCargarDatos() {
			try {
				pd = ProgressDialog.show(ListServHist.this, "Procesando...", "Espere por favor...", true, false);
			} catch (Exception e) {
				System.out.println("ServicioHist: Error ClaseCargarDatos -> " + e.getMessage());
			}

		}

		protected String doInBackground(String... params) {

			cargardatos();

			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so the table is built only once the reply is
		 * in Datos.
		 */
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			cargartabla();

			if (pd != null) {
				if (pd.isShowing())
					pd.dismiss();
			}

		}
	}

	/**
	 * Listenner de mis Botones
	 */
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.butretroceder:
				finish();
				break;
			case R.id.butactualizdat:
				// Refresh starts a new task, which shows a new dialog and reloads from the server.
				MostrarDatos();
				break;
			}

		}

	};
}
