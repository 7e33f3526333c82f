/*
 * Main menu for a driver's device. While the "cargarmenu" preference is true, each resume runs a
 * background task. The task fetches a "|"-delimited status record from the server, stores its
 * fields in preferences and fields, and copies the service and unit state to ServPosicionGPS. It
 * then repaints the buttons and the unit label and acts on the service state. Buttons open other
 * screens and pass the current service id for states 2, 8, 10 and 15. Broadcasts and dialogs lead
 * back into the same reload, error and exit paths. The exit and annulment flows each wait for the
 * server's reply before they change anything.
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class Menu extends Activity implements View.OnClickListener {
	/**
	 * This is the shared-preferences file name opened in onCreate, not a log tag.
	 */
	public final String TAG = "MyPreferences";
	/**
	 * These actions are registered in onCreate and dispatched by mensajeriaMenu. ACTION_FINALIZAR
	 * is only ever sent from here, never received.
	 */
	private final String ACTION_FIN_ERROR = "brilavan.proyectos.FINERROR";	
	private final String ACTION_MSGERROR = "brilavan.proyectos.MSJERROR";
	private final String ACTION_MENSAJE_SMS = "brilavan.proyectos.MENSAJESERV";
	private final String ACTION_ACTDATOS = "brilavan.proyectos.ACTDATOS";
	private final String ACTION_FINALIZAR = "brilavan.proyectos.FINALIZARTODO";
	private ImageButton butservpend;
	private ImageButton butservlotes;
	private ImageButton butservtaller;
	private ImageButton butselparadero;
	private ImageButton butmanservicio;
	private ImageButton butserviciohist;
	private ImageButton butestunidad;
	private ImageButton butubicgpsmovil;
	private ImageButton butactualdatos;
	private ImageButton butmensaje;
	private ImageButton butsalir;
	private TextView labelEmpresa;
	private SharedPreferences mPrefs;
	private ProgressDialog pd;
	/**
	 * Raw reply of the last menu load. cargardatos splits it into ArrayDatos.
	 */
	private String buffer = "";
	/**
	 * Split fields of the last reply. ActualizarEstUnidad also reads index 3 as the company label.
	 */
	private String[] ArrayDatos;
	/**
	 * Pending and lot service counts come from fields 10 and 15. ActEstBotones maps them to
	 * locked, single or many icons.
	 */
	private int numservpend = 0;
	private int numservlotes = 0;
	private int esnegRechServ = 0;
	/**
	 * Flags from fields 13 and 14. A value of 0 hides the workshop or lots button.
	 */
	private int esIngServTaller = 0;
	private int esingresolotes = 0;
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	private Intent FormAlerta = null;
	/**
	 * Stops the start-error dialog from stacking. Only that dialog's Cerrar button resets it.
	 */
	private boolean pantallaErrorON = false;
	/**
	 * Set from fields 6, 7 and 9. The unit state defaults to 4 when field 9 is empty.
	 */
	private long idServicio = 0;
	private int idEstServicio = 0;
	private int EstadoUnidad = 0;
	private String NumeroCelular = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		// Setting the flag here makes the first onResume always load data.
		mPrefs.edit().putBoolean("cargarmenu", true).commit();
		// One receiver is registered once per action. onReceive branches on the intent's action.
		registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_FIN_ERROR));
		registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_MSGERROR));
		registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_MENSAJE_SMS));
		registerReceiver(mensajeriaMenu,new IntentFilter(ACTION_ACTDATOS));
		inicializar();
	}

	protected void inicializar() {
		butservpend = (ImageButton) findViewById(R.id.ibListServPend);
		butservlotes = (ImageButton) findViewById(R.id.ibListServDisp);
		butservtaller = (ImageButton) findViewById(R.id.ibServTaller);
		butselparadero = (ImageButton) findViewById(R.id.ibParaderos);
		butserviciohist = (ImageButton) findViewById(R.id.ibServicioHist);
		butestunidad = (ImageButton) findViewById(R.id.ibEstUnidad);
		butmanservicio = (ImageButton) findViewById(R.id.ibManServicio);
		butubicgpsmovil = (ImageButton) findViewById(R.id.ibGPSmovil);
		butactualdatos = (ImageButton) findViewById(R.id.ibActDatos);
		butmensaje = (ImageButton) findViewById(R.id.ibMensaje);
		butsalir = (ImageButton) findViewById(R.id.ibSalir);
		labelEmpresa = (TextView) findViewById(R.id.labelEmpresa);
		butservpend.setOnClickListener(this);
		butservlotes.setOnClickListener(this);
		butservtaller.setOnClickListener(this);
		butselparadero.setOnClickListener(this);
		butmanservicio.setOnClickListener(this);
		butserviciohist.setOnClickListener(this);
		butestunidad.setOnClickListener(this);
		butubicgpsmovil.setOnClickListener(this);
		butactualdatos.setOnClickListener(this);
		butmensaje.setOnClickListener(this);
		butsalir.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Defaults to true, so a missing key also triggers a load.
		boolean cargamenu = mPrefs.getBoolean("cargarmenu", true);
		if (cargamenu) {
			// Building the task on the UI thread lets its constructor show the progress dialog
			// before the background work starts.
			ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
			HiloCargarDatos.execute(new String[] {});
		}
	}

	/**
	 * Compares the display's width and height. For example, 480x800 gives portrait, 800x480 gives
	 * landscape and equal sides give square.
	 */
	public int getScreenOrientation() {
		Display getOrient = getWindowManager().getDefaultDisplay();
		int orientation;
		if (getOrient.getWidth() == getOrient.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * Sends the stored IMEI as NumCelular and splits the reply into up to 18 fields. Field 0 is a
	 * status code, and only 0 stores data. A thrown request is logged, and the current contents of
	 * buffer are then parsed.
	 */
	private void cargardatos() {
		Comunicacion conexion = new Comunicacion(this);
		String urlquery = "JavaSis/default3g.asp?NumCelular="
				+ mPrefs.getString("IMEI", "");
		try {
			buffer = conexion.EnviarTrama(urlquery);
		} catch (Exception e) {
			System.out.println("Menu: Error cargadatos -> " + e.getMessage());
		}
		try {
			System.out.println("Menu: Datos Menu -> " + buffer);
			// An empty reply means no connection, so nothing is stored and cargarmenu stays true.
			if (buffer.compareTo("") != 0) {
				ArrayDatos = functions.splitString(buffer, 18, "|");
				if (ArrayDatos.length > 0) {
					// A non-numeric field 0 throws NumberFormatException. The outer catch logs it
					// and leaves the preferences untouched.
					switch (Integer.parseInt(ArrayDatos[0])) {
					case 0:
						System.out.println("Menu: registrando datos celular");
						NumeroCelular = ArrayDatos[2];
						mPrefs.edit().putString("numcelular", NumeroCelular)
								.commit();
						mPrefs
								.edit()
								.putLong(
										"idequipocel",
										(ArrayDatos[1].compareTo("") == 0) ? 0: Long.parseLong(ArrayDatos[1]))
								.commit();
						mPrefs.edit().putString("idvehiculo",
								(ArrayDatos[4].compareTo("") == 0) ? "": ArrayDatos[4]).commit();
						mPrefs.edit().putString("idconductor",
								(ArrayDatos[5].compareTo("") == 0) ? "": ArrayDatos[5]).commit();
						mPrefs.edit().putLong("idservicio",
								(ArrayDatos[6].compareTo("") == 0) ? 0: Long.parseLong(ArrayDatos[6])).commit();
						mPrefs.edit().putInt("estserv",
										(ArrayDatos[7].compareTo("") == 0) ? 0: Integer.parseInt(ArrayDatos[7])).commit();
						// Worked example: field 6 "57" and field 7 "2" give idServicio 57 and
						// idEstServicio 2. An empty field 6 gives 0, which means no active
						// service.
						idServicio = (ArrayDatos[6].compareTo("") == 0) ? 0:	Long.parseLong(ArrayDatos[6]);
						idEstServicio = (ArrayDatos[7].compareTo("") == 0) ? 0:	Integer.parseInt(ArrayDatos[7]);
						EstadoUnidad = (ArrayDatos[9].compareTo("") == 0) ? 4: Integer.parseInt(ArrayDatos[9]);
						mPrefs.edit().putInt("idalerta",(ArrayDatos[8].compareTo("") == 0) ? 0:Integer.parseInt(ArrayDatos[8])).commit();
						mPrefs.edit().putInt("estunidad",(ArrayDatos[9].compareTo("") != 0) ? Integer.parseInt(ArrayDatos[9]) : 4).commit();
						numservpend = (ArrayDatos[10].compareTo("") == 0) ? 0: Integer.parseInt(ArrayDatos[10]);
						// Unlike the fields around them, fields 12 to 14 have no empty check. An
						// empty or non-numeric value throws, and the later steps are skipped,
						// including clearing cargarmenu. The next resume then loads again.
						esnegRechServ = Integer.parseInt(ArrayDatos[12]);
						mPrefs.edit().putInt("esnegRechServ", esnegRechServ).commit();
						esIngServTaller = Integer.parseInt(ArrayDatos[13]);
						esingresolotes = Integer.parseInt(ArrayDatos[14]);
						numservlotes = (ArrayDatos[15].compareTo("") != 0) ? Integer.parseInt(ArrayDatos[15]) : 0;
						// An empty phone number is stored as a start error. RevFinalizar later
						// shows it in a dialog that closes the app.
						if (NumeroCelular.compareTo("") == 0)
							mPrefs.edit().putString("errorini","No esta aprovisionado el número del equipo de celular o tablet").commit();
						// Copies the service id, service state and unit state to the static
						// setters of ServPosicionGPS.
						ServPosicionGPS.setidServicio(String.valueOf(idServicio),String.valueOf(idEstServicio));
						ServPosicionGPS.setidEstUnidad(String.valueOf(EstadoUnidad));
						// Cleared only after a full case-0 parse. Later resumes skip the reload
						// until the refresh button or an annulment sets the flag again.
						mPrefs.edit().putBoolean("cargarmenu", false).commit();
						break;
					default:
						// A non-zero code treats field 1 as the error text. RevFinalizar shows it
						// and ends the app when it is closed.
						mPrefs.edit().putString("errorini", ArrayDatos[1]).commit();
						break;
					}
				} else
					classmessage.Displayar("No se obtuvo respuesta del servidor");
			} else
				classmessage.Displayar("No se puede conectar con el servidor");
		} catch (Exception e) {
			System.out.println("Menu: Error cargadatos -> " + e.getMessage());
		}
	}

	/**
	 * Called from a background thread, so the work is posted to the UI thread. State 4 shows a
	 * non-cancelable notice whose button runs ClaseProcAnulado. States 2 and 8 may open
	 * ManServicio. State 13 opens ConfServicio on every load.
	 */
	private void ProcesarEstados() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Intent seleccion = null;
				switch (idEstServicio) {
				case 4: // servicio anulado
					AlertDialog.Builder butalert = new AlertDialog.Builder(
							Menu.this);
					butalert.setTitle("Informacion").setCancelable(false)
							.setMessage(
									"El Servicio fue anulado. CodSeparación: "
											+ String.valueOf(idServicio))
							.setNeutralButton("Cerrar",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											ClaseProcAnulado HiloProcAnulado = new ClaseProcAnulado();
											HiloProcAnulado
													.execute(new String[] {});
										}
									});
					butalert.create();
					butalert.show();
				
					break;
				case 2:
				case 8:
					// esMostServ works as a one-shot. It is reset to 0 before ManServicio starts,
					// so later reloads in the same state don't reopen the screen.
					if (mPrefs.getInt("esMostServ", 0) == 1) {
						if (idServicio > 0) {
							mPrefs.edit().putInt("esMostServ", 0).commit();
							seleccion = new Intent(Menu.this, ManServicio.class);
							seleccion.putExtra("modo", "0");
							seleccion
									.putExtra("idServicio", String
											.valueOf(idServicio));
							startActivity(seleccion);
						}
					}
					break;
				case 13: // servicio configuracion
					seleccion = new Intent(Menu.this, ConfServicio.class);
					startActivity(seleccion);
					break;
				}
			}
		});
	}
	
	/**
	 * Runs on the annulment task's background thread. It reports state 4 for the stored service,
	 * driver and device. Any non-empty reply sets cargarmenu, so the next refresh reloads. Code 0
	 * returns true, codes 1 and 2 show the server's text, and other codes show a generic write
	 * error.
	 */
	private boolean ProcesarLecturaAnulado() { // Procesa la lectura de servicios anulados
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));
		String idServSel = String.valueOf(mPrefs.getLong("idservicio", 0));
		String urlquery = "javasis/RegServicio.asp?codconductor="
				+ codconductor + "&idServicio=" + idServSel + "&idequipocel="
				+ idequipocel + "&idestServ=4";
		System.out.println(urlquery);

		String buffer = conexion.EnviarTrama(urlquery);
		try {
			System.out.println(buffer);
			if (buffer.compareTo("") != 0) {
				mPrefs.edit().putBoolean("cargarmenu", true).commit();
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");
				if (ArrayDatos.length > 0) {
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
				} else
					classmessage.Displayar("No se obtuvo respuesta del servidor");
			} else
				classmessage.Displayar("No se puede conectar con el servidor");
		} catch (Exception e) {
			System.out.println("Menu: Error ProcesarLecturaAnulado -> " + e.getMessage());
		}
		return respuesta;
	}

	/**
	 * Maps the pressed button to a target activity. The exit and refresh buttons act directly and
	 * start nothing.
	 */
	public void onClick(View v) {
		Class ourClass = null;
		try {
			switch (v.getId()) {
			case R.id.ibListServPend:
				ourClass = ListaServicios.class;
				break;
			case R.id.ibListServDisp:
				ourClass = ListaServDisp.class;
				break;
			case R.id.ibServTaller:
				ourClass = ManServTaller.class;
				break;
			case R.id.ibParaderos:
				ourClass = ListaParaderos.class;
				break;
			case R.id.ibMensaje:
				ourClass = ListaMensajesSMS.class;
				break;
			case R.id.ibManServicio:
				// Example: state 10 opens ManServicio, state 13 opens ConfServicio. State 0 leaves
				// ourClass null, so the press does nothing.
				switch (idEstServicio) {
				case 13: // en configuracion
					ourClass = ConfServicio.class;
					break;
				case 2:
				case 8:
				case 10:
				case 15:
					ourClass = ManServicio.class;
					break;
				}
				break;
			case R.id.ibEstUnidad:
				ourClass = AsigEstUnidad.class;
				break;
			case R.id.ibSalir:
				SalirAplicacion();
				break;
			case R.id.ibActDatos:
				mPrefs.edit().putBoolean("cargarmenu", true).commit();
				ActualizarDatos(true);
				break;
			case R.id.ibServicioHist:
				ourClass = ListServHist.class;
				break;
			}
		} catch (Exception e) {
		}
		if (ourClass != null) {
			Intent seleccion = new Intent(Menu.this, ourClass);
			// The extras are added whatever the target is. For example, ListaServicios also gets
			// modo "0" and idServicio while a service is in state 2, 8, 10 or 15.
			switch (idEstServicio) {
			case 2:
			case 8:
			case 10:
			case 15:
				seleccion.putExtra("modo", "0");
				seleccion.putExtra("idServicio", String.valueOf(idServicio));
				break;
			}
			startActivity(seleccion);
		}
	}

	/**
	 * Handles both buttons of the exit prompt. "Si" runs procesarSalida on a new thread because it
	 * does network I/O. The activity finishes and broadcasts ACTION_FINALIZAR on the UI thread
	 * only when the server accepts.
	 */
	DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				new Thread(new Runnable() {
					public void run() {
						if (procesarSalida()) {
							runOnUiThread(new Runnable() {
								public void run() {
									Intent cerrartodo = new Intent(ACTION_FINALIZAR);
									finish();
									sendBroadcast(cerrartodo);
								}
							});
						}
					}
				}).start();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Sends command 11 with the stored driver, vehicle and device ids. Only code 0 returns true.
	 * Code 1 shows field 1 as the server's message.
	 */
	boolean procesarSalida() { // notifica la salida al servidor
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));
		String urlquery = "javasis/EjecCommand.asp?comando=11"
				+ "&codconductor=" + codconductor + "&codvehiculo="
				+ codvehiculo + "&idequipocel=" + idequipocel;
		System.out.println(urlquery);

		String buffer = conexion.EnviarTrama(urlquery);
		try {
			System.out.println(buffer);
			if (buffer.compareTo("") != 0) {
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");
				if (ArrayDatos.length > 0) {
					switch (Integer.parseInt(ArrayDatos[0])) {
					case 0:
						respuesta = true;
						break;
					case 1:
						respuesta = false;
						classmessage.Displayar(ArrayDatos[1]);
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
			System.out.println("Menu: Error procesarSalida -> " + e.getMessage());
		}
		return respuesta;
	}

	/**
	 * Repaints the buttons from the fields cargardatos set. Posting to the UI thread is needed
	 * because the caller runs in doInBackground.
	 */
	private void ActEstBotones() { // actualiza el estado de los botones
		try {
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (esnegRechServ == 1) {
					}
					if (esIngServTaller == 0)
						butservtaller.setVisibility(View.GONE);
					else
						butservtaller.setVisibility(View.VISIBLE);
					if (esingresolotes == 0)
						butservlotes.setVisibility(View.GONE);
					else
						butservlotes.setVisibility(View.VISIBLE);
					// Example: numservpend 3 takes the default branch, showing the "n" icon with
					// the button enabled. 0 shows the locked icon and disables it.
					switch (numservpend) {
					case 0:
						butservpend.setImageResource(R.drawable.listservicioslock);
						butservpend.setEnabled(false);
						break;
					case 1:
						butservpend.setImageResource(R.drawable.listservicios1);
						butservpend.setEnabled(true);
						break;
					default:
						butservpend.setImageResource(R.drawable.listserviciosn);
						butservpend.setEnabled(true);
						break;
					}
					switch (numservlotes) {
					case 0:
						butservlotes.setImageResource(R.drawable.listservdisplock);
						butservlotes.setEnabled(false);
						break;
					case 1:
						butservlotes.setImageResource(R.drawable.listservdisp1);
						butservlotes.setEnabled(true);
						break;
					default:
						butservlotes.setImageResource(R.drawable.listservdispn);
						butservlotes.setEnabled(true);
						break;
					}
					// With an active service, the manage button is enabled and the unit-state,
					// stop and workshop buttons are locked. States 10 and 13 use the configuration
					// icon.
					if (idServicio > 0) {
						if (idEstServicio == 10 || idEstServicio == 13)
							butmanservicio.setImageResource(R.drawable.servicioconf);
						else
							butmanservicio.setImageResource(R.drawable.servicio);
						butmanservicio.setEnabled(true);
						butestunidad.setImageResource(R.drawable.disponiblelock);
						butestunidad.setEnabled(false);
						butselparadero.setImageResource(R.drawable.listparadlock);
						butselparadero.setEnabled(false);
						butservtaller.setImageResource(R.drawable.tallerlock);
						butservtaller.setEnabled(false);
					} else {
						butmanservicio.setImageResource(R.drawable.sinservicio);
						butmanservicio.setEnabled(false);
						butestunidad.setImageResource(R.drawable.disponible);
						butestunidad.setEnabled(true);
						butselparadero.setImageResource(R.drawable.listparaderos);
						butselparadero.setEnabled(true);
						butservtaller.setImageResource(R.drawable.taller);
						butservtaller.setEnabled(true);
					}
					// The "mensajenuevo" preference chooses the message icon. The SMS broadcast
					// sets the same icon directly.
					if (mPrefs.getBoolean("mensajenuevo", false))
						butmensaje.setImageResource(R.drawable.mennuevo);
					else
						butmensaje.setImageResource(R.drawable.mensajes);
				}
			});
		} catch (Exception e) {
			System.out.println("Menu: Error ActEstBotones -> " + e.getMessage());
		}
	}

	/**
	 * Shows the company name and the unit state stored in preferences. States without a case, such
	 * as 5, keep the orientation text set just before the switch.
	 */
	private void ActualizarEstUnidad() {
		try {
			this.runOnUiThread(new Runnable() {
				public void run() {
					String idvehiculo = mPrefs.getString("idvehiculo", "");
					int estunidad = mPrefs.getInt("estunidad", 4);
					// ArrayDatos is null until the first reply is split, and index 3 needs at
					// least four fields.
					if (ArrayDatos != null && ArrayDatos.length > 3)
						labelEmpresa.setText(ArrayDatos[3]);
					ImageButton iconestunidad = (ImageButton) findViewById(R.id.iconestunidad); // icono estado unidad
					TextView labestunidad = (TextView) findViewById(R.id.labestunidad);
					if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)
						labestunidad.setText("landscape");
					else if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
						labestunidad.setText("portrait");
					else
						System.out.println(getScreenOrientation());
					switch (estunidad) {
					case 1: // paradero
						iconestunidad.setImageResource(R.drawable.paradero);
						labestunidad.setText("En paradero - " + idvehiculo);
						break;
					case 2: // en servicio
						iconestunidad.setImageResource(R.drawable.enservicio);
						labestunidad.setText("En proceso - " + idvehiculo);
						break;
					case 3: // almuerzo
						iconestunidad.setImageResource(R.drawable.refiregrio);
						labestunidad.setText("Almuerzo - " + idvehiculo);
						break;
					case 4: // disponible
						iconestunidad.setImageResource(R.drawable.uniddispon);
						labestunidad.setText("Disponible - " + idvehiculo);
						break;
					case 6: // averia temporal
						iconestunidad.setImageResource(R.drawable.averia);
						labestunidad.setText("Averia temporal - " + idvehiculo);
						break;
					case 7: // indispuesto
						iconestunidad.setImageResource(R.drawable.indispuesto);
						labestunidad.setText("Indispuesto - " + idvehiculo);
						break;
					case 8: // servicios de calle
						iconestunidad.setImageResource(R.drawable.servcalle);
						labestunidad.setText("Servicio calle - " + idvehiculo);
						break;
					case 9: // Accidente
						iconestunidad.setImageResource(R.drawable.accidente);
						labestunidad.setText("Accidente - " + idvehiculo);
						break;
					case 10: // en trafico
						iconestunidad.setImageResource(R.drawable.trafico);
						labestunidad.setText("En trafico - " + idvehiculo);
						break;
					case 11: // grifo
						iconestunidad.setImageResource(R.drawable.grifo);
						labestunidad.setText("Grifo - " + idvehiculo);
						break;
					}
				}
			});
		} catch (Exception e) {
			System.out.println("Menu: Error ActEstUnidad -> " + e.getMessage());
		}
	}

	/**
	 * Shows the pending error once. The key is cleared before the dialog opens, so a repeated
	 * broadcast doesn't show it again.
	 */
	private void RevMensError() {
		String Error = mPrefs.getString("menserror", "");
		if (Error.compareTo("") != 0) {
			mPrefs.edit().putString("menserror", "").commit();
			AlertDialog.Builder butalert = new AlertDialog.Builder(this);
			butalert.setTitle("Informacion");
			butalert.setMessage(Error).setNeutralButton("Cerrar", null).show();
			butalert.create();
		}
	}

	/**
	 * Shows the stored start error in a non-cancelable dialog whose button ends the app. It does
	 * not clear "errorini", so pantallaErrorON is what blocks a second dialog.
	 */
	private void RevFinalizar() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				String ErrorIni = mPrefs.getString("errorini", "");
				if (!pantallaErrorON) {
					if (ErrorIni.compareTo("") != 0) {
						pantallaErrorON = true;
						System.out.println(ErrorIni);
						AlertDialog.Builder butalert = new AlertDialog.Builder(
								Menu.this);
						butalert.setTitle("Informacion").setCancelable(false);
						butalert.setMessage(ErrorIni).setNeutralButton(
								"Cerrar", dialogClickFinAplicacion).show();
						butalert.create();
					}
				}
			}
		});
	}

	/**
	 * The four actions are checked separately. ACTION_ACTDATOS reloads only if cargarmenu is
	 * already true, because ActualizarDatos goes through onResume.
	 */
	private BroadcastReceiver mensajeriaMenu = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_FIN_ERROR))
				RevFinalizar();
			if (intent.getAction().equals(ACTION_MSGERROR))
				RevMensError();
			if (intent.getAction().equals(ACTION_MENSAJE_SMS)) 
				butmensaje.setImageResource(R.drawable.mennuevo);
			if (intent.getAction().equals(ACTION_ACTDATOS)) 
				ActualizarDatos(false);
		}
	};

	/**
	 * The constructor runs on the creating thread and reuses a dialog that is already showing.
	 * doInBackground's order matters: the load must finish first, because the UI updates,
	 * ProcesarEstados and RevFinalizar all read what it stored.
	 */
	private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {

		private ClaseCargarDatos() {
			try {
				if ((pd == null) || !pd.isShowing()) {
					pd = new ProgressDialog(Menu.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
			} catch (Exception e) {
				System.out.println("Menu: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}

		protected String doInBackground(String... params) {
			cargardatos();
			ActualizarEstUnidad();
			ActEstBotones();
			if ((pd != null) && pd.isShowing())
				pd.dismiss();
			ProcesarEstados();
			RevFinalizar();
			return null;
		}
	}
	
	/**
	 * Only the neutral "Cerrar" button acts. It broadcasts ACTION_FINALIZAR and then finishes this
	 * screen.
	 */
	DialogInterface.OnClickListener dialogClickFinAplicacion = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				break;

			case DialogInterface.BUTTON_NEUTRAL:
				pantallaErrorON = false;
				Intent cerrartodo = new Intent(ACTION_FINALIZAR);
				sendBroadcast(cerrartodo);
				finish();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Back moves the task behind other apps instead of finishing, so the menu and its receiver
	 * stay alive.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Re-enters onResume, so a reload happens only when cargarmenu is true. The refresh button and
	 * the annulment path set it before calling this.
	 */
	protected void ActualizarDatos(boolean _esMenuOn) { // recarga los datos del menu
		onResume();
	}

	/**
	 * Exit is refused while a service id above 0 is stored. Otherwise both confirm buttons use
	 * dialogClickYes.
	 */
	protected void SalirAplicacion() {
		long idservicio = mPrefs.getLong("idservicio", 0);
		if (idservicio > 0) {
			AlertDialog.Builder butalert = new AlertDialog.Builder(this);
			butalert.setMessage(
					"Tiene un servicio en proceso. Finalice el servicio")
					.setNeutralButton("Cerrar", null).show();
			butalert.create();
		} else
			new AlertDialog.Builder(this).setMessage("En realidad desea salir?")
					.setPositiveButton("Si", dialogClickYes)
					.setNegativeButton("No", dialogClickYes).show();
	}

	/**
	 * Runs the annulment report off the UI thread. On success it clears the stored service, sets
	 * estserv 14 and resets the GPS service to blank and unit state to 4. The UI-thread refresh
	 * then reloads, because ProcesarLecturaAnulado set cargarmenu true.
	 */
	private class ClaseProcAnulado extends
			AsyncTask<String, Integer, String> { // proceso cuando un servicio
													// es anulado

		private ClaseProcAnulado() {
			try {
				if ((pd == null) || !pd.isShowing()) {
					pd = new ProgressDialog(Menu.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
			} catch (Exception e) {
				System.out.println("Menu: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}

		protected String doInBackground(String... params) {
			boolean Efectuado = ProcesarLecturaAnulado();
			if ((pd != null) && pd.isShowing())
				pd.dismiss();
			if (Efectuado) {
				mPrefs.edit().putInt("estserv", 14).commit();
				mPrefs.edit().putLong("idservicio", 0).commit();
				mPrefs.edit().putString("datosserv", null).commit();
				ServPosicionGPS.setidServicio("", "");
				ServPosicionGPS.setidEstUnidad("4");
				runOnUiThread(new Runnable() {
					public void run() {
						ActualizarDatos(true);
					}
				});
			}
			return null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onCreate and dismisses any open progress dialog
		// before the activity goes away.
		unregisterReceiver(mensajeriaMenu);
		if ((pd != null) && pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}
}
