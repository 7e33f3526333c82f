/*
 * Shows one multi-destination service and lets the driver move it through its states. The
 * launching intent supplies a mode and a service id. onResume starts ClaseCargarDatos whenever the
 * "cargarservicio" preference is true; that task fetches the service and its destination list on a
 * background thread, then LlenarLista fills the views and cargarestbotones enables the buttons
 * that fit the stored "estserv" state. A state button only stores an order code; the dialog
 * listener then runs ClaseProcServicio, which reports the change to the server and redraws the
 * buttons. The tasks share the raw reply in buffer, the parsed arrays, the preferences and a
 * single progress dialog held in pd.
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

public class ManServMUS extends Activity {
	
	/**
	 * Name of the private preferences file opened in onCreate; the load flag, the service state
	 * and the values handed to the data-entry screens are all stored there.
	 */
	public final String TAG = "MyPreferences";
	
	private SharedPreferences mPrefs;
	private boolean inicializado = false;
	/**
	 * Holds the parsed service reply. Its length of 24 is passed to splitString as the field
	 * count, and LlenarLista treats a null slot 0 as "nothing loaded yet". Indices read: 0 code,
	 * 1-2 date and time, 3 client, 12 observation, 14-15 credit totals, 16 toll, 17-18 wait, 19
	 * voucher, 20 destination count, 21-22 display flags, 23 service state.
	 */
	private String[] ArrayDatoServ = new String[24];
	/**
	 * Reply of RegServicioMSM split into two fields: index 0 is the status code and index 1 is the
	 * message.
	 */
	private String[] ArrayDatosProc;
	/**
	 * One row per stop, rebuilt from listadestinos on each fill (rows split on backslash, columns
	 * on pipe). Row 0 is the origin. Columns read are 0 point id, 1 user, 2 address, 4 exit-state
	 * label, 7 toll and 10 wait minutes. It stays null until a non-empty list has been drawn.
	 */
	private String[][] ArrayDestinos = null;
	/**
	 * Raw destination reply written on the loading thread and parsed later on the UI thread; an
	 * empty string means no stop rows are drawn.
	 */
	private String listadestinos = "";

	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	/**
	 * Order code chosen in EjecutarOrden and read by dialogClickYes when the user confirms. It is
	 * a single field, so the most recent EjecutarOrden call decides what a later "Si" runs.
	 */
	private int estadoejecutar = 0;
	
	private String idServicio = "";
	/**
	 * Service state taken from field 23 of the reply, and updated after a successful
	 * ClaseProcServicio. The row buttons check it: only 2 opens the exit-state list, and 10 blocks
	 * the toll and wait edits.
	 */
	private int idEstServicio = 0;
	/**
	 * Destination count parsed from field 20 of the service reply.
	 */
	private int numMultDest = 0;
    private boolean esingMult = false;
    /**
     * Voucher number copied from field 19. Finalizing checks it when the voucher is mandatory, and
     * it is handed to RegistrarDatos through the "numvale" preference.
     */
    private String NumVale = "";
	
	//Indicador si se mostrara el texto observacion en la pantalla
	private int chkMostObservData = 0;
	
	//Indicara si el ingreso del numero de vale sera obligatorio
	private int ckhOblgNumVale = 0;
	
	//Indicar si se debe mostrar ingreso de datos de documento de pago
	// 3 ambos,
	// 2 solo NumVale,
	// 1 solo DocumPago,
	// 0 ninguno
	private int idMostDocumPagoData = 2;
	/**
	 * Launch mode: "0" is the editable service; any other value is treated as a finished, saved
	 * service. It selects the request URLs, whether flags 21/22 are read, and whether toll and
	 * wait buttons get listeners.
	 */
	private String modo = "0";
	
	/**
	 * Last raw server reply, shared across threads. It is written by ProcesarServicio and
	 * SolicitarDatosServ in background work, and ClaseCargarDatos.onPostExecute fills the screen
	 * only when it is non-empty.
	 */
	String buffer = "";
	
	/**
	 * The one progress dialog reference shared by all tasks; each task dismisses whatever dialog
	 * pd points to when it finishes.
	 */
	private ProgressDialog pd = null;
	
	// create the TextViews
	private TextView textCodSep;
	private TextView textFechHora;
	private TextView textCliente;
	private TextView textObservacion;
	private TextView textTotCont;
	private TextView textTotCred;
	private TextView textSubTotCred;
	private TextView textPeaje;
	private TextView textTEsp;
	private TextView textoEspera;
	private Button buttonNumVale;
	private TextView textTipDocum;
	private TextView textNumSerie;
	private Button buttonNumDocum;
	
	private TextView labelManServicio;
	
	//crear los botones
	private ImageButton butunidpunto;
	private ImageButton butenproceso;
	private ImageButton butfinalizar;
	private ImageButton butretroceder;
	private ImageButton butubicgpsmovil;
	private ImageButton butactualizdar;
	private ImageButton butservanulado;
	private ImageButton butrechservicio;
	private ImageButton butrefservicio;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get your saved preferences
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
        // Forces a load: the onResume that follows onCreate sees the flag and starts
        // ClaseCargarDatos.
        mPrefs.edit().putBoolean("cargarservicio", true).commit();
        
        setContentView(R.layout.manservmus);

        Bundle bundle = getIntent().getExtras();
        // Both extras are expected. modo drives the editable or finished layout, and idServicio is
        // the id sent by the load requests.
        modo = bundle.getString("modo");
        idServicio = bundle.getString("idServicio");
        
        System.out.println("Datos por valor:" + modo + " " + idServicio);

        // Binds the views and listeners before onResume can start the load; LlenarLista and
        // cargarestbotones rely on these references.
        inicializar();
    }
    
 
    /**
     * Reports state idEstServ for the service to RegServicioMSM and returns true only when the
     * reply status is 0. It makes a network call, so callers run it inside doInBackground. An
     * empty reply, a status of 1 or 2, or any other status leads to a message through
     * classmessage. A non-numeric status throws, which is only logged, and the method returns
     * false.
     */
    protected boolean ProcesarServicio(int idEstServ) {
    	Comunicacion conexion = new Comunicacion(this);
    	boolean respuesta = false;
    	String urlquery;
    	String codconductor = mPrefs.getString("idconductor", "");
    	String codvehiculo = mPrefs.getString("idvehiculo", "");
    	String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));
    	// The service id comes from the long preference "idservicio" (default 0), not from the
    	// idServicio extra used for loading.
    	String idServSel = String.valueOf(mPrefs.getLong("idservicio", 0));
    	urlquery = "javasis/RegServicioMSM.asp?codconductor=" + codconductor + 
				   "&codvehiculo=" + codvehiculo + 
				   "&idServicio=" + idServSel + 
				   "&idequipocel=" + idequipocel + 
				   "&idestServ=" + idEstServ;
    	
    	System.out.println(urlquery);
    	
    	// The reply text also replaces the shared buffer; an empty string is handled below as a
    	// failed connection.
    	buffer = conexion.EnviarTrama(urlquery);

		try {
			System.out.println(buffer);
			if (buffer.compareTo("") != 0) {
				ArrayDatosProc = functions.splitString(buffer, 2, "|");
	
				if (ArrayDatosProc.length > 0) {
					
					// Example: "0|..." returns true; "2|texto" shows "texto" and returns false;
					// "7|x" shows the generic write error and also returns false.
					switch (Integer.parseInt(ArrayDatosProc[0])) {
					case 0 : //Caso todo en orden
						{
							respuesta = true;
							break;
						}
					case 1 : //Caso error con mensaje
					case 2 : //Caso de mensaje
						{
							respuesta = false;
							classmessage.Displayar(ArrayDatosProc[1]);
							break;
						}
					default : 
						{
							classmessage.Displayar("No se puede escribir en la base de datos");
						}
					}
				} else {
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			} else {
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		} catch (Exception e) {
			System.out.println("ManServicio: Error ProcesarServicio -> " + e.getMessage());
		}
		
		return(respuesta);
	}
    
    /**
     * Records the order in estadoejecutar and asks for confirmation. The work itself runs only
     * when dialogClickYes gets the positive button. An order code with no case here is stored but
     * shows no dialog.
     */
    protected void EjecutarOrden(int estado) {

    	estadoejecutar = estado;
    	String cadnotificacion = "";
    	AlertDialog.Builder butalert = new AlertDialog.Builder(ManServMUS.this);
    	switch (estado) {
    	case 2 : { //Iniciar el servicio
    				butalert.setMessage("Desea poner en proceso el servicio?").setPositiveButton("Si", dialogClickYes)
					.setNegativeButton("No", dialogClickYes).show();
    				break;
    			}
    	case 3 : { //Finalizar el servicio
    				boolean esFinalizar = false;
    				// Validation for finalizing. When payment-document data is enabled and the
    				// cash total is above 0, a document number is required; otherwise a missing
    				// voucher blocks finalizing only when ckhOblgNumVale is 1. Example:
    				// idMostDocumPagoData 2, total "0.00", flag 1, voucher "" → the voucher
    				// message and no confirmation.
    				if (idMostDocumPagoData > 0) {
    					if (Double.parseDouble(textTotCont.getText().toString())>0) {
    						if (buttonNumDocum.getText().toString().compareTo("")==0){
    							butalert.setMessage("Debe ingresar el documento de pago!").setNegativeButton("Cerrar", null).show();
    						} else {
    							esFinalizar = true;
    						}
    					} else {
    						if ((ckhOblgNumVale == 1) && (NumVale.compareTo("")==0)){
    							butalert.setMessage("Debe ingresar el número de vale!").setNegativeButton("Cerrar", null).show();
	    					} else {
	    						esFinalizar = true;
	    					}
    					}
    				} else {
    					if ((ckhOblgNumVale == 1) && (NumVale.compareTo("")==0)){
							butalert.setMessage("Debe ingresar el número de vale!").setNegativeButton("Cerrar", null).show();
    					} else {
    						esFinalizar = true;
    					}
    				}
 
    				// If a check failed, only the informational "Cerrar" dialog was shown, so no
    				// order can be confirmed even though estadoejecutar was already set.
    				if (esFinalizar) {
		    			cadnotificacion = "Desea finalizar el servicio?";
			    		butalert.setMessage(cadnotificacion).setPositiveButton("Si", dialogClickYes)
			    			.setNegativeButton("No", dialogClickYes).show();
    				}
		            break;		    			
    			}
    	case 4 : { //Reportar el servicio como negativo
	    			butalert.setMessage("Desea reportar el servicio como negativo?").setPositiveButton("Si", dialogClickYes)
			    			.setNegativeButton("No", dialogClickYes).show();
	    			break;
    			}
    	case 9 : { //Rechazar el servicio
    				butalert.setMessage("En realida desea rechazar el servicio?").setPositiveButton("Si", dialogClickYes)
			    			.setNegativeButton("No", dialogClickYes).show();
    				break;
    			}
    	case 15 : { //Reportar Unidad en el punto
    				butalert.setMessage("Desea reportar unidad en el punto?").setPositiveButton("Si", dialogClickYes)
			    			.setNegativeButton("No", dialogClickYes).show();
	    			break;
    			}
    	case 25 : { //Culminar el servicio
    				butalert.setMessage("Desea culminar el servicio?").setPositiveButton("Si", dialogClickYes)
			    			.setNegativeButton("No", dialogClickYes).show();
		    		break;
    			}
    	}

		
	}
    
    
	// obtner el evento del click de los DialogClick
	DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
		// One listener serves both buttons. which tells them apart, and estadoejecutar is read at
		// click time, not when the dialog was built.
		public void onClick(DialogInterface dialog, int which) {
		    switch (which){
		    case DialogInterface.BUTTON_POSITIVE: //boton Si presionado
		    	//Iniciar hilo que permite procesar el servicio sobre el estado "estadoejecutar"
		    	ClaseProcServicio HiloProcServicio = new ClaseProcServicio(estadoejecutar);
		    	HiloProcServicio.execute();
		        break;
		    case DialogInterface.BUTTON_NEGATIVE: //boton No presionado
		        break;
		    }
		   
		}
	};
	
	/**
	 * Routes the toolbar, voucher and document buttons by view id. A registered button whose id
	 * has no case here does nothing.
	 */
	private final View.OnClickListener mClicked = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.butretroceder:
                    finish();
                    break;
                case R.id.butactualizdat:
                	// Setting the flag before calling onResume makes it start ClaseCargarDatos
                	// again, which refetches and redraws everything.
                	mPrefs.edit().putBoolean("cargarservicio", true).commit();
                	onResume();
                     break;
                case R.id.buttonNumVale:
	               	// esingMult is cleared before each voucher or document entry.
	               	esingMult = false;
	                SelRegDatos(99, 0); //Ingresar Numero de vale
	                break;
                case R.id.buttonNumDocum:
                	esingMult = false;
                	SelRegDatos(13, 0); //Ingresar Numero de documento
                	break;
                case R.id.butunidpunt: 
                	EjecutarOrden(15); //Reportar unidad en el punto
                    break;
                case R.id.butenproceso: 
                	EjecutarOrden(2); //Iniciar el servicio
                    break;
                case R.id.butfinalizar: 
    				EjecutarOrden(3); //Finalizar el servicio
                    break;
                case R.id.butservanulad: 
        			EjecutarOrden(4); //Reportar el servicio como negativo
                    break;
                case R.id.butrechserv: 
        			EjecutarOrden(9); //Rechazar el servicio
                    break;
            }
        }
    };

	//Codigo para los Botones EstSalidaUsr
	private View.OnClickListener mClickedButEstSal = new View.OnClickListener() {
        public void onClick(View v) {
        	// Row buttons carry 5000 plus their row index (set in LlenarLista). Example: id 5002 →
        	// row 2, shown as "Destino 2".
        	int seleccion = v.getId() - 5000;
        	//Realizar acciones con el boton seleccionado
           	if (idEstServicio == 2) {
            	ClaseCargarLisEstSalUsu cargarListaEst = new ClaseCargarLisEstSalUsu(seleccion);
            	cargarListaEst.execute();
           	} else if (idEstServicio != 10) { //Estado de servicio, si no esta en proc manda mensaje
       			new AlertDialog.Builder(ManServMUS.this).
    			setMessage("Debe registrar en proceso el servicio!")
    			.setNegativeButton("Cerrar", null)
    			.show();
       		}
        }
    };
	
	//Codigo para los Botones Peaje
	private View.OnClickListener mClickedButPeaje = new View.OnClickListener() {
        public void onClick(View v) {
        	// Toll buttons carry 6000 plus the row index, so 6003 → row 3. The tap is ignored when
        	// the state is 10.
        	int seleccion = v.getId() - 6000;
        	//Realizar accion con el boton Seleccionado
           	if (idEstServicio != 10) { //Estado de servicio, si esta efectuado no procede
           		SelRegDatos(3, seleccion);
           	}
        }
    };
    
	//Codigo para los Botones TEspera
	private View.OnClickListener mClickedButTEspera = new View.OnClickListener() {
        public void onClick(View v) {
        	// Wait buttons carry 7000 plus the row index. The three offsets keep the kinds apart
        	// while there are fewer than 1000 rows.
        	int seleccion = v.getId() - 7000;
        	if (idEstServicio != 10) { //Estado de servicio, si esta efectuado no procede
        		SelRegDatos(6, seleccion); //Registrar tiempo de Espera
        	}
        }
    };
    
	/**
	 * Stores colSelec as "colselecmultdest" for the next screen, then opens it. Code 13 opens the
	 * payment-document screen with the current document texts. Code 99 opens the voucher entry and
	 * first seeds "numvale". Any other code needs a valid ArrayDestinos row index and stores that
	 * row's point id.
	 */
	private void SelRegDatos(int colSelec, int seleccion) {
    	
    	mPrefs.edit().putInt("colselecmultdest", colSelec).commit();
    	
    	switch (colSelec) {
	    	case 13: {
	    			//Documento de Pago
	    			startActivity(new Intent(ManServMUS.this, RegistrarDocumPago.class)
		    				.putExtra("tipdocum", textTipDocum.getText().toString())
		    				.putExtra("numserie", textNumSerie.getText().toString())
		    				.putExtra("numdocum", buttonNumDocum.getText().toString()));
	    			break;
	    		}
	    	case 99: { //Ingresar Numero de vale
	    			//Prepara Preferencia
	    			mPrefs.edit().putString("textoselmuldest", "").commit();
	    			mPrefs.edit().putString("numvale", NumVale).commit();
	    		    startActivity(new Intent(ManServMUS.this, RegistrarDatos.class).putExtra("tipModifServ", "3")); //Ingresar numero de vale	    		    
	    			break;
	    		}
	    	default: {
    			//Prepara Preferencia
    			mPrefs.edit().putString("textoselmuldest", "").commit();
    			// parseLong of column 0 requires ArrayDestinos to be loaded and seleccion to be in
    			// range; row buttons exist only after a non-empty list has been drawn.
    			mPrefs.edit().putLong("idPuntDestMultDest", Long.parseLong(ArrayDestinos[seleccion][0])).commit();
    			
	    		//Ir a Registrar datos de Multipunto
	    		switch (colSelec){
	    			// Code 5 stores the preferences but starts no screen.
	    			case 5: {//Direccion
	    					break;
	    				}
	    			case 6:	{//Tiempo de Espera
	    				startActivity(new Intent(ManServMUS.this, RegistrarDatos.class).putExtra("tipModifServ", "3"));
	    				break;
	    			}	    				
	    			default: {//Peaje y demas datos del destino
	    					startActivity(new Intent(ManServMUS.this, RegistrarDatos.class).putExtra("tipModifServ", "3"));
	    					break;
	    				}
	    		}
	    		
	    		break;
	    	} //Fin de default (Manejo de Multipunto)
    	} //Fin de Switch 	
	}
    
    /**
     * Runs on the UI thread after a load. Slot 0 being null means no reply was parsed, and then
     * nothing changes. Otherwise it fills the summary, rebuilds one inflated row per stop, and
     * picks the payment layouts.
     */
    public void LlenarLista() {
    	if (ArrayDatoServ[0] != null) {
	    	textCodSep.setText(ArrayDatoServ[0]);
	        textFechHora.setText(ArrayDatoServ[1] + " " + ArrayDatoServ[2]);
	        textCliente.setText(ArrayDatoServ[3]);
	        textObservacion.setText(ArrayDatoServ[12]);
	        // The cash total is set to "0.00" here. Through parseDouble this makes case 1 below
	        // show the voucher layout, and makes finalizing take the voucher branch.
	        textTotCont.setText("0.00");
	        textTotCred.setText(ArrayDatoServ[14]);
	        try {
	        	// A non-numeric credit total is swallowed and leaves the default text color; a
	        	// value above 0 turns the text cyan.
	        	if (Double.parseDouble(ArrayDatoServ[14])>0){
	        		textTotCred.setTextColor(Color.CYAN);
	        	}
	        } catch (Exception e){}
	        
	        textSubTotCred.setText(ArrayDatoServ[15]);
	        textPeaje.setText(ArrayDatoServ[16]);
	    	textTEsp.setText(ArrayDatoServ[17] + " min.");
	    	textoEspera.setText(ArrayDatoServ[18]);
	    	buttonNumVale.setText(ArrayDatoServ[19]);
	    	NumVale = ArrayDatoServ[19];
	    	
	    	//Arreglar En caso de modo finalizado no mostrar los datos asociados
	    	
	    	if (modo.compareTo("0") == 0) {
	    		chkMostObservData = Integer.parseInt(ArrayDatoServ[21]);
	    		ckhOblgNumVale = Integer.parseInt(ArrayDatoServ[22]);
	    		
	    		if (chkMostObservData == 0)
	    			textObservacion.setVisibility(View.GONE);
	    	}
	
	    	//Llenar Multipunto		
	     	//Liberar espacio ocupado por la lista de MultiPunto
	    	LinearLayout layoutDestinos = (LinearLayout)findViewById(R.id.layoutListMUS);
	    	
	    	// Clearing first keeps a refresh from duplicating rows.
	    	layoutDestinos.removeAllViews();
	    	if (listadestinos.compareTo("")!=0) {
	    		ArrayDestinos = functions.dblSplitString(listadestinos, "\\", "|");
	    		// Procesar los datos de la lista contenedora de la consulta de destinos
	    		for (int t = 0; t < ArrayDestinos.length; ++t) {	    			
	    			ViewGroup newView = (ViewGroup)LayoutInflater.from(ManServMUS.this).inflate(R.layout.basepuntdestmus, layoutDestinos, false);
	    			
	                TextView LabelDestino = (TextView)newView.findViewById(R.id.labelDestino);
	                TextView LabelUsuario = (TextView)newView.findViewById(R.id.labelUsuario);
	                LabelUsuario.setTextColor(Color.CYAN);
	                TextView LabelDireccion = (TextView)newView.findViewById(R.id.labelDireccion);
	                TextView LabelPeaje = (TextView)newView.findViewById(R.id.labelPeaje);
	                TextView LabelTEspera = (TextView)newView.findViewById(R.id.labelTEspera);
	                
	                Button buttEstSalUsu = (Button)newView.findViewById(R.id.buttEstSalUsu);
	                Button buttPeaje = (Button)newView.findViewById(R.id.buttPeaje);
	                Button buttTEspera = (Button)newView.findViewById(R.id.buttTEspera);
	                
	                // Row 0 is labelled "Origen"; row t after it is labelled "Destino t".
	                if (t==0) {
	                	LabelDestino.setText("Origen");
	                }else {
	                	LabelDestino.setText("Destino " + t);
	                }

	                // An empty user column hides the user label for that row.
	                if (ArrayDestinos[t][1].compareTo("") != 0) {
	                	LabelUsuario.setText(ArrayDestinos[t][1]);
	                } else {
	                	LabelUsuario.setVisibility(View.GONE);
	                }
	                
	                LabelDireccion.setText(ArrayDestinos[t][2]);
	                buttEstSalUsu.setText(ArrayDestinos[t][4]);
	                
	                //Asignar Evento click del boton Estado de Salida de Usuario
	                buttEstSalUsu.setId(t + 5000);
	                buttEstSalUsu.setOnClickListener(mClickedButEstSal);
	                
	                // The origin row hides the toll and wait section, and its toll and wait
	                // buttons get no ids or listeners.
	                if (t==0) {
	                	LinearLayout layoutCredAdicional = (LinearLayout)newView.findViewById(R.id.layoutCredAdicional);
	                	layoutCredAdicional.setVisibility(View.GONE);
	                } else {
	                
		                LabelPeaje.setText(ArrayDestinos[t][7]);
		                buttPeaje.setId(t + 6000);
		                LabelTEspera.setText(ArrayDestinos[t][10] + " min");
		                buttTEspera.setId(t + 7000);
		                
		                //Asignar evento click de los botones de Peaje y Tiempo de espera si el servicio no esta en modo finalizado
		                if (modo.compareTo("0") == 0) {
				            buttPeaje.setOnClickListener(mClickedButPeaje);
				            buttTEspera.setOnClickListener(mClickedButTEspera);
		                }
	                }
	                                
		                                
		            layoutDestinos.addView(newView);
		            
	    		} //final de procesar los datos de la lista contenedora
	    	} //final de cumplir condicion (Lista)
	    	
	        //Colocar DocumentoPago y/o ComVale
	        LinearLayout layoutDocumPago = (LinearLayout)findViewById(R.id.layoutDocPago);
	        LinearLayout layoutNumVale = (LinearLayout)findViewById(R.id.layoutNumVale);
	    	//Consultar si debe mostrarse layoutDocumPago
	    	//idMostDocumPagoData
	    	// 3 ambos,
	    	// 2 solo NumVale,
	    	// 1 solo DocumPago,
	    	// 0 ninguno
	    	//Funcionamiento en MultiDestinos, Se cuenta con el total contado, 
	    	//con esto se puede determinar si se requiere documento de pago

	    	switch (idMostDocumPagoData) {
	    		case 0: {
	    				layoutDocumPago.setVisibility(View.GONE);
	    				layoutNumVale.setVisibility(View.GONE);
	    				break;
	    			}
	    		// Case 1 shows the document layout only when the cash total is above 0; otherwise
	    		// it shows the voucher layout.
	    		case 1: {
	    					//Verificar contado > 0
	    					if (Double.parseDouble(textTotCont.getText().toString()) > 0) {
		    					layoutDocumPago.setVisibility(View.VISIBLE);
	    						layoutNumVale.setVisibility(View.GONE);
	    					} else {
		    					layoutDocumPago.setVisibility(View.GONE);
		    					layoutNumVale.setVisibility(View.VISIBLE);
	    					}
	    					break;
	    				}
	    		case 2: {
		    				layoutDocumPago.setVisibility(View.GONE);
    						layoutNumVale.setVisibility(View.VISIBLE);
    						break;
	    		}
	    		case 3: {
		    				layoutDocumPago.setVisibility(View.VISIBLE);
    						layoutNumVale.setVisibility(View.VISIBLE);
    						break;
		    			}
	    	} //Final de Switch
	    	
    	} //final si existe server responde
    }
    
    /**
     * Looks up every view used elsewhere and attaches mClicked to each toolbar button and to the
     * voucher and document buttons. It has to run after setContentView, because the lookups search
     * that layout.
     */
    protected void inicializar() {

    	//obtener la identificacion de los objetos textos TextVIew
        textCodSep = (TextView)findViewById(R.id.textidServ);
        textFechHora = (TextView)findViewById(R.id.textFechHora); 
        textCliente = (TextView)findViewById(R.id.textCliente);
        textObservacion = (TextView)findViewById(R.id.textObservServ);
        textTotCont = (TextView)findViewById(R.id.textTotContado);
        textTotCred = (TextView)findViewById(R.id.textTotCredito);
        textSubTotCred = (TextView)findViewById(R.id.textSubTotCred);
        textPeaje = (TextView)findViewById(R.id.textPeaje);
        textTEsp = (TextView)findViewById(R.id.textTEsp);
        textoEspera = (TextView)findViewById(R.id.textEspera);
        buttonNumVale = (Button)findViewById(R.id.buttonNumVale);

        //Cargar datos de Documento y numero de serie para evitar
        //error cuando sea entrado en modo finalizado
        textTipDocum = (TextView)findViewById(R.id.idTipDocum);
        textNumSerie = (TextView)findViewById(R.id.idTextSerie);
        
        buttonNumDocum = (Button)findViewById(R.id.buttonNumDocum);
        
        //asociar los objetos de los botones tipo ImageButton      
        butunidpunto = (ImageButton)findViewById(R.id.butunidpunt);
        butenproceso = (ImageButton)findViewById(R.id.butenproceso);
        butfinalizar = (ImageButton)findViewById(R.id.butfinalizar);
        butretroceder = (ImageButton)findViewById(R.id.butretroceder);
        butubicgpsmovil = (ImageButton)findViewById(R.id.butgpsserv);
        butactualizdar = (ImageButton)findViewById(R.id.butactualizdat);
        butservanulado = (ImageButton)findViewById(R.id.butservanulad);
        butrechservicio = (ImageButton)findViewById(R.id.butrechserv);
        butrefservicio = (ImageButton)findViewById(R.id.butreferserv);
        
        //objetos label para la etiqueta de el menu de servicio etc...
        labelManServicio = (TextView)findViewById(R.id.labelManServicio);

        butunidpunto.setOnClickListener(mClicked);
        butenproceso.setOnClickListener(mClicked);
        butfinalizar.setOnClickListener(mClicked);
        butretroceder.setOnClickListener(mClicked);
        butubicgpsmovil.setOnClickListener(mClicked);
        butservanulado.setOnClickListener(mClicked);
        butrechservicio.setOnClickListener(mClicked);
        butrefservicio.setOnClickListener(mClicked);
        butactualizdar.setOnClickListener(mClicked);
        buttonNumVale.setOnClickListener(mClicked);
        buttonNumDocum.setOnClickListener(mClicked);        
    }
    
    //deshabilitar los botones de endproceso etc... parpadear etc...
    private void cargarestbotones() {

        // State written by SolicitarDatosServ in editable mode and by ClaseProcServicio. 8 enables
        // unit-at-point, cancel, reject and reference; 15 enables in-process and cancel; 2 enables
        // only finalize; 10 locks everything and blinks the title. Other values, such as 4, 9 or
        // 25, leave the buttons as they were.
        int estserv = mPrefs.getInt("estserv", 0);
        
        if (modo.compareTo("0")==0) {
	        switch (estserv){
	        case 2 : {labelManServicio.setText("Servicio en proceso");        
	        		butunidpunto.setImageResource(R.drawable.butserlocked);
	        		butunidpunto.setEnabled(false);
	        		butenproceso.setImageResource(R.drawable.butserlocked);
	        		butenproceso.setEnabled(false);
	        		butfinalizar.setImageResource(R.drawable.butfinservicio);
	        		butfinalizar.setEnabled(true);
	        		butservanulado.setEnabled(false);
	        		butrechservicio.setEnabled(false);
	        		butrefservicio.setEnabled(false);
	        		break;
	        		}
	        case 8 : {labelManServicio.setText("Servicio Aceptado");
	        		butunidpunto.setImageResource(R.drawable.butunidpunto);
	        		butunidpunto.setEnabled(true);
	        		butenproceso.setImageResource(R.drawable.butserlocked);
	        		butenproceso.setEnabled(false);
	        		butfinalizar.setImageResource(R.drawable.butserlocked);
	        		butfinalizar.setEnabled(false);
	        		butservanulado.setEnabled(true);
	        		butrechservicio.setEnabled(true);
	        		butrefservicio.setEnabled(true);
	        		break;
	        		}    
	        // Each time state 10 is drawn, a new TextoParpadeante starts its own blink loop on the
	        // label.
	        case 10 : {labelManServicio.setText("**Espera de confirmación**");
	        		//hacer el parpadeo de LABELmanservicio 
	                new TextoParpadeante(getBaseContext(), labelManServicio);
					
	        		butunidpunto.setImageResource(R.drawable.butserlocked);
	        		butunidpunto.setEnabled(false);
	        		butenproceso.setImageResource(R.drawable.butserlocked);
	        		butenproceso.setEnabled(false);
	        		butfinalizar.setImageResource(R.drawable.butserlocked);
	        		butfinalizar.setEnabled(false);
	        		butservanulado.setEnabled(false);
	        		butrechservicio.setEnabled(false);
	        		butrefservicio.setEnabled(false);
	        		buttonNumVale.setClickable(false);
	        		buttonNumDocum.setClickable(false);
	        		break;
	        		}
	        case 15 : {labelManServicio.setText("Unidad en el punto");
	       	 		butunidpunto.setImageResource(R.drawable.butserlocked);
	       	 		butunidpunto.setEnabled(false);
	       	 		butenproceso.setImageResource(R.drawable.butserproces);
	       	 		butenproceso.setEnabled(true);
	       	 		butfinalizar.setImageResource(R.drawable.butserlocked);
	       	 		butfinalizar.setEnabled(false);
	       	 		butservanulado.setEnabled(true);
	       	 		butrechservicio.setEnabled(false);
	       	 		butrefservicio.setEnabled(false);
	       	 		break;
	       		   }
	        } //final de switch de estserv
        } else { //si el modo=1 o finalizado guardado
        	// Finished mode hides the whole state bar and makes the voucher and document buttons
        	// unclickable.
        	labelManServicio.setText("Servicio finalizado guardado");
	        LinearLayout layoutListEstados = (LinearLayout)findViewById(R.id.layoutListEstados);
	        layoutListEstados.setVisibility(View.GONE);
        	buttonNumVale.setClickable(false);
        	buttonNumDocum.setClickable(false);
	     }
    }
    
    	@Override
		protected void onResume() {
			super.onResume();
			// The flag is cleared after a successful load, so returning from a sub-screen reloads
			// only if something has set it again.
			boolean cargarservicio = mPrefs.getBoolean("cargarservicio", true);
	        if (cargarservicio) {
	        	ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
	        	HiloCargarDatos.execute();
	        }
		}
        
        /**
         * Runs on the background thread of ClaseCargarDatos. It requests the 24 service fields,
         * stores the state, fetches the destination list, then clears the load flag. An empty
         * reply, any exception (a non-numeric field or too few fields) and states 4 and 13 close
         * the activity. An empty id skips the request, and buffer keeps its previous value.
         */
        private void SolicitarDatosServ(String idServReq) {

    		Comunicacion conexion = new Comunicacion(this);
        	String urlquery;
        	String codconductor = mPrefs.getString("idconductor", "");
    		String codvehiculo = mPrefs.getString("idvehiculo", "");
        	
        	if (idServReq.compareTo("") != 0) {
    			System.out.println("solicitando datos servicio guardado");
   			
	   			//obtener datos del servicio solicitado por parte del servidor
	   			if (modo.compareTo("0")==0) {
	   				// Editable mode identifies driver and vehicle; finished mode (modo=2) asks
	   				// only by service id.
	   				urlquery = "javasis/DetServicioMSM.asp?modo=0&idServicio=" + idServReq + "&idConductor=" + codconductor + "&idVehiculo=" + codvehiculo;
	   			} else {
	   				urlquery = "javasis/DetServicioMSM.asp?modo=2&idServicio=" + idServReq;
	   			}	
	   			
	    		System.out.println("ManServicio: " + urlquery);
	    		buffer = conexion.EnviarTrama(urlquery);
	    	
    			try {
    				if (buffer.compareTo("") != 0) {

			    		// Replaces the array with whatever splitString returns for 24 fields.
			    		ArrayDatoServ = functions.splitString(buffer, ArrayDatoServ.length, "|");

			    		if (ArrayDatoServ.length > 0) {
			    			
			    			// Field 20 and then field 23 are read; with fewer fields this throws
			    			// and the catch below closes the screen.
			    			numMultDest = Integer.parseInt(ArrayDatoServ[20]);
			    			idEstServicio = Integer.parseInt(ArrayDatoServ[23]);

			    			if (modo.compareTo("0")==0) {
			    				// Only editable mode publishes the state for cargarestbotones;
			    				// finished mode leaves "estserv" untouched.
			    				mPrefs.edit().putInt("estserv", idEstServicio).commit();
			    			}

			    			//solicitar datos de los destinos por parte del servidor
		    				SolicitarDatosMultDest(idServReq);
		
		    				// States 4 and 13 close the screen; the load flag is still cleared
		    				// after finish().
		    				switch (idEstServicio) {
		    				case 4 :
		    				case 13 :
		    					{
		    						finish(); //regresar a ini
		    						break;
		    					}
		    				}
		    				
		    				mPrefs.edit().putBoolean("cargarservicio", false).commit();
			    		} else {
			    			finish(); //regresar a ini
			    		}
		    		} else {
		    			finish();
		    		}
    			} catch (Exception e) {
    				finish();
    			}
	    		System.out.println("ManServicio: Datos del servicio: " + buffer);

        	} else {
        		mPrefs.edit().putString("datosservicio", null).commit();
        		System.out.println("sin servicio guardado");
        	}
        }
        
        /**
         * A second blocking request on the same background thread. The raw reply goes to
         * listadestinos, and LlenarLista parses it later on the UI thread. Mode 0 asks for the
         * editable list; other modes ask for the finished one (modo=1).
         */
        private void SolicitarDatosMultDest(String idServReq) {
		// obtener el listado de destinos
			Comunicacion conexion = new Comunicacion(this);
        	String urlquery; 
        	String buffernultdest;
	    	
	    	if (modo.compareTo("0")==0) { //Lista de destinos por modo editar
		    	urlquery= "javasis/DetMultDestMSM.asp?modo=0&idservicio=" + idServReq;
		    //Cargar los destinos para un servicio Finalizado
	    	} else {
				urlquery= "javasis/DetMultDestMSM.asp?modo=1&idservicio=" + idServReq;
			}
	    	
	    	buffernultdest = conexion.EnviarTrama(urlquery);
	    	listadestinos = buffernultdest;
        }
         
        @Override
        protected void onPause() {
            super.onPause();
        }
         
        @Override
        protected void onDestroy() {
        	
        	// Dismissing here keeps a still-showing dialog from outliving the activity window.
        	if ((pd!=null) && pd.isShowing()) {
		               pd.dismiss();
		        }
        	
            super.onDestroy();
        }
        
        
        /**
         * Constructed on the UI thread, so the constructor shows the progress dialog, unless one
         * is already showing. doInBackground performs both requests, and onPostExecute fills the
         * views and buttons.
         */
        private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
        	
        	private ClaseCargarDatos(){
				// Esto sucede antes de doInBackGround
        		try {
	        		if ((pd == null) || (!pd.isShowing())) {
					pd = new ProgressDialog(ManServMUS.this);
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
			
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            	
                // An empty buffer leaves the screen as it was; SolicitarDatosServ has already
                // called finish in that case.
                if (buffer.compareTo("")!=0){
                   LlenarLista();
                   cargarestbotones();
                }
                   
                if ((pd != null) && pd.isShowing())
      		       pd.dismiss();
            }

        }
        
        /**
         * Sends the chosen exit state for one destination point. When the server answers status 0,
         * it sets the load flag and reloads the screen.
         */
        private class ClaseAsignarEstSalidaUsu extends AsyncTask<String, Integer, String> {
        	
        	String idPuntDest = "";
        	String idEstSalidaUser = "";
        	String cadenaresp = "";
        	String[] ArrayDatos = null;
        	
        	
        	private ClaseAsignarEstSalidaUsu(String _idPuntDest, String _idEstSalidaUser){
				// Esto sucede antes de doInBackGround
				idPuntDest = _idPuntDest;
				idEstSalidaUser = _idEstSalidaUser;
				try {
					// A new dialog is built each time, replacing whatever pd referred to.
					pd = new ProgressDialog(ManServMUS.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
        		} catch (Exception e) {
					System.out.println("ManServMUS: Error ClaseAsignarEstSalidaUsu -> " + e.getMessage());
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				Comunicacion conexion = new Comunicacion(ManServMUS.this);
				String urlquery = "javasis/RegEstSalUserMSM.asp?idServicio=" + idServicio 
						+ "&idPuntDest=" + idPuntDest
						+ "&idEstSalidaUser=" + idEstSalidaUser;
				// An empty reply is reported below as a failed connection.
				cadenaresp = conexion.EnviarTrama(urlquery);
				
				return null;
			}
			
            protected void onPostExecute(String s) {
       			if ((pd != null) && pd.isShowing()){
        			pd.dismiss();
        		}

        		try {
        			System.out.println(cadenaresp);
	           		if (cadenaresp.compareTo("") != 0) {
	           			ArrayDatos = functions.splitString(cadenaresp, 2, "|");
	           			if (ArrayDatos.length > 0) {
	           				// Same status convention as ProcesarServicio: 0 reloads, 1 or 2 show
	           				// the server text, other codes show the generic error; a parse error
	           				// is only logged.
	           				switch (Integer.parseInt(ArrayDatos[0])) {
		        				case 0 : //Caso todo en orden
		        					{
		        						mPrefs.edit().putBoolean("cargarservicio", true).commit();
	    			                	onResume();     		
		        						break;
		        					}
		        				case 1 : //Caso error
		        				case 2 : //Caso de mensaje
		        					{
		        						classmessage.Displayar(ArrayDatos[1]);
		        						break;
		        					}
		        				default : 
		        					{
		        						classmessage.Displayar("No se puede escribir en la base de datos");
		        					}
	           				}
	           			} else {
	           				classmessage.Displayar("No se obtuvo respuesta del servidor");
	           			}
	           		} else {
	           			classmessage.Displayar("No se puede conectar con el servidor");
					}
        		} catch (Exception e) {
        			System.out.println("ListaServicios: Error AceptarServicio -> " + e.getMessage());
        		} 
        		
        		super.onPostExecute(s);
            }

        }
        
        
        /**
         * Fetches the catalog of exit states (devListado, modo=1) and offers it as a list. The
         * picked item is paired with the point id of row idPosSelMUS and sent through
         * ClaseAsignarEstSalidaUsu.
         */
        private class ClaseCargarLisEstSalUsu extends AsyncTask<String, Integer, String> {
        	
        	String cadena = "";
        	/**
        	 * Row index decoded from the tapped button (id minus 5000).
        	 */
        	int idPosSelMUS = 0;
        	String[][] ArrayListadoEstSalida = null;
        	
        	private ClaseCargarLisEstSalUsu(int _idPosSelMUS){
				// Esto sucede antes de doInBackGround
        		idPosSelMUS = _idPosSelMUS;
				try {
					pd = new ProgressDialog(ManServMUS.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
        		} catch (Exception e) {
					System.out.println("ManServMUS: Error ClaseCargarListEstSalUsu -> " + e.getMessage());
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				Comunicacion conexion = new Comunicacion(ManServMUS.this);
				String urlquery = "javasis/devListado.asp?modo=1";
				cadena = conexion.EnviarTrama(urlquery);
				
				return null;
			}
			
            protected void onPostExecute(String s) {
            	super.onPostExecute(s);
            	final String[] ListaEst;

           		if (cadena.compareTo("") != 0) {
           			ArrayListadoEstSalida = functions.dblSplitString(cadena, "\\", "|");
           			//mostrar alerta con la lista de estado de salida							
           			ListaEst = functions.DevolColArray(ArrayListadoEstSalida, 1, ArrayListadoEstSalida.length);
           						           			
           			new AlertDialog.Builder(ManServMUS.this).
   		    		setTitle("Estados de salida").
   		    		setItems(ListaEst, new DialogInterface.OnClickListener() {
   		    			
   					    public void onClick(DialogInterface dialog, int item) {
   					    	
   					    	// ArrayDestinos is read when the item is picked; the row index assumes
   					    	// the list has not been rebuilt with fewer rows in the meantime.
   					    	String idPuntDest = ArrayDestinos[idPosSelMUS][0];
   					    	String idEstSalida = ArrayListadoEstSalida[item][0];
   					    	
   			        		ClaseAsignarEstSalidaUsu asignarEstado = new ClaseAsignarEstSalidaUsu(idPuntDest, idEstSalida);
   			        		asignarEstado.execute();

   					    }
   					}).
   		    		show();
           		}
           		
           		// The list dialog is already showing when the progress dialog is dismissed; an
           		// empty reply just dismisses it.
           		if ((pd != null) && pd.isShowing()){
        			pd.dismiss();
        		}

            }
        }

      //hilo procesar servicio
  	    private class ClaseProcServicio extends AsyncTask<String, Integer, String> {
  	    	
  	    	/**
  	    	 * Order code from EjecutarOrden; it is translated below into the value sent to the
  	    	 * server and the value stored locally.
  	    	 */
  	    	int idServEjecutar = 0;
			/**
			 * True only when ProcesarServicio accepted the change; onPostExecute redraws the
			 * buttons only then.
			 */
			boolean Efectuado = false;

  	    	private ClaseProcServicio(int _idServEjecutar){
  			// Esto sucede antes de doInBackGround
  	    		idServEjecutar = _idServEjecutar;
  	    		
  	    		try {
  	        		if ((pd == null) || (!pd.isShowing())) {
  				    pd = new ProgressDialog(ManServMUS.this);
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
  				// Order 2 sends 15 and stores 2; order 3 sends 2 and stores 10; order 15 sends 8
  				// and stores 15; order 25 sends -2 and stores 25. Orders 4 and 9 make no request
  				// and only update the preferences and the field, so Efectuado stays false for
  				// them.
  				switch (idServEjecutar) {
	 	    		case 2 : //unidad en proceso
	 					{
	 						System.out.println("solicitar unidad en proceso");
	 			        	// The assignment inside the condition both records the result and
	 			        	// tests it.
	 			        	if (Efectuado = ProcesarServicio(15)){
	 			        		mPrefs.edit().putInt("estserv", 2).commit();
	 			        		//Enviar idServicio al servicio Alarmas y Procesos
	 			        		ServPosicionGPS.setidServicio(idServicio,String.valueOf(2));
	 			                idEstServicio = 2;
	 			        	}            
	 	    				break;
	 					}
	 	    		case 3 : //finalizar 
	 					{
	 						System.out.println("solicitar finalizar unidad");

	 			        	if (Efectuado = ProcesarServicio(2)){
	 			        		// On success, "cargarmenu" is set along with the new local state
	 			        		// 10.
	 			        		mPrefs.edit().putBoolean("cargarmenu", true).commit();
	 			        		mPrefs.edit().putInt("estserv", 10).commit();
	 			        		//Enviar idServicio al servicio Alarmas y Procesos
	 			        		ServPosicionGPS.setidServicio(idServicio,String.valueOf(10));
	 			                idEstServicio = 10;
	 			        	}  	            
	 			        	break;
	 					}
					case 4 : //enviar servicio negativo
	 					{
	 						System.out.println("solicitar servicio negativo");
	 			        	mPrefs.edit().putBoolean("cargarmenu", true).commit();
	 			        	mPrefs.edit().putInt("estserv", 4).commit();
			                idEstServicio = 4;
	 			        	break;
	 					}	 	    		
	 	    		case 9 : //rechazar servicio 
	 					{
	 						System.out.println("solicitar rechazo de servicio");
	 			        	mPrefs.edit().putBoolean("cargarmenu", true).commit();
	 			        	mPrefs.edit().putInt("estserv", 9).commit();
	 			        	idEstServicio = 9;
	 			        	break;
	 					}
	 	    		case 15 : //reportar unidad en el punto
	 	    				{
	 	    					System.out.println("reportando unid en el punto");
	 	    					if (Efectuado = ProcesarServicio(8)){
	 	    						mPrefs.edit().putInt("estserv", 15).commit();
	 	    						//Enviar idServicio al servicio Alarmas y Procesos
	 	    						ServPosicionGPS.setidServicio(idServicio,String.valueOf(15));
	 	    						idEstServicio = 15;
	 	    					}//boton unidad en el punto
	 	    					break;
	 	    				}
	 	    		case 25 : //Culminar el servicio
	 					{
	 						System.out.println("solicitar culminar unidad");
	 			        	if (Efectuado = ProcesarServicio(-2)){
	 			        		mPrefs.edit().putInt("estserv", 25).commit();
	 			        		//Enviar idServicio al servicio Alarmas y Procesos
	 			        		ServPosicionGPS.setidServicio(idServicio,String.valueOf(25));
	 			        		idEstServicio = 25;
	 			        	}  	            
	 			        	break;
	 					}	 	    			
  				}
  				return null;
  			}
  			
              protected void onPostExecute(String result) {
                  super.onPostExecute(result);

                  // cargarestbotones reads the "estserv" value just committed in doInBackground.
                  if (Efectuado){
                	  cargarestbotones();
                  }
                  
                  if ((pd != null) && pd.isShowing())
        		       pd.dismiss();
                    
              }

          }
  	    
        
        //classe para el parpadeo del textO
	    public class TextoParpadeante {
	    	private TextView texto = null;
	        private Animation fadeIn = null;
	        private Animation fadeOut = null;
	         
	        private LocalFadeInAnimationListener myFadeInAnimationListener = new LocalFadeInAnimationListener();
	        private LocalFadeOutAnimationListener myFadeOutAnimationListener = new LocalFadeOutAnimationListener();
	         
	        /**
	         * The next animation is posted to the view rather than started inside the end
	         * callback, so it begins from the message queue after the current one is fully done.
	         */
	        private final Runnable mLaunchFadeOutAnimation = new Runnable() {
	                public void run() {
	                        launchOutAnimation();
	                }
	        };
	         
	        private final Runnable mLaunchFadeInAnimation = new Runnable() {
	                public void run() {
	                        launchInAnimation();
	                }
	        };
	         
	        Context context;
	        
	         /**
	          * Starts blinking immediately: the fade-in's end posts the fade-out, and the
	          * fade-out's end posts the fade-in again, so the loop keeps alternating for as long
	          * as the animations keep ending.
	          */
	         public TextoParpadeante(Context context, TextView text) {
	                this.context = context;
	                this.texto = text;
	                runAnimations();
	        }
	         private void launchOutAnimation() {
	                texto.startAnimation(fadeOut);
	        }
	         private void launchInAnimation() {
	                texto.startAnimation(fadeIn);
	        }
	         private class LocalFadeOutAnimationListener implements Animation.AnimationListener {
	                @Override
	                public void onAnimationEnd(Animation animation) {
	                        texto.post(mLaunchFadeInAnimation);
	                }
	                @Override public void onAnimationRepeat(Animation animation) {}
	                @Override public void onAnimationStart(Animation animation) {}
	        }
	         private class LocalFadeInAnimationListener implements Animation.AnimationListener {
	                @Override
	                public void onAnimationEnd(Animation animation) {
	                        texto.post(mLaunchFadeOutAnimation);
	                }
	                @Override public void onAnimationRepeat(Animation animation) {}
	                @Override public void onAnimationStart(Animation animation) {}
	        }
	         /**
	          * Both animations and their listeners are set up before the first launch, because
	          * each listener starts the other animation.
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
