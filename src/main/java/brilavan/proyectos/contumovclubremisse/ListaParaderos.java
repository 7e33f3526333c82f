/*
 * Shows a list of stops fetched from the server and lets the driver register at one of them. At
 * creation, MostrarDatos starts ClaseCargarDatos. Its constructor shows the progress dialog, then
 * in the background cargardatos stores the raw reply in Datos and cargartabla rebuilds the table
 * on the UI thread, one row per record. Tapping a row stores that stop's id in idParadSelec and
 * asks for confirmation. Accepting runs ClaseAcepParadero, whose AceptarParadero sends the
 * conductor, vehicle and stop ids and closes the activity when the server answers with code 0.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ListaParaderos extends Activity {
	public final String TAG = "MyPreferences";
	private ImageButton butactualizdat, butretroceder, butubicgpsmovil;
	private TableLayout tl = null;
	private ClaseFunciones functions = new ClaseFunciones();
	private String Datos = "";
	/**
	 * Rows split from Datos by cargartabla: column 0 is the stop id and column 1 the label, which
	 * is shown in the row and in the confirmation message.
	 */
	private String[][] ArrayDatosParad = null;
    private String idParadSelec = ""; // Id del paradero seleccionado
    private final Handler mHandler = new Handler();
    /**
     * Shared by both tasks: each task constructor replaces it, so the dialog created last is the
     * one dismissed in doInBackground or onDestroy.
     */
    private ProgressDialog pd = null;
    private SharedPreferences mPrefs;
    private ClaseMensaje classmessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences file named by TAG: AceptarParadero reads idconductor and idvehiculo from it
        // and writes cargarmenu.
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

        setContentView(R.layout.listaparaderos);
        classmessage = new ClaseMensaje(this);

        inicializar();
		MostrarDatos();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	/**
	 * Creates a new task on every call because an AsyncTask instance can be executed only once;
	 * used at creation and by the refresh button.
	 */
	protected void MostrarDatos() {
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
	    		MostrarDatos();
	    		break;
	    	}
	    }
	};
	
	/**
	 * Runs on the background thread; the path is relative and is passed to
	 * Comunicacion.EnviarTrama, and the reply is left in Datos for cargartabla.
	 */
	private void cargardatos() {
	    Comunicacion conexion = new Comunicacion(this);
	    String urlquery = "javasis/QueryBusqueda.asp?comando=3"; //Lista Servicios Paraderos.
	    Datos = conexion.EnviarTrama(urlquery); // Enviar query
	    
	}
	
	/**
	 * Views may only be changed on the UI thread, so the rebuild is posted with runOnUiThread; the
	 * outer try covers only the posting. An empty Datos leaves the table cleared with no rows.
	 */
	private void cargartabla() {
		try{
		    System.out.println(Datos);
		    runOnUiThread(new Runnable() {
		       public void run() {
			    	tl.removeAllViews();
					if(Datos.compareTo("") != 0){
				        // Splits on the backslash and '|' separators with 30 and 2 as size
				        // arguments; only columns 0 and 1 of each row are read.
				        ArrayDatosParad = functions.dblSplitString(Datos, 30, 2, "\\", "|");
				        int cantdatos = ArrayDatosParad.length;
				
				        try {
				            // Se detiene en la primera fila vacía
				            for (int fil = 0; fil < cantdatos && ArrayDatosParad[fil][0].compareTo("") != 0; fil++) {
						            TableRow tr = new TableRow(ListaParaderos.this);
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
						            TextView LabelZona = new TextView(ListaParaderos.this, null, android.R.attr.textAppearanceLarge);
						            LabelZona.setText(ArrayDatosParad[fil][1]);
						            
						            TableRow.LayoutParams LabelViewParam = 
					            		new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
						            LabelZona.setLayoutParams(LabelViewParam);
						            tr.addView(LabelZona);
						            
						            // Add row
							        tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
							}
							} catch (Exception e) {
				                System.out.println("ListaParaderos: Error cargartabla -> " + e.getMessage());
							}
					}
		       }
		    });
		} catch (Exception e) {
	        System.out.println("ListaParaderos: Error cargartabla -> " + e.getMessage());
		}
	}
	
	private final View.OnClickListener mClickedListServ = new View.OnClickListener() {
	    public void onClick(final View v) {
	        // Only rows with ids of 5000 or more pass the check. Row 0 maps to index 0 and row 3
	        // to index 3.
	        int seleccion = v.getId() - 5000;
	        if (seleccion >= 0){
		        idParadSelec = ArrayDatosParad[seleccion][0];
		        AlertDialog.Builder butalert = new AlertDialog.Builder(ListaParaderos.this);
		        // Both buttons share dialogClickYes, which acts only on the positive button.
		        butalert.setMessage("Desea registrarse en el paradero?\n"+ArrayDatosParad[seleccion][1])
		        		.setPositiveButton("Aceptar", dialogClickYes)
		        		.setNeutralButton("Cancelar" , dialogClickYes)
		        		.show();
	        }
		}
	};

	/**
	 * Aceptar starts a new ClaseAcepParadero task; Cancelar only closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
				ClaseAcepParadero HiloAcepParedero = new ClaseAcepParadero();
				HiloAcepParedero.execute();
	            break;
	
	        case DialogInterface.BUTTON_NEUTRAL:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	/**
	 * Runs on the background thread. An id missing from preferences is sent as an empty string.
	 * The result is true only when the reply's first field parses to 0.
	 */
	protected boolean AceptarParadero(){
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		String buffer;
		String[] ArrayDatos;
		String urlquery;
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");

		urlquery = "javasis/EjecCommand.asp?comando=3" +
		            "&codconductor=" + codconductor +
		            "&codvehiculo=" + codvehiculo +
		            "&codParadero=" + idParadSelec; 
		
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
	            	// Reply "0|..." returns true. "1|text" or "2|text" shows the text and returns
	            	// false. Any other number shows a fixed message. A non-numeric first field
	            	// throws NumberFormatException, which is caught below, so the result stays
	            	// false.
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
	        System.out.println("ListaParaderos: Error AceptarParadero -> " + e.getMessage());            
	    }
	    return respuesta;
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }
	
    @Override
    protected void onDestroy() {
    	// Dismisses a dialog still showing before the activity's window goes away.
    	if (pd != null && pd.isShowing()) {
			pd.dismiss();
    	}
    	super.onDestroy();
    }
	
	private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
	    private ClaseCargarDatos(){
	    	try {
		        // The constructor runs on the thread that creates the task, here the UI thread, so
		        // the dialog is shown before background work starts.
		        pd = new ProgressDialog(ListaParaderos.this);
		        pd.setTitle("Procesando...");
		        pd.setMessage("Espere por favor...");
		        pd.setCancelable(false);
		        pd.setIndeterminate(true);
		        pd.show();
	    	} catch (Exception e) {
	            System.out.println("ListaParaderos: Error ClaseCargarDatos -> " + e.getMessage());            
	    	}
	    } 

	    protected String doInBackground(String...strings){
	    	// cargardatos must fill Datos before cargartabla posts the rebuild, because the posted
	    	// runnable reads Datos when it runs.
	    	cargardatos();
	    	cargartabla();
	    	if (pd != null && pd.isShowing()) 
				pd.dismiss(); 
	        return null;
	    }
	}
	
	private class ClaseAcepParadero extends AsyncTask<String, Integer, String> {
	    private ClaseAcepParadero(){
	    	try {
		        pd = new ProgressDialog(ListaParaderos.this);
		        pd.setTitle("Procesando...");
		        pd.setMessage("Espere por favor...");
		        pd.setCancelable(false);
		        pd.setIndeterminate(true);
		        pd.show();
	    	} catch (Exception e) {
	            System.out.println("ListaParaderos: Error ClaseAcepParadero -> " + e.getMessage());            
	    	}
	    } 

	    protected String doInBackground(String...strings){
	    	boolean Efectuado = false;
	    	Efectuado = AceptarParadero();
	    	if (pd != null && pd.isShowing()) 
				pd.dismiss(); 
	    	// Only a successful registration closes the activity; on failure the list stays open
	    	// for another choice.
	    	if (Efectuado)
	    		finish();
	        return null;
	    }
	}
}
