/*
 * Lets the user type one extra value for the currently selected destination and sends it to the
 * server. `onResume` reads the column code `colselecmultdest` from the shared preferences, and
 * that code sets the title and any prefilled text. The Save button captures the typed text and
 * starts `ClaseGuardarDatos`. Its background step calls `GuardarDato`, which builds a query from
 * stored ids and sends it through `Comunicacion`. A reply code of 0 sets the "cargarservicio"
 * flag, broadcasts `ACTION_CLOSELISTDEST` and closes the screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RegistrarDatos  extends Activity 		
{

	public final String TAG = "MyPreferences";
	/**
	 * Action of the broadcast sent after a save the server accepts.
	 */
	private final String ACTION_CLOSELISTDEST = "brilavan.proyectos.ACTION_CLOSELISTDEST";
	
	private SharedPreferences mPrefs; 
	private Button buttonGuardar;
	private Button buttonCerrar;
	private TextView textTitulo;
	private EditText editIngDato;
	private TextView LabelPuntDest;
	
	/**
	 * Column code refreshed from preferences on every resume; it picks both the title text and the
	 * tipdato code sent to the server.
	 */
	int colselecmultdest = 0;
	
	/**
	 * Picks the endpoint in GuardarDato: "1" uses RegIngDato3G.asp and "3" uses RegIngDatoMSM.asp.
	 */
	String tipModifServ = "1";

	private ClaseMensaje classmessage = new ClaseMensaje(this); 
	private ClaseFunciones functions = new ClaseFunciones();
	private ProgressDialog pd=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		setContentView(R.layout.registrardatos);
		
		Bundle extras = getIntent().getExtras();
		// When the intent has no extras, the lookup throws, the exception is swallowed and the
		// default "1" stays.
		try
		{
			tipModifServ = extras.getString("tipModifServ"); 
		}
		catch (Exception e)
		{
			
		}
		
		inicializar();
	}	
	
	protected void inicializar() 
	{
		textTitulo = (TextView) findViewById(R.id.labelIngDato);
		buttonGuardar = (Button) findViewById(R.id.buttonGuardarDato);
		buttonCerrar = (Button) findViewById(R.id.buttonCerrar);
		editIngDato = (EditText) findViewById(R.id.editIngDatos);
		LabelPuntDest = (TextView) findViewById(R.id.labelPuntDest);
		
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
	        		String valor = editIngDato.getText().toString();
	            	// The text and column code are read here on the UI thread, so the task works
	            	// on a snapshot and never touches the views for them.
	            	ClaseGuardarDatos HiloGuardarDatos = new ClaseGuardarDatos(colselecmultdest,valor);
					HiloGuardarDatos.execute();
	            	break;
	            case R.id.buttonCerrar:
	                RegistrarDatos.this.finish();
	                break;	
            }
        }
    };
 
    /**
     * Runs on the task's background thread and returns true only when the server's first reply
     * field is 0; empty replies, other codes and parse errors all return false.
     */
    protected boolean GuardarDato(int colselec,String ValorAd) 
	{
    	Comunicacion conexion = new Comunicacion(this);
    	String urlquery = "";		
		String codIngDato="";
		boolean respuesta=false;
	
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");

		String idServSel = String.valueOf(mPrefs.getLong("idservicio",0));
		int idEstServ = mPrefs.getInt("estserv",0);		
		long idPuntDest = mPrefs.getLong("idPuntDestMultDest",0);
		
		// Translates the column code into the server's tipdato code, e.g. column 4 (titled
		// Estacionamiento) is sent as "2". Any other column leaves it empty.
		switch(colselec)
		{
			case 3:
				codIngDato="1";
				break;
			case 4:
				codIngDato="2";
				break;
			case 6:
				codIngDato="4";
				break;
			case 99:
				codIngDato="5";
				break;
		}
		
		switch(Integer.parseInt(tipModifServ))
		{
			case 1:
				// Only the typed value goes through Uri.encode, so spaces or '&' in it cannot
				// split the query string.
				urlquery="javasis/RegIngDato3G.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+"&idServicio="+idServSel+"&idestServ="+idEstServ+"&idpuntdest="+idPuntDest+"&tipdato="+codIngDato+"&dato="+Uri.encode(ValorAd);
				break;		
			case 3:
				urlquery="javasis/RegIngDatoMSM.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+"&idServicio="+idServSel+"&idestServ="+idEstServ+"&idpuntdest="+idPuntDest+"&tipdato="+codIngDato+"&dato="+Uri.encode(ValorAd);
			break;		
		
		
		}
		System.out.println(urlquery);
		String buffer = conexion.EnviarTrama(urlquery);
		
		try
		{
			System.out.println(buffer);
			// An empty reply is treated as a failed connection rather than as a server answer.
			if (buffer.compareTo("")!=0)
			{
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");					
				if (ArrayDatos.length > 0)
				{
					// A non-numeric first field throws here and is caught below, leaving respuesta
					// false.
					switch (Integer.parseInt(ArrayDatos[0])) 
					{
						case 0:
							// commit() writes synchronously, so the flag is stored before this
							// method returns.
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
			System.out.println("RegistrarDatos: Error GuardarDatos -> " + e.getMessage());
		}
		
		return respuesta;
	   
	}
	 
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every resume, so the title and field follow whatever column was last stored in
		// preferences.
		cargarTitAddDatos();

	}
	
  public void cargarTitAddDatos() 
  {
	    colselecmultdest = mPrefs.getInt("colselecmultdest", 0);
	    LabelPuntDest.setText(mPrefs.getString("textoselmuldest", ""));
	   switch(colselecmultdest)
	   {
		   case 3:
			   editIngDato.setText("");
			   textTitulo.setText("Peaje:");
			   break;
		   case 4:
			   editIngDato.setText("");
			   textTitulo.setText("Estacionamiento:");
			   break;			   
		   case 6:
			   editIngDato.setText("");
			   textTitulo.setText("Tiemp espera(min):");
			   break;		
		   case 99:
			   // Only the voucher case prefills the field, from the stored "numvale"; the other
			   // cases clear it.
			   editIngDato.setText(mPrefs.getString("numvale", ""));
			   textTitulo.setText("Número de vale:");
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
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed first.
		if (pd!=null && pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}
	
	
	private class ClaseGuardarDatos extends AsyncTask<String,Integer,String>  
	{
	
		/**
		 * Shadows the activity's field so the task keeps the column code from the moment Save was
		 * pressed.
		 */
		int colselecmultdest = 0;
		String valor = "";
		
		private ClaseGuardarDatos(int _colselecmultdest, String _valor) 
		{
			colselecmultdest = _colselecmultdest;
			valor = _valor;
			
			try
			{
				// The dialog is created in the constructor, which runs on the UI thread before
				// execute().
				pd = new ProgressDialog(RegistrarDatos.this);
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

				boolean Efectuado = GuardarDato(colselecmultdest,valor);
		
				if (pd != null && pd.isShowing())
					pd.dismiss();
				
				// On failure the screen stays open with the typed value, so the user can retry
				// after the message.
				if (Efectuado)
				{
					Intent closelistdest = new Intent(ACTION_CLOSELISTDEST);
					sendBroadcast(closelistdest);
					RegistrarDatos.this.finish();
				}

				
			return null;
		}
		
	
	}	  
 

	
}
