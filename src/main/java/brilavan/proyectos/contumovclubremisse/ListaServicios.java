/*
 * Lists the services the server reports for the idconductor and idvehiculo kept in shared
 * preferences, and lets the user accept or reject the first one. Whenever the activity resumes,
 * ClaseCargarDatos downloads the reply into Datos off the UI thread, and onPostExecute draws it as
 * table rows. A tap on the first row opens the accept/reject dialog only when no idservicio is
 * stored. The positive choice starts ClaseAceptarServicio, which registers the acceptance, saves
 * state in preferences and ServPosicionGPS, and closes the activity on success. The field pd is
 * replaced by each task and checked in onDestroy.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

public class ListaServicios extends Activity {

	/**
	 * Preferences file name; the same "MyPreferences" store is opened by ReceiverBoot, so both
	 * read the same keys.
	 */
	public final String TAG = "MyPreferences";
	private SharedPreferences mPrefs;
	private ClaseFunciones functions= new ClaseFunciones();	
	private ClaseMensaje classmessage;
		
	/**
	 * Last reply from the list request. An empty value means nothing to show, and the table is
	 * left empty.
	 */
	private String Datos="";
	/**
	 * Rows parsed from Datos: column 0 is the id sent on accept, and columns 1 to 4 go to the
	 * labels. It is null until a non-empty reply arrives.
	 */
	private String[][] ArrayDatosServ =null;
	/**
	 * Id taken from the first row when it is tapped; used by the accept request, the reject intent
	 * and the post-accept state updates.
	 */
	private String idServSelec="";
	/**
	 * Progress dialog of the latest task; building a new task overwrites it, so onDestroy only
	 * sees the most recent one.
	 */
	private ProgressDialog pd = null;
	
	private ImageButton butactualizdat,butretroceder,butubicgpsmovil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs= getSharedPreferences(TAG, MODE_PRIVATE);

		setContentView(R.layout.listaservicios);
		
		classmessage= new ClaseMensaje(this);
		
		inicializar();
 
		
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Every return to the foreground, including coming back from AsigEstUnidad, triggers a
		// reload. A new task is built each time because an AsyncTask runs only once.
		ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
		HiloCargarDatos.execute();		
		
	}



	private void inicializar()
    {
    	butactualizdat =(ImageButton)findViewById(R.id.butactualizdat);
    	butretroceder =(ImageButton)findViewById(R.id.butretroceder);
    	butubicgpsmovil =(ImageButton)findViewById(R.id.butgpsserv);
    	
    	// One shared listener serves all three buttons and switches on the view id.
    	butretroceder.setOnClickListener(mClicked);
    	butubicgpsmovil.setOnClickListener(mClicked);
    	butactualizdat.setOnClickListener(mClicked);
    	
        
    }
	
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.butretroceder:
				finish();
				break;
			case R.id.butactualizdat:
				// The refresh button calls onResume, which starts a new load and redraw.
				onResume();
				break;
			}
		}
	};	
	
	/**
	 * Executed from ClaseCargarDatos.doInBackground; the synchronous request result goes into
	 * Datos for cargartabla. Absent ids are sent as empty strings.
	 */
	private void cargardatos()
	{		
		Comunicacion conexion=new Comunicacion(this);
		
		String idconductor=mPrefs.getString("idconductor", "");
		String idvehiculo=mPrefs.getString("idvehiculo", "");
		String urlquery="JavaSis/ServPend.asp?codconductor="+idconductor+"&codvehiculo="+idvehiculo;
		
		Datos=conexion.EnviarTrama(urlquery);
		System.out.println(Datos);
				
	}
	
	private void cargartabla(){
				
		TableLayout layoutListServ =(TableLayout) findViewById(R.id.tablalistservicios);
		// Clearing first makes each load replace the table rather than add rows beneath the old
		// ones.
		layoutListServ.removeAllViews();
				
		if(Datos.compareTo("")!=0)
		{
			// Breaks the reply on the backslash and pipe separators into a two-dimensional array;
			// every drawn row reads columns 0 to 4.
			ArrayDatosServ=functions.dblSplitString(Datos,"\\", "|");
			
			ViewGroup newView ;
			
			int cantdatos= ArrayDatosServ.length;
			
			TextView labelFechaHora;
			TextView labelCliente;
			TextView labelDireccion;
				
			// A thrown exception, for example from a row shorter than five columns, ends the loop
			// quietly and keeps rows added so far.
			try{
				// Ends at the array's end or at the first row with an empty column 0, so blank
				// trailing rows are skipped.
				for(int i=0;i<cantdatos && ArrayDatosServ[i][0].compareTo("")!=0;i++)
				{
					newView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.baselistservdisp,layoutListServ,false);
						
					//buscar objeto a actualizar
					labelFechaHora = (TextView)newView.findViewById(R.id.labelFechaHora);
					labelCliente = (TextView)newView.findViewById(R.id.labelUsuario);
					labelDireccion = (TextView)newView.findViewById(R.id.labelDireccion);
					
					// The label shows columns 1 and 2 separated by a space, e.g. "A" and "B"
					// become "A B".
					labelFechaHora.setText(ArrayDatosServ[i][1]+" "+ArrayDatosServ[i][2]);
					labelCliente.setText(ArrayDatosServ[i][3]);
					labelDireccion.setText(ArrayDatosServ[i][4]);
						
					// Row i gets id 5000 + i; the row listener subtracts 5000 to get i back,
					// giving 0 for the first row.
					newView.setId(5000+i);//asigno un identificador a cada layout: 5000 + contador
										
					// Only the first row is made clickable and coloured, which limits the choice
					// to the first listed service.
					if(i==0)
					{
						newView.setOnClickListener(mClickedListServ);
						labelFechaHora.setTextColor(Color.YELLOW);
						labelCliente.setTextColor(Color.CYAN);
						
					}
					layoutListServ.addView(newView);
					
				}
			}
			catch(Exception ex){
				
			}			
		}//fin compare return
	}//fin cargar tabla
	
	private final View.OnClickListener mClickedListServ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only row 0 carries this listener and its id is 5000, so idtabla is 0 on every click
			// handled here.
			int idtabla=v.getId()-5000;
					
				if(idtabla==0)//posición 0
				{
					// A non-zero stored idservicio blocks a new choice; 0, also returned when the
					// key is absent, lets the dialog open.
					long idservicio = mPrefs.getLong("idservicio", 0);
					
					if(idservicio==0)
					{
						// The first row's column 0 becomes the service id used by the dialog
						// actions.
						idServSelec=ArrayDatosServ[0][0];
						SelecServicio();
					}
					else//hay un servicio en proceso
					{
						
						AlertDialog.Builder butalert = new AlertDialog.Builder(ListaServicios.this);
				    	
				    	butalert.setMessage("Tiene un servicio en proceso. Finalice el servicio")
				    	.setNeutralButton("Cerrar", null).show();
				    	butalert.create();
						
					}
										
				}
		}
	};
	
	protected void SelecServicio()
	{
		// With esnegRechServ not 0, the Rechazar button is left out and only accept or cancel
		// remain.
		int esnegRechServ=mPrefs.getInt("esnegRechServ",0);
		
		if(esnegRechServ==0)
		{
			new AlertDialog.Builder(this)
	    	.setMessage("Desea aceptar o rechazar el servicio?")
	    	.setPositiveButton("Aceptar", dialogClickYes)
	    	.setNegativeButton("Rechazar", dialogClickYes)
	    	.setNeutralButton("Cancelar", dialogClickYes)
	    	.show();
	    }
		else
		{
			new AlertDialog.Builder(this)
	    	.setMessage("Desea aceptar el servicio?")
	    	.setPositiveButton("Aceptar", dialogClickYes)
	    	.setNeutralButton("Cancelar", dialogClickYes)
	    	.show();
			
		}
	}
	
	
	/**
	 * Receives every button of the choice dialog; Cancelar, the neutral button, matches no case
	 * and just closes it.
	 */
	DialogInterface.OnClickListener dialogClickYes=new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:
				ClaseAceptarServicio HiloAcepServicio = new ClaseAceptarServicio();
				HiloAcepServicio.execute();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				
				// Rejection opens AsigEstUnidad with modo "1" and the selected id; the list
				// reloads in onResume afterwards.
				Intent seleccion = new Intent(ListaServicios.this,AsigEstUnidad.class);
				seleccion.putExtra("modo", "1");
				seleccion.putExtra("idservicio", idServSelec);
				
				startActivity(seleccion);
				
				break;
			}
		}
	};
	
	/**
	 * Posts the acceptance of idServSelec with the stored idconductor, idvehiculo and idequipocel,
	 * returning true only for result code 0. It runs inside ClaseAceptarServicio.doInBackground,
	 * off the UI thread.
	 */
	protected boolean AceptarServicio()
    {
    	Comunicacion conexion = new Comunicacion(this);
    	
    	boolean respuesta;
    	respuesta=false;
    	
    	String codconductor=mPrefs.getString("idconductor", "");//obtenemos el id del conductor
	    String codvehiculo=mPrefs.getString("idvehiculo", "");//id del vehículo
	    // Stored as a long; sent as "0" when the key is missing.
	    String idequipocel=String.valueOf(mPrefs.getLong("idequipocel", 0));
	    
    	String urlquery="javasis/RegServicio.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+"&idServicio="+idServSelec+"&idequipocel="+idequipocel+"&idestServ=7";
    	System.out.println(urlquery);
    	
		String buffer=conexion.EnviarTrama(urlquery);	
		try{
			System.out.println(buffer);
			
			if (buffer.compareTo("")!=0)
			{
				// Written for every non-empty reply before the result code is read, so cargarmenu
				// is set even when acceptance is refused.
				mPrefs.edit().putBoolean("cargarmenu", true).commit();//cargar menu de navegación
				
				// Field 0 is the numeric result code, and field 1 is the message displayed for
				// codes 1 and 2.
				String[] ArrayDatos=functions.splitString(buffer, 2, "|");
				if (ArrayDatos.length>0)
				{
					
					// If field 0 is not a number, parseInt throws, the catch logs it, and false is
					// returned.
					switch (Integer.parseInt(ArrayDatos[0]))
					{	
						case 0://operación satisfactoria		
								respuesta=true;
							break;
						case 1://condiciones no validadas
								respuesta=false;
								classmessage.Displayar(ArrayDatos[1]);
							break;
						case 2://condiciones no validadas
								respuesta=false;
								classmessage.Displayar(ArrayDatos[1]);
							break;
						// Codes other than 0, 1 and 2 show a generic message, and the result stays
						// false.
						default:
								classmessage.Displayar("No se puede escribir en la base de datos");
							break;
						
					}//fin switch
				}
				else
				{
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			}
			else
			{
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		}
		catch(Exception ex){
			System.out.println("ListaServicios: Error AceptarServicio -> "+ex.getMessage());
		}
		
		return respuesta;
    }//fin funcion AceptarServicio
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		
		// A progress dialog still showing is dismissed before super.onDestroy so it does not
		// outlive the activity window.
		if ( pd!=null && pd.isShowing() ){
	        pd.dismiss();
	    }
		super.onDestroy();
	}


	/**
	 * Runs the acceptance in the background; its constructor shows the progress dialog as the task
	 * is created, ahead of execute.
	 */
	private class ClaseAceptarServicio extends AsyncTask<String,Integer,String> {
		 
		private ClaseAceptarServicio()
		{
			try {
				pd = new ProgressDialog(ListaServicios.this);
		        pd.setTitle("Procesando...");
		        pd.setMessage("Espere por favor...");
		        pd.setCancelable(false);
		        pd.setIndeterminate(true);
		        pd.show();
	        } catch (Exception e) {
	        	System.out.println("ListaServicios: Error ClaseAceptarServicio -> "+e.getMessage());
	        }
		}
		 
	    @Override
	    protected String doInBackground(String... arg0) {
	    	boolean Efectuado;
	    	Efectuado=AceptarServicio();
	    	            
	        // The dialog closes regardless of the result.
	        if ( pd!=null && pd.isShowing() ){
		        pd.dismiss();
		    }    
	        
	        // On success it saves estserv 8, estunidad 2 and esMostServ 1, gives ServPosicionGPS
	        // the id and those values, then finishes. A failed acceptance leaves the screen and
	        // list unchanged.
	        if (Efectuado)
	        {
	        	mPrefs.edit().putInt("estserv",8).commit();//se acepto el servicio
				mPrefs.edit().putInt("estunidad",2).commit();//apunta a viaje
			
				//carga servicio gps
				ServPosicionGPS.setidServicio(idServSelec,"8");
				ServPosicionGPS.setidEstUnidad("2");
				
				mPrefs.edit().putInt("esMostServ",1).commit();
				
	        	finish();//finaliza la actividad
	        }
	        
	        return null;
	        
	    }//fin metodo doinbackground
	}
	
	/**
	 * Loads the list: the fetch runs in doInBackground, and table drawing plus dialog dismissal
	 * run in onPostExecute on the UI thread.
	 */
	private class ClaseCargarDatos extends AsyncTask<String,Integer,String> {
		 
		private ClaseCargarDatos()
		{
			try {
				pd = new ProgressDialog(ListaServicios.this);
		        pd.setTitle("Procesando...");
		        pd.setMessage("Espere por favor...");
		        pd.setCancelable(false);
		        pd.setIndeterminate(true);
		        pd.show();
	        } catch (Exception e) {
	        	System.out.println("ListaServicios: Error ClaseCargarDatos -> "+e.getMessage());
	        }
		}
		 
	    @Override
	    protected String doInBackground(String... params) {
	    	cargardatos();	    	
	        return null;
	    }//fin metodo doinbackground
	    
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        	        
	        // Rows are drawn before the dialog is dismissed, so the list is complete once it
	        // disappears.
	        cargartabla();			

	        if ( pd!=null && pd.isShowing() ){
		        pd.dismiss();
		    }
	    }//fin metodo postexecute
	}
}
