/*
 * Lets the user search zones on the server by text, lists the matches in a table and, when a row
 * is tapped, fetches that zone's details, saves them in preferences and closes the screen. A
 * search click starts ClaseCargarDatos, whose worker thread calls cargardatos to fill Datos and
 * then cargartabla, which rebuilds the rows on the UI thread from ArrayDatos. A row click maps the
 * row's view id back to an ArrayDatos index and starts ClaseDatosZona, which runs CargarDatoZona
 * off the UI thread. Both tasks show a non-cancelable progress dialog kept in the shared pd field,
 * which onDestroy also dismisses.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class BusqZona extends Activity {
	private SharedPreferences mPrefs;
	public final String TAG = "MyPreferences";
	private ClaseMensaje classmessage  = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	private EditText TextBusqZon;
	private ImageButton buttonBusqZon;
	private TableLayout tl = null;
	/**
	 * Holds the last parsed search result; the row click handler indexes it, so it must stay in
	 * step with the rows on screen.
	 */
	private String[][] ArrayDatos = null;
	/**
	 * Written by the worker thread in cargardatos and read later by the UI-thread runnable in
	 * cargartabla.
	 */
	String Datos = "";
	private ProgressDialog pd = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CargarDatoZona stores the chosen zone in this private preferences file under the key
        // DatTallerDestino.
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

        setContentView(R.layout.busqzona);        
        
        inicializar();
    }
    
    protected void inicializar(){
    	tl = (TableLayout)findViewById(R.id.tablalistzonas);
	    TextBusqZon = (EditText)findViewById(R.id.idTextBusqZona);
	    buttonBusqZon = (ImageButton)findViewById(R.id.idButBusqZona);
	    buttonBusqZon.setOnClickListener(mClicked);
    }

    private final OnClickListener mClicked = new OnClickListener(){
    	public void onClick(View v){
    		// Spaces are removed before the check, so a query made only of spaces starts no
    		// search.
    		if (TextBusqZon.getText().toString().replace(" ", "").compareTo("") != 0){
    			ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
    			HiloCargarDatos.execute();
    		}
    	}
    };
    
    private void cargardatos(){
    	Comunicacion conexion = new Comunicacion(this);
    	String comando = "";
    	String filtconsulta = "";
    	// Uri.encode percent-escapes the text, e.g. "san martin" becomes "san%20martin", so it
    	// fits in the query string.
    	filtconsulta = Uri.encode(TextBusqZon.getText().toString());
    	comando = "javasis/QueryBusqueda.asp?comando=2&consulta=" + filtconsulta;
    	Datos = conexion.EnviarTrama(comando);
    	System.out.println("BusqZona: " + Datos);
    }
    
    private void cargartabla(){
    	try{
    		// cargartabla is called from doInBackground, so the view changes are posted to the UI
    		// thread instead of done here.
    		runOnUiThread(new Runnable(){
    			public void run() {
    				// Clearing first means an empty reply leaves an empty table rather than the
    				// previous results.
    				tl.removeAllViews();
    		    	if (Datos.compareTo("") != 0){
    		    		// The reply is split on "\\" and "|" into a 2-D array; column 0 is the
    		    		// code shown first and sent on a tap, column 1 the zone text.
    		    		ArrayDatos = functions.dblSplitString(Datos, 10, 2, "\\","|");
    		    		int cantdatos = ArrayDatos.length;
    		    		int t = 0;
    		    		// The loop ends at the end of the array or at the first row whose code is
    		    		// empty; any exception while building rows ends it silently and keeps the
    		    		// rows already added.
    		    		try{
    		    			//Recorro los datos cargando la tabla
    		    			while (t < cantdatos && ArrayDatos[t][0].compareTo("") != 0){
    		    				//Creo el elemento tablerow de la vista
    		    				TableRow tr = new TableRow(BusqZona.this);
    		    				
    		    	            //Le doy un ID al tablerow para identificarlo en el recorrido 
    		    	            tr.setId(5000 + t);
    		    	            
    		    	            //Le asigno el evento clic para seleccionar la zona
    		    	            tr.setOnClickListener(mClickedListServ);
    		    	            
    		    	            //Seteo los parametros de layout del tablerow
    		    	            tr.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
    		    	            
    		    	            //Alterno el color de fondo de las filas
    		    	            int calfil = t % 2;
    		    	            // Index 0, 2, 4... get black and 1, 3, 5... dark gray.
    		    	            if (calfil == 0){
    		    	            	tr.setBackgroundColor(Color.BLACK);
    		    	            } else {
    		    	            	tr.setBackgroundColor(Color.DKGRAY);
    		    	            }
    		    	            
    				            //Creo el elemento celda y su contenido
    				            TextView valueCodigo = new TextView(BusqZona.this, null, android.R.attr.textAppearanceMedium);
    				            valueCodigo.setText(ArrayDatos[t][0]);
    				            valueCodigo.setTextColor(Color.WHITE);
    				            // The code column is fixed at 150 pixels, while the zone column
    				            // (weight 1 below) takes the remaining width.
    				            valueCodigo.setWidth(150);
    				            TableRow.LayoutParams LabelViewParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
    				            valueCodigo.setLayoutParams(LabelViewParam);
    				            
    				            //La adiciono al tablerow
    				            tr.addView(valueCodigo);

    				            //Creo el elemento celda y su contenido
    				            TextView valueZona = new TextView(BusqZona.this, null, android.R.attr.textAppearanceMedium);
    				            valueZona.setText(ArrayDatos[t][1]);
    				            valueZona.setTextColor(Color.WHITE);
    				            TableRow.LayoutParams textViewParam = new TableRow.LayoutParams (TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
    				            valueZona.setLayoutParams(textViewParam);
    				            
    				            //La adiciono al tablerow
    				            tr.addView(valueZona);
    				            
    				            //Adiciono el tablerow completo a la tabla como un registro mas
    				            tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    				            // t also sets the next row's id, so row k always gets id 5000 + k,
    				            // which mClickedListServ relies on.
    				            t++;
    				         }
    		    		}catch(Exception e){}
    		    	}
    			}
    		});
    	}catch(Exception e){
    		System.out.println("BusqZona: Error cargartabla -> " + e.getMessage());
    	}
    }

    
    //Evento clic de una zona para cargar sus datos
    private final OnClickListener mClickedListServ = new OnClickListener(){
    	public void onClick(View v){	        
    	     // Example: tapping the third row (id 5002) gives t = 2, so ArrayDatos[2][0] is the
    	     // code sent to the server.
    	     int t = v.getId() - 5000;
    		 // Ids below 5000 give a negative index and are ignored.
    		 if (t >= 0){
    			 String codZona = ArrayDatos[t][0];
    			 ClaseDatosZona HiloCargarDatosZona = new ClaseDatosZona(codZona);
    			 HiloCargarDatosZona.execute();
  	         } 
    	}
    };
    
    //Clase asincrona de consulta al servidor de los datos de la zona seleccionada
	private class ClaseDatosZona extends AsyncTask<String, Integer, String> {
		
		String codZona = "";
		private ClaseDatosZona(String _codZona){
	    	 try {
	    		 codZona = _codZona;
	    		 // The dialog is built and shown in the constructor, which runs inside the click
	    		 // handler on the UI thread before the task starts.
	    		 pd = new ProgressDialog(BusqZona.this);
	             pd.setTitle("Procesando...");
	             pd.setMessage("Espere por favor...");
	             pd.setCancelable(false);
	             pd.setIndeterminate(true);
	             pd.show();
	    	 }catch(Exception e){
	    		 System.out.println("BusqZona: Error ClaseCargarDatos -> " + e.getMessage());
	    	 }
	     }      

	     protected String doInBackground(String... params) {
	    	boolean Efectuado = CargarDatoZona(codZona);  
	    	if (pd != null && pd.isShowing()){
	             pd.dismiss();
	    	}
	    	// Only on success does the activity close, leaving the choice under DatTallerDestino;
	    	// on failure the list stays open.
	    	if (Efectuado) finish();
			return null;
	    }
	}
		
		//Clase asincrona de busqueda de zonas en el servidor y carga de la tabla
		private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
			 private ClaseCargarDatos(){
		    	 try {
		    		 pd = new ProgressDialog(BusqZona.this);
		             pd.setTitle("Procesando...");
		             pd.setMessage("Espere por favor...");
		             pd.setCancelable(false);
		             pd.setIndeterminate(true);
		             pd.show();
		    	 }catch(Exception e){
		    		 System.out.println("BusqZona: Error ClaseCargarDatos -> " + e.getMessage());
		    	 }
		     }      

		     protected String doInBackground(String... params) {
		    	// cargardatos must fill Datos before cargartabla reads it; the dismiss below
		    	// happens after the rebuild is posted, not necessarily after it runs.
		    	cargardatos();
		    	
		        //Carga la tabla con los datos disponibles en memoria
		    	cargartabla();
		    	if (pd != null && pd.isShowing()){
		             pd.dismiss();
		    	}
				return null;
		     }
		}
		
		
		//Funcion para consultar los datos de la zona y guardarlos en las preferencias
		protected boolean CargarDatoZona(String codZona){
			Comunicacion conexion = new Comunicacion(this);
			boolean Efectuado = false;
				//Comando para seleccionar variables.
				String comando = "javasis/command.asp?comando=4&dato=" + codZona;
				
				System.out.println("BusqZona: " + comando);
				
				String Datos = "";
				
				//Envio la trama de actualizacion de campos
				Datos = conexion.EnviarTrama(comando);
				
				try{
					//Resultado de la operacion
					System.out.println("BusqZona: " + Datos);
					
					// An empty reply is reported to the user as no connection to the server.
					if (Datos.compareTo("") != 0){
						
						// Field 0 is the numeric result code; fields 1 and 2 carry the zone
						// details or an error text.
						String[] ArrayDatosRep = functions.splitString(Datos, 3, "|");
						if (ArrayDatosRep.length > 0){
							//Resultado de la operacion
							int res = Integer.parseInt(ArrayDatosRep[0]);
							
							// Example: codZona "7" and reply "0|Norte|12" store "7|Norte|12" and
							// return true; reply "1|Zona inactiva" shows "Zona inactiva" and
							// returns false.
							switch (res) {
							//Cuando la operacion es satisfactoria
							case 0: mPrefs.edit().putString("DatTallerDestino", codZona + "|" + ArrayDatosRep[1] + "|" + ArrayDatosRep[2]).commit();
									Efectuado = true;
									break;
							case 1: 
							case 2: classmessage.Displayar(ArrayDatosRep[1]); Efectuado = false; break;
							// Any other code shows a fixed message and leaves Efectuado false.
							default: classmessage.Displayar("Debe ingresar un cliente valido");
												break;
							}
						}else
							classmessage.Displayar("No se obtuvo respuesta del servidor");
					}
					else
						classmessage.Displayar("No se puede conectar con el servidor");
				}
				catch(Exception e)
				{
					// A non-numeric field 0 throws here, so the method returns false without
					// showing the user anything.
					System.out.println("BusqZona: Error GuardarDatos -> " + e.getMessage());
				}
			return Efectuado;
		}

		protected void onPause() {
			super.onPause();
		}

	 protected void onDestroy() {
		 // Dismissing here keeps the dialog from staying attached to the window of an activity
		 // being destroyed.
		 if (pd != null && pd.isShowing()){
			 pd.dismiss();
	    }
	  	super.onDestroy();
	 }
}
