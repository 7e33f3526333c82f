/*
 * Records a payment document (type, series and number) for the current service. Each resume does
 * three things: it sets the title from the stored column code, starts `ClaseCargarDatos` to fetch
 * the type/series pairs for the service, and refills the number field from the intent. When the
 * pairs arrive, the screen fills the type spinner, preselects the type and series passed in the
 * intent, and then attaches a listener so later type changes rebuild the series list. Save reads
 * both spinners and the number and starts `ClaseGuardarDatos`. Its `onPostExecute` broadcasts
 * `ACTION_CLOSELISTDEST` and closes the screen when `GuardarDato` reports success.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RegistrarDocumPago  extends Activity 		
{

	public final String TAG = "MyPreferences";
	private final String ACTION_CLOSELISTDEST = "brilavan.proyectos.ACTION_CLOSELISTDEST";
	
	private SharedPreferences mPrefs; 
	private Button buttonGuardar;
	private Button buttonCerrar;
	private TextView textTitulo;
	private TextView LabelPuntDest;
	
	int colselecmultdest = 0;
	
	private ClaseMensaje classmessage = new ClaseMensaje(this); 
	private ClaseFunciones functions = new ClaseFunciones();
	private ProgressDialog pd=null;
	
	private String TipDocum = "";
	private String NumSerie = "";
	private String NumDocum = "";
	
	/**
	 * True until the first onItemSelected call, which is then consumed without rebuilding the
	 * series list.
	 */
	private boolean esCargaDatos = true;

	/**
	 * Rows returned by dblSplitString; column 0 is read as the document type and column 1 as the
	 * series. Stays null until the load finishes, and both Asignar methods do nothing while it is
	 * null.
	 */
	private String[][] ArrayDatos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		setContentView(R.layout.registrardocumpago);
		
		Bundle bundle = getIntent().getExtras();

        // The launching intent must carry extras; these three values drive the initial spinner
        // selections and number text.
        TipDocum = bundle.getString("tipdocum");
        NumSerie = bundle.getString("numserie");
        NumDocum = bundle.getString("numdocum");
			
		
		inicializar();
	}	
	
	private Spinner idCombTipDocum;
	private Spinner idCombNumSerie;
	private EditText textNumDocum;

	
	protected void inicializar() 
	{
		textTitulo = (TextView) findViewById(R.id.labelIngDato);
		buttonGuardar = (Button) findViewById(R.id.buttonGuardarDato);
		buttonCerrar = (Button) findViewById(R.id.buttonCerrar);
		LabelPuntDest = (TextView) findViewById(R.id.labelPuntDest);

		idCombTipDocum = (Spinner) findViewById(R.id.idCombTipDocum);
		idCombNumSerie = (Spinner) findViewById(R.id.idCombNumSerie);
		textNumDocum = (EditText) findViewById(R.id.textNumDocum);		
		buttonGuardar.setOnClickListener(mClicked);
		buttonCerrar.setOnClickListener(mClicked);	
		
	}
	
    private final View.OnClickListener mClicked = new View.OnClickListener() 
    {
        @Override 
        public void onClick(View v) 
        {
            switch (v.getId()) 
            {
	            case R.id.buttonGuardarDato:
	        		// A spinner with no adapter or no items has no selected item, so an empty
	        		// string is sent instead.
	        		String tipdocum = (idCombTipDocum.getSelectedItem() == null) ? "" : idCombTipDocum.getSelectedItem().toString();
	        		String numserie = (idCombNumSerie.getSelectedItem() == null) ? "" : idCombNumSerie.getSelectedItem().toString();
	        		String valor = textNumDocum.getText().toString();
	            	ClaseGuardarDatos HiloGuardarDatos = new ClaseGuardarDatos(colselecmultdest,tipdocum,numserie,valor);
					HiloGuardarDatos.execute();
	            	break;
	            case R.id.buttonCerrar:
	                RegistrarDocumPago.this.finish();
	                break;	
            }
        }
    };
	
    /**
     * Called from the save task's background thread; it returns true only when the reply's first
     * field parses to 0.
     */
    protected boolean GuardarDato(int colselec,String tipDocum, String serieDocum, String ValorAd) 
	{
    	Comunicacion conexion = new Comunicacion(this);	
		String codIngDato="";
		boolean respuesta=false;
	
		String codconductor = mPrefs.getString("idconductor", "");
		String idServSel = String.valueOf(mPrefs.getLong("idservicio",0));
		int idEstServ = mPrefs.getInt("estserv",0);		
		
		// Only column 13 maps to a tipdato code ("12"); any other column sends an empty tipdato.
		switch(colselec)
		{

			case 13:
				codIngDato="12";
				break;
		}
		// The type and series are inserted as chosen from the spinners; only the typed number is
		// percent-encoded.
		String urlquery="javasis/RegIngDato3G.asp?codconductor="+codconductor+"&idServicio="+idServSel+"&idestServ="+idEstServ+"&tipdato="+codIngDato+"&TipDocum="+tipDocum+"&SerieDocum="+serieDocum+"&dato="+Uri.encode(ValorAd);
		String buffer = conexion.EnviarTrama(urlquery);
		
		try
		{
			System.out.println(buffer);
			if (buffer.compareTo("")!=0)
			{
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");					
				if (ArrayDatos.length > 0)
				{
					// Same reply convention as the other data screens: 0 means stored, 1 or 2
					// carry a server message in the second field.
					switch (Integer.parseInt(ArrayDatos[0])) 
					{
						case 0:
							mPrefs.edit().putBoolean("cargarservicio", true).commit();
							respuesta=true;
							break;
						case 1: case 2:
							respuesta=false;
							classmessage.Displayar(ArrayDatos[1]);
							break;
						default:
							classmessage.Displayar("No se puede escribir en la base de datos");
							break;
					 }
				}
				else
					classmessage.Displayar("No se obtuvo respuesta del servidor");
			}
			else
				classmessage.Displayar("No se puede conectar con el servidor");				
		}		
		catch(Exception e)
		{
			// Parse errors land here and leave respuesta false, so the screen stays open.
			System.out.println("RegistrarSeleccion: Error GuardarDato -> " + e.getMessage());
		}
		
		return respuesta;
	   
	}
	 
	@Override
	protected void onResume() 
	{
		super.onResume();
		cargarTitAddDatos();
		
        // A new task each resume, since an AsyncTask instance can be executed only once.
        ClaseCargarDatos cargarDatos  = new ClaseCargarDatos();
        cargarDatos.execute();		
		
        // Each resume resets the number field to the intent value, replacing anything typed before
        // the screen was paused.
        textNumDocum.setText(NumDocum);
	}
	
    /**
     * Fetches the type/series pairs off the UI thread and fills the spinners in onPostExecute,
     * where touching views is allowed.
     */
    private class ClaseCargarDatos extends AsyncTask<String,Integer,String>
    {
		Comunicacion conexion = new Comunicacion(RegistrarDocumPago.this);

        String urlquery="";
        String buffer="";

         @Override
            protected void onPreExecute() 
            {
                   super.onPreExecute();
                   try
                   {
                	   // Runs on the UI thread before doInBackground, so the dialog is visible
                	   // during the request.
                	   pd = new ProgressDialog(RegistrarDocumPago.this);
                	   pd.setTitle("Procesando...");
                	   pd.setMessage("Espere por favor...");
                	   pd.setCancelable(false);
                	   pd.setIndeterminate(true);
                	   pd.show();  
                   } 

                   catch(Exception e){}

            }


        @Override 
        protected String doInBackground(String... aurl) 
        {
     		String codconductor = mPrefs.getString("idconductor", "");
    		String codvehiculo = mPrefs.getString("idvehiculo", "");
    		String idServSel = String.valueOf(mPrefs.getLong("idservicio",0));
        
    		// The query carries the service, user and vehicle ids read from preferences; none of
    		// them is encoded.
    		urlquery = "javasis/TipDocSerieDocServ.asp?idservicio="+idServSel+"&codconductor="+codconductor+"&codvehiculo="+codvehiculo;
    		buffer=conexion.EnviarTrama(urlquery); 
    		conexion=null;
    		
            return null;
        }


          @Override
              protected void onPostExecute(String result) 
              { 
                   super.onPostExecute(result);  
                   
                   // With an empty reply, the spinners keep their previous adapters and no
                   // selection is made.
                   if (buffer.compareTo("")!=0)
                   {
                	   // The row separator "\\" in Java source is a single backslash, and fields
                	   // are split on "|".
                	   ArrayDatos = functions.dblSplitString(buffer, "\\", "|");
					
     					if (ArrayDatos.length > 0)
     					{
     						 
     						// Builds the type list first, because AsignarNumSerie filters on the
     						// type spinner's current selection.
     						AsignarTipDocum();
     						
     						int t;
     		            	// Selects the type passed in the intent; if none matches, the spinner
     		            	// keeps its default first item.
     		            	for (t=0; t<idCombTipDocum.getAdapter().getCount(); t++)
     		            	{
     		            		if (idCombTipDocum.getAdapter().getItem(t).toString().compareTo(TipDocum.toString()) == 0)
     		            		{	
     		            			idCombTipDocum.setSelection(t);
     		            			break;
     		            		}	            		
     		            	}
     		            	
     		            	// Called after setSelection so the series list holds only the series
     		            	// of the preselected type.
     		            	AsignarNumSerie();
     		            	for (t=0; t<idCombNumSerie.getAdapter().getCount(); t++)
     		            	{
     		            		System.out.println(idCombNumSerie.getAdapter().getItem(t).toString());
     		            		if (idCombNumSerie.getAdapter().getItem(t).toString().compareTo(NumSerie.toString()) == 0)
     		            		{	
     		            			System.out.println(t);
     		            			
     		            			idCombNumSerie.setSelection(t);
     		            			break;
     		            		}	            		
     		            	}
     					}   
     					
                   }
                  
   				if (pd!=null && pd.isShowing())
   					pd.dismiss();   
   				
                // Attached only after the adapters and selections are set, which is why
                // esCargaDatos is needed to ignore the selection event they trigger.
                idCombTipDocum.setOnItemSelectedListener(mItemClicked);
   				
              }

    }		  
	
	// The first selection event comes from loading the data and is skipped
	private final AdapterView.OnItemSelectedListener mItemClicked = new AdapterView.OnItemSelectedListener() 
	{

		@Override
		public void onItemSelected(AdapterView<?> _parent, View _v,int _position, long _id) 
		{
			// After the first event, every type change rebuilds the series spinner and drops its
			// current series choice.
			if (esCargaDatos)
				esCargaDatos = false;
			else
				AsignarNumSerie();  
			}

		public void onNothingSelected(AdapterView<?> patern) 
		{ 
		}
	};	
  
  /**
   * Fills the type spinner with column 0 of ArrayDatos, removing repeats only when they are
   * adjacent. Rows [F,001],[F,002],[B,001] give F,B, while F,B,F rows give F,B,F; the server order
   * therefore decides the list.
   */
  public void AsignarTipDocum() 
  {
	    int t;
    	List<String> TipDocum = new ArrayList<String>();
    	String detTipDocum="";
    	
    	if (ArrayDatos!=null)
    	{
    	
	    	for (t=0; t<ArrayDatos.length;t++)
	    	{
	    		if (ArrayDatos[t][0].compareTo(detTipDocum) != 0)
	    		{
	    			TipDocum.add(ArrayDatos[t][0]);
	    			detTipDocum = ArrayDatos[t][0];
	    		}
	    	
	    	}
	    	ArrayAdapter<String> dataAdapterTipDocum = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TipDocum);
	    	dataAdapterTipDocum.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	idCombTipDocum.setAdapter(dataAdapterTipDocum);  
    	}	
   } 

  /**
   * Fills the series spinner with column 1 of every row whose type equals the selected type. With
   * rows [F,001],[F,002],[B,001] and F selected, the list is 001,002. A fresh adapter replaces the
   * old one each time.
   */
  public void AsignarNumSerie() 
  {
	    int t;
    	List<String> NumSerie = new ArrayList<String>();
    	
    	if (ArrayDatos!=null)
    	{
    		
	    	for (t=0; t<ArrayDatos.length;t++)
	    	{
	    		if (ArrayDatos[t][0].compareTo(idCombTipDocum.getSelectedItem().toString()) == 0)	    		
	    			NumSerie.add(ArrayDatos[t][1]);
	    	}
	      	ArrayAdapter<String> dataAdapterNumSerie = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, NumSerie);
	    	dataAdapterNumSerie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	idCombNumSerie.setAdapter(dataAdapterNumSerie);    		
    	}	
   } 
  
  public void cargarTitAddDatos() 
  {
	    // Only code 13 has a title here; other codes leave the layout's own title text.
	    colselecmultdest = mPrefs.getInt("colselecmultdest", 0);
	    LabelPuntDest.setText(mPrefs.getString("textoselmuldest", ""));
	   switch(colselecmultdest)
	   {
		   case 13:
			   textTitulo.setText("Documento de pago:");
			   break;

	  }
	  
	  } 

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Dismisses whichever task's dialog is still showing, so its window does not outlive the
		// activity.
		if (pd!=null && pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}
	
	
	private class ClaseGuardarDatos extends AsyncTask<String,Integer,String>  
	{
	
		int colselecmultdest = 0;
		String valor = "";
		String tipdocum = "";
		String seriedocum = "";
		
		/**
		 * Carries the result from doInBackground to onPostExecute, which runs on the UI thread.
		 */
		boolean Efectuado = false;
		
		private ClaseGuardarDatos(int _colselecmultdest, String _tipdocum,String _seriedocum, String _valor) 
		{
			colselecmultdest = _colselecmultdest;
			tipdocum = _tipdocum;
			seriedocum = _seriedocum;			
			valor = _valor;
			
			try
			{
				// Shown from the constructor on the UI thread and dismissed in onPostExecute.
				pd = new ProgressDialog(RegistrarDocumPago.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();  
			} 
			catch(Exception e)
			{
				System.out.println("ListaServicios: Error ClaseAceptarServicio -> " + e.getMessage());
			}
		     
		}
		
		@Override
		protected String doInBackground(String... params)  
		{

				Efectuado = GuardarDato(colselecmultdest,tipdocum,seriedocum,valor);
		
	            return null;
		}
		
	    @Override
	    protected void onPostExecute(String result) 
	    { 
	    	super.onPostExecute(result);  
				
			if (pd!=null && pd.isShowing())
				pd.dismiss(); 
			
	    	// On failure the message from GuardarDato has already been shown, and the screen stays
	    	// open for another attempt.
	    	if (Efectuado)
	    	{
				Intent closelistdest = new Intent(ACTION_CLOSELISTDEST);
				sendBroadcast(closelistdest);
				RegistrarDocumPago.this.finish();
			}   
	    }		
	}	  


	
}
