/*
 * Displays one service (a trip with an origin and numbered destinations) fetched from a server,
 * and lets the driver move it through its states. On resume, when the cargarservicio preference is
 * true, ClaseCargarDatos fetches the detail line and the destination list in the background;
 * LlenarLista then fills the views and cargarestbotones enables the state buttons from the estserv
 * preference. A state button goes through mClicked, either to EjecutarOrden for a confirmation
 * dialog or, when kilometre entry is on, to SelRegDatos, which opens a data-entry activity.
 * Confirming runs ClaseProcServicio, which reports the change through ProcesarServicio and stores
 * the new state. When modo is not "0" the screen is read-only, and the two tasks share the buffer
 * field and the pd progress dialog.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ManServicio extends Activity {
	/**
	 * Screen mode from the launching intent: "0" means a live service with working state buttons
	 * and per-destination listeners; any other value shows a saved service read-only and uses the
	 * modo=2 and modo=1 server queries.
	 */
	private String modo = "0";
	private int numMultDest = 0;
	/**
	 * Pipe-separated fields of the service detail, by position; its length of 37 is also the field
	 * count passed to splitString when the reply is parsed. Positions used here include 8 cash
	 * total, 17 voucher number, 22 state, 23 to 26 kilometre readings and 27 to 30 tank levels.
	 */
	private String[] ArrayDatoServ = new String[37];
	/**
	 * Destination rows from the second server request, indexed by row then column; row 0 is the
	 * origin, column 0 the point id, column 1 the address and columns 3 to 6 the toll, parking,
	 * air-conditioning and waiting values. Null until a non-empty list is loaded.
	 */
	private String[][] ArrayDestinos = null;
	/**
	 * Reply of the last ProcesarServicio call, split into a status code and a message.
	 */
	private String[] ArrayDatosProc;
	private ImageButton butretroceder;
	private ImageButton butunidpunto;
	private ImageButton butenproceso;
	private ImageButton butculminado;
	private ImageButton butfinalizar;
	private ImageButton butservanulado;
	private ImageButton butrechservicio;
	private ImageButton butrefservicio;
	private ImageButton butactualizdar;
	private ImageButton butubicgpsmovil;
	private TextView labelManServicio;
	public final String TAG = "MyPreferences";
	/**
	 * Preferences file shared with other screens; it carries the driver, vehicle and service ids
	 * plus the estserv and cargarservicio values this screen reads and writes.
	 */
	private SharedPreferences mPrefs;
	private TextView textCodSep;
	private TextView textFechHora;
	private TextView textCliente;
	private TextView textUsuario;
	private TextView textGrupo;
	private TextView textObservacion;
	private TextView textTotCont;
	private TextView textTotCred;
	private TextView textTotAdel;
	private TextView textSubTotCred;
	private TextView textKmAnt;
	private TextView textKmIni;
	private TextView textKmFin;
	private TextView textKmRet;
	private TextView textTanqAnt;
	private TextView textTanqIni;
	private TextView textTanqFin;
	private TextView textTanqRet;
	private TextView textPeaje;
	private TextView textEstac;
	private TextView textAireAC;
	private TextView textTEsp;
	private TextView textoEspera;
	private Button buttonNumVale;
	private TextView textTipDocum;
	private TextView textNumSerie;
	private Button buttonNumDocum;
	private boolean inicializado = false;
	private String listadestinos = "";
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	/**
	 * Order code picked in EjecutarOrden and read back by dialogClickYes when the user confirms,
	 * because the shared dialog listener receives no other hint of which order it confirms.
	 */
	private int estadoejecutar = 0;
	private String idServicio = "";
	/**
	 * Server state of the loaded service (position 22); while it is 10 the per-destination buttons
	 * do nothing.
	 */
	private int idEstServicio = 0;
	private boolean esingMult = false;
	/**
	 * Current voucher number, filled from position 17; the finalize checks require it when
	 * ckhOblgNumVale is 1.
	 */
	private String NumVale = "";
	/**
	 * Show-observation, show-advance, mandatory-voucher and mandatory-document flags, taken from
	 * positions 19, 20, 21 and 35, and only in live mode.
	 */
	private int chkMostObservData = 0;
	private int chkMostAdelData = 0;
	private int ckhOblgNumVale = 0;
	private int chkOblgNumDocum = 0;
	/**
	 * 1 when the kilometre and tank block is used; read once in onCreate, it decides whether the
	 * state buttons open RegistrarTanqueo first.
	 */
	private int esIngKilomet = 0;
	/**
	 * How the payment document and voucher are shown, from position 31: 0 neither, 1 depending on
	 * the cash total, 2 voucher only, 3 both. It also gates the finalize checks.
	 */
	private int idMostDocumPagoData = 2;

	/**
	 * Last raw server reply, written by both ProcesarServicio and SolicitarDatosServ;
	 * ClaseCargarDatos reads it after loading to decide whether to fill the screen.
	 */
	String buffer = "";

	/**
	 * Single progress dialog shared by both background tasks; a task creates a new one only when
	 * none is showing.
	 */
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefs = ManServicio.this.getSharedPreferences(TAG, MODE_PRIVATE);
		// Forcing cargarservicio to true makes the following onResume start a fresh load.
		mPrefs.edit().putBoolean("cargarservicio", true).commit();
		esIngKilomet = mPrefs.getInt("esingkilomet", 0);
		setContentView(R.layout.manservicio);
		Bundle bundle = getIntent().getExtras();
		// An empty idServicio makes SolicitarDatosServ skip the request and clear datosservicio.
		modo = bundle.getString("modo");
		idServicio = bundle.getString("idServicio");
		System.out.println("Datos por valor:" + modo + " " + idServicio);
		inicializar();

	}

	/**
	 * Reports a state change to the server and returns true only when the reply's first field is
	 * 0. The service id comes from the idservicio preference, not from the idServicio field. Codes
	 * 1 and 2 show the server's message, other codes a generic write error, and an empty reply a
	 * connection message. Any exception, such as a non-numeric code, is logged and gives false.
	 */
	protected boolean ProcesarServicio(int idEstServ) {
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));
		String idServSel = String.valueOf(mPrefs.getLong("idservicio", 0));
		// Driver and vehicle come from preferences, the service and device ids are stored longs
		// turned into text, and idestServ is the server-side state code chosen by
		// ClaseProcServicio.
		String urlquery = "javasis/RegServicio.asp?codconductor=" + codconductor + "&codvehiculo=" + codvehiculo+ "&idServicio=" + idServSel+"&idequipocel="+idequipocel+"&idestServ="+idEstServ;
		System.out.println(urlquery);
		buffer = conexion.EnviarTrama(urlquery);

		try {
			System.out.println(buffer);
			if (buffer.compareTo("") != 0) {

				// At most two fields: status code and message.
				ArrayDatosProc = functions.splitString(buffer, 2, "|");
				if (ArrayDatosProc.length > 0) {

					switch (Integer.parseInt(ArrayDatosProc[0])) {
					case (0):
						respuesta = true;
						break;
					case (1):
						respuesta = false;
						classmessage.Displayar(ArrayDatosProc[1]);
						break;
					case (2):
						respuesta = false;
						classmessage.Displayar(ArrayDatosProc[1]);
						break;
					default:
						classmessage
								.Displayar("No se puede escribir en la base de datos");
						break;

					}
				} else
					classmessage.Displayar("No se obtuvo respuesta del servidor");

			} else
				classmessage.Displayar("No se puede conectar con el servidor");

		} catch (Exception e) {
			System.out.println("ManServicio: Error ProcesarServicio -> "
					+ e.getMessage());
		}
		return respuesta;

	}

	/**
	 * Shows a Yes/No confirmation for the order code and stores the code for dialogClickYes, which
	 * both buttons share and which acts only on the positive one. Codes: 2 in process, 3 finalize,
	 * 4 negative, 9 reject, 15 unit at point, 25 culminate; any other code shows nothing.
	 */
	protected void EjecutarOrden(int estado) {
		estadoejecutar = estado;
		AlertDialog.Builder butalert = new AlertDialog.Builder(this);

		switch (estado) {

		case (2):

			butalert.setMessage("Desea poner en proceso el servicio?")
					.setPositiveButton("Si", dialogClickYes)
					.setNegativeButton("No", dialogClickYes).show();

			break;
		case (3):// estado:finalizar

			boolean esFinalizar = false;

			// When idMostDocumPagoData is above 0 and the cash total is positive, a payment
			// document number is required if chkOblgNumDocum is above 0; otherwise the voucher is
			// required if ckhOblgNumVale is 1. Example: cash total 0, ckhOblgNumVale 1 and an
			// empty voucher show the voucher message and no confirmation.
			if (idMostDocumPagoData > 0) {
				if (Double.parseDouble(textTotCont.getText().toString()) > 0) {
					if (chkOblgNumDocum > 0
							&& buttonNumDocum.getText().toString()
									.compareTo("") == 0) {
						butalert.setMessage(
								"Debe ingresar el documento de pago!")
								.setNegativeButton("Cerrar", null).show();
					} else {
						esFinalizar = true;
					}

				} else {
					if (ckhOblgNumVale == 1 && NumVale.compareTo("") == 0) {
						butalert.setMessage("Debe ingresar el número de vale!")
								.setNegativeButton("Cerrar", null).show();
					} else
						esFinalizar = true;
				}
			} else {
				if (ckhOblgNumVale == 1 && NumVale.compareTo("") == 0) {
					butalert.setMessage("Debe ingresar el número de vale!")
							.setNegativeButton("Cerrar", null).show();
				} else
					esFinalizar = true;
			}
			// The same builder then shows the confirmation; when a check failed it has already
			// shown an error and this step is skipped.
			if (esFinalizar) {
				butalert.setMessage("Desea finalizar el servicio?")
						.setPositiveButton("Si", dialogClickYes)
						.setNegativeButton("No", dialogClickYes).show();
			}

			break;
		case (4):
			butalert.setMessage("Desea reportar el servicio como negativo?")
					.setPositiveButton("Si", dialogClickYes)
					.setNegativeButton("No", dialogClickYes).show();
			break;
		case (9):
			butalert.setMessage("En realida desea rechazar el servicio?")
					.setPositiveButton("Si", dialogClickYes)
					.setNegativeButton("No", dialogClickYes).show();
			break;

		case (15):
			butalert.setMessage("Desea reportar unidad en el punto?")
					.setPositiveButton("Si", dialogClickYes)
					.setNegativeButton("No", dialogClickYes).show();
			break;
		case (25): // culminar servicio

			butalert.setMessage("Desea culminar el servicio?")
					.setPositiveButton("Si", dialogClickYes)
					.setNegativeButton("No", dialogClickYes).show();
			break;
		}

	}

	/**
	 * Only the positive button runs the order; the negative one just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The task constructor shows the progress dialog on the UI thread before the
				// background work starts.
				ClaseProcServicio HiloProcServicio = new ClaseProcServicio(
						estadoejecutar);
				HiloProcServicio.execute();
				break;
			default:

				break;
			}
		}

	};

	/**
	 * Routes the fixed buttons. With esIngKilomet 1, unit-at-point, culminate and finalize open
	 * RegistrarTanqueo through SelRegDatos columns 7, 8 and 9 instead of asking for confirmation.
	 */
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.butretroceder:
				finish();
				break;
			case R.id.butactualizdat:
				// Setting the flag and then calling onResume directly is what triggers the reload.
				mPrefs.edit().putBoolean("cargarservicio", true).commit();
				onResume();
				break;
			case R.id.buttonNumVale:
				esingMult = false;
				SelRegDatos(99, 0);
				break;

			case R.id.buttonNumDocum:
				esingMult = false;
				SelRegDatos(13, 0);
				break;

			case R.id.butunidpunt:
				if (esIngKilomet == 1) {
					esingMult = false;
					SelRegDatos(7, 0);
				} else
					EjecutarOrden(15);
				break;
			case R.id.butenproceso:
				EjecutarOrden(2);
				break;
			case R.id.butculminado:
				if (esIngKilomet == 1) {
					esingMult = false;
					SelRegDatos(8, 0);
				} else
					EjecutarOrden(25);

				break;
			case R.id.butfinalizar:
				if (esIngKilomet == 1) {
					esingMult = false;
					SelRegDatos(9, 0);
				} else
					EjecutarOrden(3);
				break;
			case R.id.butservanulad:
				EjecutarOrden(4);
				break;
			case R.id.butrechserv:
				EjecutarOrden(9);
				break;
			default:

				break;
			}

		}
	};
	private View.OnClickListener mClickedButPeaje = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each toll button got id row+6000 in LlenarLista, so subtracting gives the row: id
			// 6002 gives seleccion 2 and ArrayDestinos row 2. The parking, air and waiting
			// listeners do the same with 7000, 8000 and 9000.
			int seleccion = v.getId() - 6000;
			// State 10 (awaiting confirmation) blocks edits.
			if (idEstServicio != 10)
				SelRegDatos(3, seleccion);
		}
	};
	private View.OnClickListener mClickedButEstac = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int seleccion = v.getId() - 7000;
			if (idEstServicio != 10)
				SelRegDatos(4, seleccion);
		}
	};
	private View.OnClickListener mClickedButAireAc = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int seleccion = v.getId() - 8000;
			if (idEstServicio != 10)
				SelRegDatos(5, seleccion);
		}
	};
	private View.OnClickListener mClickedButTEspera = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int seleccion = v.getId() - 9000;
			if (idEstServicio != 10)
				SelRegDatos(6, seleccion);
		}
	};

	/**
	 * Stores the chosen column in colselecmultdest and opens the screen that edits it. Destination
	 * columns (3, 4, 6 and any unlisted code) also store the row's point id from column 0 of
	 * ArrayDestinos in idPuntDestMultDest; column 5 opens RegistrarSeleccion instead of
	 * RegistrarDatos. Columns 7 to 9 pass a kilometre and tank reading, 99 the voucher and 13 the
	 * payment document.
	 */
	private void SelRegDatos(int colSelec, int seleccion) {

		mPrefs.edit().putInt("colselecmultdest", colSelec).commit();

		switch (colSelec) {
		case 3: // peaje
		case 4: // estacionam
		case 6: // espera
			// textoselmuldest is cleared before each RegistrarDatos or RegistrarSeleccion launch
			// that uses a destination row.
			mPrefs.edit().putString("textoselmuldest", "").commit();
			mPrefs.edit()
					.putLong("idPuntDestMultDest",
							Long.parseLong(ArrayDestinos[seleccion][0]))
					.commit();
			startActivity(new Intent(this, RegistrarDatos.class).putExtra(
					"tipModifServ", "1"));
			break;
		case 5: // AireAc
			mPrefs.edit().putString("textoselmuldest", "").commit();
			mPrefs.edit()
					.putLong("idPuntDestMultDest",
							Long.parseLong(ArrayDestinos[seleccion][0]))
					.commit();
			startActivity(new Intent(this, RegistrarSeleccion.class).putExtra(
					"tipModifServ", "1"));
			break;
		case 7: // kilometraje inicial
			// Passes this stage's reading when set, else the previous stage's: with position 24
			// empty and position 23 "1520", kilometraje is "1520". Column 8 shifts this one
			// position later and column 9 two later.
			startActivity(new Intent(this, RegistrarTanqueo.class)
					.putExtra(
							"kilometraje",
							ArrayDatoServ[24].compareTo("") == 0 ? ArrayDatoServ[23]
									: ArrayDatoServ[24])
					.putExtra(
							"tanqueo",
							ArrayDatoServ[28].compareTo("") == 0 ? ArrayDatoServ[27]
									: ArrayDatoServ[28]));

			break;
		case 8:
			startActivity(new Intent(this, RegistrarTanqueo.class)
					.putExtra(
							"kilometraje",
							ArrayDatoServ[25].compareTo("") == 0 ? ArrayDatoServ[24]
									: ArrayDatoServ[25])
					.putExtra(
							"tanqueo",
							ArrayDatoServ[29].compareTo("") == 0 ? ArrayDatoServ[28]
									: ArrayDatoServ[29]));
			break;
		case 9:

			boolean esEnviarActivity = false;

			AlertDialog.Builder butalert = new AlertDialog.Builder(this);

			// Same document and voucher checks as order 3 in EjecutarOrden; the tank screen opens
			// only when they pass.
			if (idMostDocumPagoData > 0) {
				if (Double.parseDouble(textTotCont.getText().toString()) > 0) {
					if (chkOblgNumDocum > 0
							&& buttonNumDocum.getText().toString()
									.compareTo("") == 0) {
						butalert.setMessage(
								"Debe ingresar el documento de pago!")
								.setNegativeButton("Cerrar", null).show();
					} else {
						esEnviarActivity = true;
					}

				} else {
					if (ckhOblgNumVale == 1 && NumVale.compareTo("") == 0) {
						butalert.setMessage("Debe ingresar el número de vale!")
								.setNegativeButton("Cerrar", null).show();
					} else
						esEnviarActivity = true;
				}
			} else {
				if (ckhOblgNumVale == 1 && NumVale.compareTo("") == 0) {
					butalert.setMessage("Debe ingresar el número de vale!")
							.setNegativeButton("Cerrar", null).show();
				} else
					esEnviarActivity = true;
			}
			if (esEnviarActivity)

				startActivity(new Intent(this, RegistrarTanqueo.class)
						.putExtra(
								"kilometraje",
								ArrayDatoServ[26].compareTo("") == 0 ? ArrayDatoServ[25]
										: ArrayDatoServ[26])
						.putExtra(
								"tanqueo",
								ArrayDatoServ[30].compareTo("") == 0 ? ArrayDatoServ[29]
										: ArrayDatoServ[30]));
			break;
		case 99: // numVale

			mPrefs.edit().putString("textoselmuldest", "").commit();
			// The current voucher reaches RegistrarDatos through the numvale preference.
			mPrefs.edit().putString("numvale", NumVale).commit();
			startActivity(new Intent(this, RegistrarDatos.class).putExtra(
					"tipModifServ", "1"));
			break;
		case 13: // documento de pago

			startActivity(new Intent(this, RegistrarDocumPago.class).putExtra(
					"tipdocum", textTipDocum.getText().toString()).putExtra(
					"numserie", textNumSerie.getText().toString()).putExtra(
					"numdocum", buttonNumDocum.getText().toString()));
			break;
		default:
			mPrefs.edit().putString("textoselmuldest", "").commit();
			mPrefs.edit()
					.putLong("idPuntDestMultDest",
							Long.parseLong(ArrayDestinos[seleccion][0]))
					.commit();
			startActivity(new Intent(this, RegistrarDatos.class).putExtra(
					"tipModifServ", "1"));
			break;
		}
	}

	/**
	 * Copies ArrayDatoServ into the views, sets the visibility and mandatory flags, then rebuilds
	 * the destination rows from listadestinos. Does nothing when position 0 is null, which is the
	 * state before any successful load.
	 */
	public void LlenarLista()
	{
		if(ArrayDatoServ[0]!=null)
		{
		textCodSep.setText(ArrayDatoServ[0]);
		textFechHora.setText(ArrayDatoServ[1] + " " + ArrayDatoServ[2]);
		textCliente.setText(ArrayDatoServ[3]);
		textUsuario.setText(ArrayDatoServ[4]);
		// The group comes from the last position, 36.
		textGrupo.setText(ArrayDatoServ[36]);
		textObservacion.setText(ArrayDatoServ[7]);
		textTotCont.setText(ArrayDatoServ[8]);
		textTotCred.setText(ArrayDatoServ[9]);
		textTotAdel.setText(ArrayDatoServ[10]);

		try {
			// Positive totals are shown in cyan; a non-numeric total stops the remaining checks
			// because the exception is swallowed, leaving those colors unchanged.
			if (Double.parseDouble(ArrayDatoServ[8]) > 0)
				textTotCont.setTextColor(Color.CYAN);
			if (Double.parseDouble(ArrayDatoServ[9]) > 0)
				textTotCred.setTextColor(Color.CYAN);
			if (Double.parseDouble(ArrayDatoServ[10]) > 0)
				textTotAdel.setTextColor(Color.CYAN);
		} catch (Exception e) {
		}

		textSubTotCred.setText(ArrayDatoServ[11]);
		textPeaje.setText(ArrayDatoServ[12]);
		textEstac.setText(ArrayDatoServ[13]);
		textAireAC.setText(ArrayDatoServ[14]);
		textTEsp.setText(ArrayDatoServ[15] + " min.");
		textoEspera.setText(ArrayDatoServ[16]);
		buttonNumVale.setText(ArrayDatoServ[17]); // --> donde se registra el
													// número de vale
		NumVale = ArrayDatoServ[17];

		// Visibility and mandatory flags are read only in live mode; in read-only mode they keep
		// their defaults.
		if (modo.compareTo("0") == 0) {
			chkMostObservData = Integer.parseInt(ArrayDatoServ[19]);
			chkMostAdelData = Integer.parseInt(ArrayDatoServ[20]);
			ckhOblgNumVale = Integer.parseInt(ArrayDatoServ[21]);

			if (chkMostObservData == 0)
				textObservacion.setVisibility(View.GONE);

			if (chkMostAdelData == 0)
				textTotAdel.setVisibility(View.GONE);

			chkOblgNumDocum = Integer.parseInt(ArrayDatoServ[35]);

		}

		textKmAnt.setText(ArrayDatoServ[23]);
		textKmIni.setText(ArrayDatoServ[24]);
		textKmFin.setText(ArrayDatoServ[25]);
		textKmRet.setText(ArrayDatoServ[26]);

		textTanqAnt.setText(DevTanqueoText(ArrayDatoServ[27]));
		textTanqIni.setText(DevTanqueoText(ArrayDatoServ[28]));
		textTanqFin.setText(DevTanqueoText(ArrayDatoServ[29]));
		textTanqRet.setText(DevTanqueoText(ArrayDatoServ[30]));

		// Read in both modes, since the layout choice below and the finalize checks depend on it.
		idMostDocumPagoData = Integer.parseInt(ArrayDatoServ[31]);
		textTipDocum.setText(ArrayDatoServ[32]);
		textNumSerie.setText(ArrayDatoServ[33]);
		buttonNumDocum.setText(ArrayDatoServ[34]);

		LinearLayout layoutDocumPago = (LinearLayout) findViewById(R.id.layoutDocPago);
		LinearLayout layoutNumVale = (LinearLayout) findViewById(R.id.layoutNumVale);

		// Mode 1 example: a cash total of 12.50 shows the payment document and hides the voucher,
		// while 0 does the reverse. Values outside 0 to 3 leave both layouts as they were.
		switch (idMostDocumPagoData) {
		case 0:
			layoutDocumPago.setVisibility(View.GONE);
			layoutNumVale.setVisibility(View.GONE);
			break;
		case 1:
			if (Double.parseDouble(textTotCont.getText().toString()) > 0) {
				layoutDocumPago.setVisibility(View.VISIBLE);
				layoutNumVale.setVisibility(View.GONE);
			} else {
				layoutDocumPago.setVisibility(View.GONE);
				layoutNumVale.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			layoutDocumPago.setVisibility(View.GONE);
			layoutNumVale.setVisibility(View.VISIBLE);
			break;
		case 3:
			layoutDocumPago.setVisibility(View.VISIBLE);
			layoutNumVale.setVisibility(View.VISIBLE);
			break;
		}

		LinearLayout layoutDestinos = (LinearLayout) findViewById(R.id.layoutListDest);
		// Rows are rebuilt from scratch on each fill, so a reload does not duplicate them.
		layoutDestinos.removeAllViews();

		if (listadestinos.compareTo("") != 0) {
			ArrayDestinos = functions.dblSplitString(listadestinos, "\\", "|");
			for (int t = 0; t < ArrayDestinos.length; t++) {
				ViewGroup newView = (ViewGroup) LayoutInflater.from(this)
						.inflate(R.layout.basepuntdestino, layoutDestinos,
								false);

				TextView LabelDestino = (TextView) newView
						.findViewById(R.id.labelDestino);
				TextView LabelDireccion = (TextView) newView
						.findViewById(R.id.labelDireccion);
				TextView LabelPeaje = (TextView) newView
						.findViewById(R.id.labelPeaje);
				TextView LabelEstac = (TextView) newView
						.findViewById(R.id.labelEstac);
				TextView LabelAireAc = (TextView) newView
						.findViewById(R.id.labelAireAc);
				TextView LabelTEspera = (TextView) newView
						.findViewById(R.id.labelTEspera);

				Button buttPeaje = (Button) newView
						.findViewById(R.id.buttPeaje);
				Button buttEstac = (Button) newView
						.findViewById(R.id.buttEstac);
				Button buttAireAc = (Button) newView
						.findViewById(R.id.buttAireAc);
				Button buttTEspera = (Button) newView
						.findViewById(R.id.buttTEspera);

				// Row 0 is labelled Origen and has its extra-charge block hidden; later rows are
				// numbered Destino 1, Destino 2 and so on.
				if (t == 0)
					LabelDestino.setText("Origen");
				else
					LabelDestino.setText("Destino " + t);

				LabelDireccion.setText(ArrayDestinos[t][1]);
				if (t == 0) {
					LinearLayout layoutCredAdicional = (LinearLayout) newView
							.findViewById(R.id.layoutCredAdicional);
					layoutCredAdicional.setVisibility(View.GONE);
				} else {
					LabelPeaje.setText(ArrayDestinos[t][3]);
					// Ids are reassigned per row so the shared listeners can recover the row
					// number; only rows from 1 upward get them.
					buttPeaje.setId(t + 6000);

					LabelEstac.setText(ArrayDestinos[t][4]);
					buttEstac.setId(t + 7000);

					LabelAireAc.setText(ArrayDestinos[t][5]);
					buttAireAc.setId(t + 8000);

					LabelTEspera.setText(ArrayDestinos[t][6] + " min");
					buttTEspera.setId(t + 9000);

					// Listeners are attached only in live mode, so read-only rows have inert
					// buttons.
					if (modo.compareTo("0") == 0) {
						buttPeaje.setOnClickListener(mClickedButPeaje);
						buttEstac.setOnClickListener(mClickedButEstac);
						buttAireAc.setOnClickListener(mClickedButAireAc);
						buttTEspera.setOnClickListener(mClickedButTEspera);
					}
				}

				layoutDestinos.addView(newView);

			}
		}
	}

	}

	/**
	 * Turns a tank level code 0 to 8 into eighths text: "3" gives "3/8", 0 gives "Vacio" and 8
	 * "Lleno". Empty, non-numeric or out-of-range codes give an empty string.
	 */
	private String DevTanqueoText(String idTanqueo) {

		String Dato = "";

		try {
			if (idTanqueo.compareTo("") != 0) {

				switch (Integer.parseInt(idTanqueo)) {
				case (0):
					Dato = "Vacio";
					break;
				case (1):
					Dato = "1/8";
					break;
				case (2):
					Dato = "1/4";
					break;
				case (3):
					Dato = "3/8";
					break;
				case (4):
					Dato = "1/2";
					break;
				case (5):
					Dato = "5/8";
					break;
				case (6):
					Dato = "3/4";
					break;
				case (7):
					Dato = "7/8";
					break;
				case (8):
					Dato = "Lleno";
					break;
				}

			}
		} catch (Exception e) {
		}

		return Dato;

	}

	/**
	 * Binds the views and attaches mClicked to the fixed buttons, so it must run after
	 * setContentView. The kilometre block and the culminate button are shown only when
	 * esIngKilomet is 1.
	 */
	protected void inicializar() {
		textCodSep = (TextView) findViewById(R.id.textidServ);
		textFechHora = (TextView) findViewById(R.id.textFechHora);
		textCliente = (TextView) findViewById(R.id.textCliente);
		textUsuario = (TextView) findViewById(R.id.textUsuario);
		textGrupo = (TextView) findViewById(R.id.textGrupo);
		textObservacion = (TextView) findViewById(R.id.textObservServ);
		textTotCont = (TextView) findViewById(R.id.textTotContado);
		textTotCred = (TextView) findViewById(R.id.textTotCredito);
		textTotAdel = (TextView) findViewById(R.id.textTotAdelant);
		textSubTotCred = (TextView) findViewById(R.id.textSubTotCred);
		textKmAnt = (TextView) findViewById(R.id.textKmAnt);
		textKmIni = (TextView) findViewById(R.id.textKmIni);
		textKmFin = (TextView) findViewById(R.id.textKmFin);
		textKmRet = (TextView) findViewById(R.id.textKmRet);
		textTanqAnt = (TextView) findViewById(R.id.textTanqAnt);
		textTanqIni = (TextView) findViewById(R.id.textTanqIni);
		textTanqFin = (TextView) findViewById(R.id.textTanqFin);
		textTanqRet = (TextView) findViewById(R.id.textTanqRet);
		textPeaje = (TextView) findViewById(R.id.textPeaje);
		textEstac = (TextView) findViewById(R.id.textEstac);
		textAireAC = (TextView) findViewById(R.id.textAireAC);
		textTEsp = (TextView) findViewById(R.id.textTEsp);
		textoEspera = (TextView) findViewById(R.id.textEspera);
		buttonNumVale = (Button) findViewById(R.id.buttonNumVale);
		textTipDocum = (TextView) findViewById(R.id.idTipDocum);
		textNumSerie = (TextView) findViewById(R.id.idTextSerie);
		buttonNumDocum = (Button) findViewById(R.id.buttonNumDocum);

		butunidpunto = (ImageButton) findViewById(R.id.butunidpunt);
		butenproceso = (ImageButton) findViewById(R.id.butenproceso);
		butculminado = (ImageButton) findViewById(R.id.butculminado);
		butfinalizar = (ImageButton) findViewById(R.id.butfinalizar);
		butretroceder = (ImageButton) findViewById(R.id.butretroceder);
		butubicgpsmovil = (ImageButton) findViewById(R.id.butgpsserv);
		butactualizdar = (ImageButton) findViewById(R.id.butactualizdat);
		butservanulado = (ImageButton) findViewById(R.id.butservanulad);
		butrechservicio = (ImageButton) findViewById(R.id.butrechserv);
		butrefservicio = (ImageButton) findViewById(R.id.butreferserv);
		labelManServicio = (TextView) findViewById(R.id.labelManServicio);

		butunidpunto.setOnClickListener(mClicked);
		butenproceso.setOnClickListener(mClicked);
		butculminado.setOnClickListener(mClicked);
		butfinalizar.setOnClickListener(mClicked);
		butretroceder.setOnClickListener(mClicked);
		butubicgpsmovil.setOnClickListener(mClicked);
		butservanulado.setOnClickListener(mClicked);
		butrechservicio.setOnClickListener(mClicked);
		butrefservicio.setOnClickListener(mClicked);
		butactualizdar.setOnClickListener(mClicked);
		buttonNumVale.setOnClickListener(mClicked);
		buttonNumDocum.setOnClickListener(mClicked);

		LinearLayout layoutKilmetraje = (LinearLayout) findViewById(R.id.layoutkilometraje);
		if (esIngKilomet == 1) {
			layoutKilmetraje.setVisibility(View.VISIBLE);
			butculminado.setVisibility(View.VISIBLE);
		} else {
			layoutKilmetraje.setVisibility(View.GONE);
			butculminado.setVisibility(View.GONE);
		}

	}

	/**
	 * Sets the status label and the enabled state buttons from the estserv preference. In live
	 * mode the enabled buttons lead from 8 accepted to 15 unit at point to 2 in process, then,
	 * with kilometre entry, to 25 culminated before finalizing; 10 awaits confirmation and locks
	 * everything. Other values leave the buttons as they were, and read-only mode hides the button
	 * row.
	 */
	private void cargarestbotones() {

		int estserv = mPrefs.getInt("estserv", 0);

		if (modo.compareTo("0") == 0) {

			switch (estserv) {
			case (2):// en proceso
				labelManServicio.setText("Servicio en proceso");
				butunidpunto.setImageResource(R.drawable.butserlocked);
				butunidpunto.setEnabled(false);
				butenproceso.setImageResource(R.drawable.butserlocked);
				butenproceso.setEnabled(false);
				// With kilometre entry the service is culminated first; without it, finalize is
				// offered directly.
				if (esIngKilomet == 1) {
					butculminado.setImageResource(R.drawable.butculminado);
					butculminado.setEnabled(true);

					butfinalizar.setImageResource(R.drawable.butserlocked);
					butfinalizar.setEnabled(false);
				} else {
					butculminado.setImageResource(R.drawable.butserlocked);
					butculminado.setEnabled(false);

					butfinalizar.setImageResource(R.drawable.butfinservicio);
					butfinalizar.setEnabled(true);
				}
				butservanulado.setEnabled(false);
				butrechservicio.setEnabled(false);
				butrefservicio.setEnabled(false);
				break;

			case (8):// asignado
				labelManServicio.setText("Servicio Aceptado");
				butunidpunto.setImageResource(R.drawable.butunidpunto);
				butunidpunto.setEnabled(true);
				butenproceso.setImageResource(R.drawable.butserlocked);
				butenproceso.setEnabled(false);
				butculminado.setImageResource(R.drawable.butserlocked);
				butculminado.setEnabled(false);
				butfinalizar.setImageResource(R.drawable.butserlocked);
				butfinalizar.setEnabled(false);

				butservanulado.setEnabled(true);

				butrechservicio.setEnabled(true);
				butrefservicio.setEnabled(true);
				break;

			case (10):// Pend. por confirmar

				labelManServicio.setText("**Espera de confirmación**");
				// Starts an endless fade loop on the label.
				new TextoParpadeante(getBaseContext(), labelManServicio);
				butunidpunto.setImageResource(R.drawable.butserlocked);
				butunidpunto.setEnabled(false);
				butenproceso.setImageResource(R.drawable.butserlocked);
				butenproceso.setEnabled(false);
				butculminado.setImageResource(R.drawable.butserlocked);
				butculminado.setEnabled(false);
				butfinalizar.setImageResource(R.drawable.butserlocked);
				butfinalizar.setEnabled(false);
				butservanulado.setEnabled(false);
				butrechservicio.setEnabled(false);
				butrefservicio.setEnabled(false);
				buttonNumVale.setClickable(false);
				buttonNumDocum.setClickable(false);

				break;
			case (15): // unidad en el punto
				labelManServicio.setText("Unidad en el punto");
				butunidpunto.setImageResource(R.drawable.butserlocked);
				butunidpunto.setEnabled(false);
				butenproceso.setImageResource(R.drawable.butserproces);
				butenproceso.setEnabled(true);
				butculminado.setImageResource(R.drawable.butserlocked);
				butculminado.setEnabled(false);
				butfinalizar.setImageResource(R.drawable.butserlocked);
				butfinalizar.setEnabled(false);
				butservanulado.setEnabled(true);
				butrechservicio.setEnabled(false);
				butrefservicio.setEnabled(false);
				break;
			case (25):// esperando confirmación culminar

				labelManServicio.setText("Servicio en proceso");
				butunidpunto.setImageResource(R.drawable.butserlocked);
				butunidpunto.setEnabled(false);
				butenproceso.setImageResource(R.drawable.butserlocked);
				butenproceso.setEnabled(false);
				butculminado.setImageResource(R.drawable.butserlocked);
				butculminado.setEnabled(false);
				butfinalizar.setImageResource(R.drawable.butfinservicio);
				butfinalizar.setEnabled(true);
				butservanulado.setEnabled(false);
				butrechservicio.setEnabled(false);
				butrefservicio.setEnabled(false);

				break;
			}

		} else {
			labelManServicio.setText("Servicio finalizado guardado");
			LinearLayout layoutListEstados = (LinearLayout) findViewById(R.id.layoutListEstados);
			layoutListEstados.setVisibility(View.GONE);
			buttonNumVale.setClickable(false);
			buttonNumDocum.setClickable(false);
		}
	}

	/**
	 * Loads only when cargarservicio is true; a completed load sets it false, so returning from
	 * another screen reloads only if something set the flag again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		boolean cargarservicio = mPrefs.getBoolean("cargarservicio", true);

		if (cargarservicio) {
			ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
			HiloCargarDatos.execute();
		}

	}

	/**
	 * Runs one confirmed order off the UI thread. Orders 2, 3, 15 and 25 send server codes 15, 2,
	 * 8 and -2 and, only on success, store estserv 2, 10, 15 or 25 and pass the service id to
	 * ServPosicionGPS. Orders 4 and 9 make no request and only store estserv and cargarmenu.
	 */
	private class ClaseProcServicio extends AsyncTask<String, Integer, String> {
		
		int idServEjecutar=0;
		boolean Efectuado=false;

		private ClaseProcServicio(int _idServEjecutar) {
			idServEjecutar=_idServEjecutar;
			try {
				// Reuses a dialog already shown by the other task, so overlapping tasks show one
				// dialog.
				if (pd == null || !pd.isShowing()) {
					pd = new ProgressDialog(ManServicio.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
				
			} catch (Exception e) {
				System.out.println("ManServicio: Error ClaseProcServicio -> " + e.getMessage());
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			switch (idServEjecutar) {

			case (2): // en proceso
				System.out.println("solicitar unidad en proceso");

				// The assignment keeps the result so onPostExecute knows whether to refresh the
				// buttons.
				if (Efectuado=ProcesarServicio(15)) {
					mPrefs.edit().putInt("estserv", 2).commit();
					ServPosicionGPS.setidServicio(idServicio,"2");
				}

				break;

			case (3): // finalizar unidad
				System.out.println("solicitar finalizar unidad");	

				if (Efectuado=ProcesarServicio(2)) {
					mPrefs.edit().putBoolean("cargarmenu", true).commit();
					mPrefs.edit().putInt("estserv", 10).commit();
					ServPosicionGPS.setidServicio(idServicio,"10");
				}
				break;

			// Efectuado stays false here, so onPostExecute leaves the buttons as they were.
			case (4): // servicio negativo
				
				System.out.println("solicitar servicio negativo");	
				mPrefs.edit().putBoolean("cargarmenu", true).commit();
				mPrefs.edit().putInt("estserv", 4).commit();
				break;

			case (9): // rechazo del servicio

				System.out.println("solicitar rechazo de servicio");	
				mPrefs.edit().putBoolean("cargarmenu", true).commit();
				mPrefs.edit().putInt("estserv", 9).commit();
				break;

			case (15): // reportar unidad en el punto

				System.out.println("reportando unid en el punto");	

				if (Efectuado=ProcesarServicio(8)) {
					mPrefs.edit().putInt("estserv", 15).commit();
					ServPosicionGPS.setidServicio(idServicio,"15");
					
				}
				break;
				
			case (25): // culminar servicio
				System.out.println("solicitar culminar unidad");
				if (Efectuado=ProcesarServicio(-2)) {
					mPrefs.edit().putInt("estserv", 25).commit();
					ServPosicionGPS.setidServicio(idServicio,"2");
				}
				break;

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Buttons are refreshed from the stored estserv only after a successful request; the
			// dialog is dismissed either way.
			if(Efectuado)			
				cargarestbotones();
			if (pd != null && pd.isShowing())
				pd.dismiss();
		}
	}
	
	/**
	 * Loads the service in the background, then fills the screen and the buttons on the UI thread.
	 */
	private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {

			private ClaseCargarDatos() {
				
				try {
					if (pd == null || !pd.isShowing()) {
						pd = new ProgressDialog(ManServicio.this);
						pd.setTitle("Procesando...");
						pd.setMessage("Espere por favor...");
						pd.setCancelable(false);
						pd.setIndeterminate(true);
						pd.show();
					}
					
				} catch (Exception e) {
					System.out.println("ManServicio: Error ClaseCargarDatos -> " + e.getMessage());
				}
			}

			@Override
			protected String doInBackground(String... params) {
				SolicitarDatosServ(idServicio);        
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// An empty buffer means the detail request returned nothing, and
				// SolicitarDatosServ has already called finish.
				if (buffer.compareTo("") != 0) {
					LlenarLista();
					cargarestbotones();
				}
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}
		}
	
	/**
	 * Requests the service detail, splits it into ArrayDatoServ, stores the state in estserv in
	 * live mode and then fetches the destinations. States 4 and 13 close the screen, and so do an
	 * empty reply or any exception. cargarservicio is set false only when parsing reaches the end.
	 */
	private void SolicitarDatosServ(String idServReq) {
		Comunicacion conexion = new Comunicacion(this);

		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");

		if (idServReq.compareTo("") != 0) {

			System.out.println("solicitando datos servicio guardado");
			String urlquery;
			// Live mode identifies the driver and vehicle; read-only mode asks with modo=2 and
			// sends only the service id.
			if (modo.compareTo("0") == 0)
				urlquery = "javasis/DetServicio.asp?modo=0&idServicio="
						+ idServReq + "&idConductor=" + codconductor
						+ "&idVehiculo=" + codvehiculo;
			else
				urlquery = "javasis/DetServicio.asp?modo=2&idServicio="
						+ idServReq;

			System.out.println("ManServicio: " + urlquery);
			buffer = conexion.EnviarTrama(urlquery);

			try {
				if (buffer.compareTo("") != 0) {
					ArrayDatoServ = functions.splitString(buffer,
							ArrayDatoServ.length, "|");
					if (ArrayDatoServ.length > 0) {
						// Position 18 gives the destination count and 22 the state; a non-numeric
						// value lands in the catch and closes the screen.
						numMultDest = Integer.parseInt(ArrayDatoServ[18]);
						idEstServicio = Integer.parseInt(ArrayDatoServ[22]);
						if (modo.compareTo("0") == 0)
							mPrefs.edit().putInt("estserv", idEstServicio)
									.commit();
						// Destinations are fetched before the state check, so listadestinos is set
						// even when the screen then closes.
						SolicitarDatosMultDest(idServReq);
						switch (idEstServicio) {
						case (4):
						case (13):// cerrar Actividad
							finish();
							break;
						}

						mPrefs.edit().putBoolean("cargarservicio", false)
								.commit();

					} else
						finish();

				} else
					finish();

			} catch (Exception e) {
				finish();
			}
			System.out.println("ManServicio: Datos del servicio: " + buffer);
		} else {
			// No service id: clears the stored datosservicio and leaves buffer as it was.
			mPrefs.edit().putString("datosservicio", null).commit();
			System.out.println("sin servicio guardado");
		}
	
	}

	/**
	 * Fetches the destination list as a raw string into listadestinos, which LlenarLista parses;
	 * live mode asks with modo=0, read-only with modo=1. The reply is stored as is, and an empty
	 * one skips the destination rows.
	 */
	private void SolicitarDatosMultDest(String idServReq) {
		Comunicacion conexion = new Comunicacion(this);
		String urlquery;
		if (modo.compareTo("0") == 0) {

			urlquery = "javasis/DetMultDest.asp?modo=0&idservicio="
					+ idServReq;
		} else {

			urlquery = "javasis/DetMultDest.asp?modo=1&idservicio="
					+ idServReq;
		}

		String buffernultdest = conexion.EnviarTrama(urlquery);
		listadestinos = buffernultdest;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Dismisses the shared progress dialog so it is not left attached to a destroyed activity.
		if (pd != null && pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}

	/**
	 * Makes a TextView blink forever by alternating the fadein and fadeout animations. Each
	 * listener's end callback posts a runnable to the view that starts the opposite animation, so
	 * the next animation starts from the view's message queue rather than inside the callback. The
	 * loop starts from the constructor.
	 */
	public class TextoParpadeante {
		
		private TextView texto = null;
		private Animation fadeIn = null;
		private Animation fadeOut = null;
		private LocalFadeInAnimationListener myFadeInAnimationListener = new LocalFadeInAnimationListener();
		private LocalFadeOutAnimationListener myFadeOutAnimationListener = new LocalFadeOutAnimationListener();
		Context context;

		public TextoParpadeante(Context _context,TextView text) {
		   context=_context;
		   texto = text;
		   runAnimations();	  		   
		 }
		 
		private class LocalFadeOutAnimationListener implements Animation.AnimationListener {

			public void onAnimationEnd(Animation animation) {
				texto.post(mLaunchFadeInAnimation);
			}

			public void onAnimationRepeat(Animation animation) {}


			public void onAnimationStart(Animation animation) {}
		}
		
		private class LocalFadeInAnimationListener implements Animation.AnimationListener {

			public void onAnimationEnd(Animation animation) {
				texto.post(mLaunchFadeOutAnimation);
			}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationStart(Animation animation) {}
		}

		private Runnable mLaunchFadeOutAnimation = new Runnable() {
			public void run() {
				launchOutAnimation();
			}
		};

		private Runnable mLaunchFadeInAnimation = new Runnable() {
			public void run() {
				launchInAnimation();
			}
		};
		

    	private void launchOutAnimation() {
			texto.startAnimation(fadeOut);
		}

		private void launchInAnimation() {
			texto.startAnimation(fadeIn);
		}
		  
		/**
		 * Loads both animations and attaches their listeners before starting, with fade-in first.
		 */
		private void runAnimations() {
			fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
			fadeIn.setAnimationListener(myFadeInAnimationListener);

			fadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);
			fadeOut.setAnimationListener(myFadeOutAnimationListener);

			launchInAnimation();
		}
		
	}
	
}
