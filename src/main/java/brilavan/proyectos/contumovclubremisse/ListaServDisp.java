/*
 * Lists the services available to the driver and lets them accept the first one. Each onResume,
 * and the refresh button through onResume, starts ClaseCargarDatos, which downloads the list into
 * Datos and rebuilds the table on the UI thread with the first row in cyan. Tapping row 0 while no
 * service is stored in preferences saves its id in idServSelec and asks for confirmation.
 * Accepting runs ClaseAceptarServicio, which sends conductor, vehicle, service and device ids. On
 * success it records the new service and unit states in preferences and in ServPosicionGPS, then
 * closes the activity.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ListaServDisp extends Activity {
	public final String TAG = "MyPreferences";
	private ImageButton butactualizdat, butretroceder, butubicgpsmovil;
	private TableLayout tl = null;
	private ClaseFunciones functions = new ClaseFunciones();
	private String Datos = "";
	/**
	 * Filled by cargartabla: column 0 is the service id and column 1 the label shown in the row.
	 */
	private String[][] ArrayDatosServ = null;
    private String idServSelec = ""; // Id del servicio selec
    /**
     * Shared by both tasks; each task constructor replaces it with a new dialog.
     */
    private ProgressDialog pd = null;
    private SharedPreferences mPrefs;
    private ClaseMensaje classmessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds idconductor, idvehiculo, idequipocel and idservicio, which are read here. The
        // accept path writes cargarmenu, estserv, estunidad and esMostServ.
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
        
        setContentView(R.layout.listaservdisp);
        classmessage = new ClaseMensaje(this);

        inicializar();
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		// Loading here instead of in onCreate refreshes the list each time the activity returns to
		// the foreground, for example after coming back from AsigEstUnidad.
		ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
		HiloCargarDatos.execute();
    }
    
	private void inicializar() {
		this.tl = (TableLayout) findViewById(R.id.tablalistservicios);
    	butactualizdat = (ImageButton) findViewById(R.id.butactualizdat);
		butretroceder = (ImageButton) findViewById(R.id.butretroceder);
		butubicgpsmovil = (ImageButton) findViewById(R.id.butgpsserv);
		
		butretroceder.setOnClickListener(this.mClicked);
		butubicgpsmovil.setOnClickListener(this.mClicked);
		butactualizdat.setOnClickListener(this.mClicked);
	}
	
	private final View.OnClickListener mClicked = new View.OnClickListener() {
	    public void onClick(final View v) {
	       	switch (v.getId()) {
	    	case R.id.butretroceder:
	    		//Regresar a pantalla anterior
	    		finish();
	    		break;
	    	case R.id.butactualizdat:
	    		//Actualizar Datos
	    		onResume();
	    		break;
	    	}
	    }
	};
	
	/**
	 * Runs on the background thread and leaves the raw reply in Datos for cargartabla.
	 */
	private void cargardatos() {
	    Comunicacion conexion = new Comunicacion(this);
	    String urlquery = "JavaSis/ServDispLot.asp"; //Lista Servicios en lote.
	    Datos = conexion.EnviarTrama(urlquery); // Enviar query
	    System.out.println(Datos);
	}
	
	/**
	 * The rebuild is posted with runOnUiThread because views may only change on the UI thread. An
	 * empty Datos leaves the table with no rows.
	 */
	private void cargartabla() {
		try{
		    runOnUiThread(new Runnable() {
		       public void run() {
			    	tl.removeAllViews();
					if(Datos.compareTo("") != 0){
				        // Splits on the backslash and '|' separators with 200 and 4 as size
				        // arguments; only columns 0 and 1 are read.
				        ArrayDatosServ = functions.dblSplitString(Datos, 200, 4, "\\", "|");
				        int cantdatos = ArrayDatosServ.length;
				
				        try {
				            // Se detiene en la primera fila vacía
				            for (int fil = 0; fil < cantdatos && ArrayDatosServ[fil][0].compareTo("") != 0; fil++) {
						            TableRow tr = new TableRow(ListaServDisp.this);
						            // Set Id
						            tr.setId(fil + 5000);
						            tr.setOnClickListener(mClickedListServ);
				
					            	tr.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
					            	
					            	// Asignar color
									if(fil%2 == 0) { // intercalar color de fondo
							            tr.setBackgroundColor(Color.BLACK);
									} else {
							            tr.setBackgroundColor(Color.DKGRAY);
									}
						            TextView LabelZona = new TextView(ListaServDisp.this, null, android.R.attr.textAppearanceLarge);
						            LabelZona.setText(ArrayDatosServ[fil][1]);
						            
						            // The first row is highlighted because it is the only row the
						            // click listener acts on.
						            if(fil == 0){
							            LabelZona.setTextColor(Color.CYAN);
						            } else {
							            LabelZona.setTextColor(Color.WHITE);
						            }
						            
						            TableRow.LayoutParams LabelViewParam = 
					            		new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
						            LabelZona.setLayoutParams(LabelViewParam);
						            tr.addView(LabelZona);
						            
						            // Add row
							        tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						    } 
						} catch (Exception e) {
							
						}
					}
		       }
		    });
		} catch (Exception e) {
	        System.out.println("ListaServDisp: Error cargartabla -> " + e.getMessage());
		}
	}
	
	private final View.OnClickListener mClickedListServ = new View.OnClickListener() {
	    public void onClick(final View v) {
	        int seleccion = v.getId() - 5000;
	        // A stored value of 0, also the default when the key is absent, means no service is in
	        // process.
	        long idServicio = mPrefs.getLong("idservicio", 0);
	        // Taps on any row other than the first do nothing.
	        if (seleccion == 0){ // acepta únicamente el primer servicio
	        	if (idServicio == 0) {
		        	idServSelec = ArrayDatosServ[0][0];
		        	SelecServicio();
	        	} else {
			        AlertDialog.Builder butalert = new AlertDialog.Builder(ListaServDisp.this);
			        butalert.setMessage("Tiene un servicio en proceso. Finalice el servicio")
			        		.setNeutralButton("Cerrar" , null)
			        		.show();
			        butalert.create();	        		
	        	}
	        }
		}
	};

	/**
	 * The positive button starts the accept task. The negative button opens AsigEstUnidad with
	 * modo "1" and the selected service id. The neutral button matches no case and only closes the
	 * dialog.
	 */
	DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        Intent seleccion;
	    	switch(which) {
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	
	        	ClaseAceptarServicio HiloAcepServicio = new ClaseAceptarServicio();
	        	HiloAcepServicio.execute();
	            break;
	            
	        case DialogInterface.BUTTON_NEGATIVE:
	        	seleccion = new Intent(ListaServDisp.this, AsigEstUnidad.class);
	        	seleccion.putExtra("modo", "1");
	        	seleccion.putExtra("idservicio", idServSelec); // id del servicio
				startActivity(seleccion);
	        }
	    }
	};

    protected void SelecServicio() {
    	new AlertDialog.Builder(this)
    		.setMessage("Desea aceptar el servicio?")
			.setPositiveButton("Aceptar", dialogClickYes)
			.setNeutralButton("Cancelar" , dialogClickYes)
			.show();
	}
	
	/**
	 * Runs on the background thread. idequipocel is stored as a long and sent as its decimal text,
	 * "0" when absent. The result is true only when the reply's first field parses to 0.
	 */
	protected boolean AceptarServicio(){
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		String buffer;
		String[] ArrayDatos;
		String urlquery;
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");
		String idequipocel = String.valueOf(mPrefs.getLong("idequipocel", 0));

		urlquery = "javasis/RegSelSergvLotes.asp?" +
		            "codconductor=" + codconductor + "&" +
		            "codvehiculo=" + codvehiculo +  "&" +
		            "idServicio=" + idServSelec +  "&" +
		            "idequipocel=" + idequipocel;
		System.out.println(urlquery);
	    buffer = conexion.EnviarTrama(urlquery); // Enviar query
		
		try {
	        System.out.println(buffer);
	        
	        // Acá se verifica si se pudo conectar con el servidor
	        if(buffer.compareTo("") != 0){
	        	// Set for any non-empty reply, before the result code is checked.
	        	mPrefs.edit().putBoolean("cargarmenu" , true).commit(); //Forzar a cargar el Menú

	            ArrayDatos = functions.splitString(buffer, 2, "|");
	            
	            // Acá se verifica si se obtuvo la respuesta devuelta por el servidor
	            if (ArrayDatos.length > 0){
	            	// "0|..." returns true. "1|text" and "2|text" show the text and return false.
	            	// Other numbers show a fixed message. A non-numeric code throws
	            	// NumberFormatException, caught below, so the result stays false.
	            	switch (Integer.parseInt(ArrayDatos[0])){
	            	case 0:
	            		respuesta = true;
						break;
					case 1:
						respuesta = false;
	            		classmessage.Displayar(ArrayDatos[1]);
						break;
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
	        System.out.println("ListaServDisp: Error AceptarServicio -> " + e.getMessage());            
	    }
	    return respuesta;
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }
	
    @Override
    protected void onDestroy() {
    	if (pd != null && pd.isShowing()) {
			pd.dismiss();
    	}
    	super.onDestroy();
    }
	
	private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
	    private ClaseCargarDatos(){
	    	try {
		        // Built in the constructor, which runs on the creating UI thread, so the dialog
		        // shows before the background work starts.
		        pd = new ProgressDialog(ListaServDisp.this);
		        pd.setTitle("Procesando...");
		        pd.setMessage("Espere por favor...");
		        pd.setCancelable(false);
		        pd.setIndeterminate(true);
		        pd.show();
	    	} catch (Exception e) {
	            System.out.println("ListaServDisp: Error ClaseCargarDatos -> " + e.getMessage());            
	    	}
	    } 

	    protected String doInBackground(String...strings){
	    	cargardatos();
	    	// Datos must be filled by cargardatos before cargartabla posts the rebuild that reads
	    	// it.
	    	cargartabla();
	    	if (pd != null && pd.isShowing()) 
				pd.dismiss(); 
	        return null;
	    }
	}
	
	private class ClaseAceptarServicio extends AsyncTask<String, Integer, String> {
	    private ClaseAceptarServicio(){
	    	try {
		        pd = new ProgressDialog(ListaServDisp.this);
		        pd.setTitle("Procesando...");
		        pd.setMessage("Espere por favor...");
		        pd.setCancelable(false);
		        pd.setIndeterminate(true);
		        pd.show();
	    	} catch (Exception e) {
	            System.out.println("ListaServDisp: Error ClaseAceptarServicio -> " + e.getMessage());            
	    	}
	    } 

	    protected String doInBackground(String...strings){
	    	boolean Efectuado = false;
	    	Efectuado = AceptarServicio();
	    	if (pd != null && pd.isShowing()) 
				pd.dismiss(); 

	    	if (Efectuado){
				// Estado del servicio
				mPrefs.edit().putInt("estserv", 8).commit();
				// Estado del móvil
				mPrefs.edit().putInt("estunidad", 2).commit();
				ServPosicionGPS.setidServicio(idServSelec, "8");
				ServPosicionGPS.setidEstUnidad("2");

				// Set before finish so the value is stored when the activity closes.
				mPrefs.edit().putInt("esMostServ", 1).commit();
	    		finish();
	    	}
	        return null;
	    }
	}
}
