/*
 * Screen that builds a workshop service record and sends it to a server through text queries. Each
 * of the four search fields (client, user, origin zone, destination zone) is filled in two stages.
 * First a background search fetches a list shown in a picker dialog. Then the picked row's id
 * starts a second task that fetches details and writes ids and texts back on the UI thread. The
 * picked ids live in activity fields that the key listener clears when a filled field is edited.
 * The send button checks the required picks, asks for confirmation, then sends everything with the
 * stored driver and vehicle ids and closes the screen on a zero status.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

public class ManServTaller extends Activity 
{
	/**
	 * Opened in onCreate, before any task can read the driver and vehicle ids or write the result
	 * flags.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Used as the name of the preferences file, not as a log tag.
	 */
	public final String TAG = "MyPreferences";
	private TextView labelManServicio;
	private EditText textCliente;
	private EditText textUsuario;
	private EditText textOrigen;
	private EditText textDestino;
	private EditText textNumVale;
	private RadioButton chkSelCredito;

	private ImageButton butretroceder;
	private ImageButton butubicgpsmovil;
	private ImageButton butBusqCliente;
	private ImageButton butBusqUsuario;
	private ImageButton butenvservicio;
	private ImageButton butBusqOrigen;
	private ImageButton butBusqDestino;
	private Button butEnvServT;
	
	/**
	 * Fields of the last registration reply: index 0 is the status code and index 1 the message
	 * shown for status 1 or 2.
	 */
	private String[] ArrayDatosProc;
	private boolean inicializado = false;

	/**
	 * Raw reply of the last client or user search, set on the worker thread and read later by the
	 * runnable posted to the UI thread.
	 */
	private String DatosListCliente = "";
	/**
	 * Rows parsed from DatosListCliente; column 0 of the picked row is the id passed to the
	 * details query.
	 */
	private String[][] ArrayListaClientes = null;
	private String DatosListZona = "";
	private String[][] ArrayListaZonas = null;

	/**
	 * Selection state: each id stays empty until a details reply fills it, and an empty id means
	 * nothing is picked, both for the key listener and for the send checks.
	 */
	private String Cliente = "";
	private String idCliente = "";
	private String Usuario = "";
	private String idUsuario = "";
	private String codZonaOrig = "";
	private String ZonaOrig = "";
	private String idZonaOrig = "";	
	/**
	 * Filled from field 6 of a client details reply and carried across recreation.
	 */
	private String telefono = "";
	private String ZonaDest = "";
	private String codZonaDest = "";
	private String idZonaDest = "";
	
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private ClaseFunciones functions = new ClaseFunciones();
	/**
	 * Raw reply of the registration request. CargarDatoCliente and CargarDatoZona declare a local
	 * buffer that hides this field.
	 */
	String buffer = "";
	/**
	 * Single progress dialog shared by all tasks. Each list and details task constructor replaces
	 * it, and doInBackground or onDestroy dismisses whichever one is current.
	 */
	private ProgressDialog pd = null;
	
	// Typing in a field that already holds a selection clears that selection
	private View.OnKeyListener mOnKey = new View.OnKeyListener() 
	{
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) 
	    {
	    	System.out.println(event.getAction() +" "+ idCliente);
            // Only key-down events act, and only on a field whose own id is set.
            if (event.getAction()==KeyEvent.ACTION_DOWN)
            {
                switch (v.getId()) 
                {
                // Clearing the client also clears the user, since the user search sends idCliente
                // as idempresa.
                case R.id.idTextCliente:
                	// With no client id set, typing goes on untouched, so free text can be built
                	// up before a search.
                	if (idCliente.compareTo("")==0) break;
                	idCliente = "";
                	textCliente.setText("");
                	idUsuario = "";
                	textUsuario.setText("");
		            break;
                case R.id.idTextUsuario:
                	if (idUsuario.compareTo("")==0) break;
                	idUsuario = "";
                	textUsuario.setText("");
                	break;
                case R.id.idTextOrigen:
                	if (idZonaOrig.compareTo("")==0) break;
                	idZonaOrig = "";
                	textOrigen.setText("");
                	break;
                case R.id.idTextDestino:
                	if (idZonaDest.compareTo("")==0) break;
                	idZonaDest = "";
                	textDestino.setText("");
                	break;
		        }
            }
            // Returning false leaves the key unconsumed, so the typed character still reaches the
            // field that was just emptied.
            return false;
        }
    };    
	
	/**
	 * The keyboard's search action in a field starts the same lookup as that field's search
	 * button, with the same mode number.
	 */
	private TextView.OnEditorActionListener mEdActListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) 
		{
			switch (tv.getId()) 
			{
				case R.id.idTextCliente:
					if (actionId ==EditorInfo.IME_ACTION_SEARCH)
					{
						SolicitarListaDatos(1);
					}
					break;
				case R.id.idTextUsuario:
					if (actionId ==EditorInfo.IME_ACTION_SEARCH)
					{
						SolicitarListaDatos(2);
					}
					break;
				case R.id.idTextOrigen:
					if (actionId ==EditorInfo.IME_ACTION_SEARCH)
					{
						SolicitarListaDatos(3);
					}
					break;
				case R.id.idTextDestino:
					if (actionId ==EditorInfo.IME_ACTION_SEARCH)
					{
						SolicitarListaDatos(4);
					}
					break;
			}
			// Returns true for every action, so the editor treats each one as handled, non-search
			// actions included.
			return true;
		}
	};

	/**
	 * Used by both buttons of the confirmation dialog; only BUTTON_POSITIVE starts the
	 * registration, and No just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() 
	{
	  @Override
	  public void onClick(DialogInterface dialog, int which) 
	  {
		  switch (which)
		  {
			  case DialogInterface.BUTTON_POSITIVE:
				  ClaseProcServicio HiloProcServicio = new ClaseProcServicio();
				  HiloProcServicio.execute();
				  break;
		  }
	  }
	};	
	
	private View.OnClickListener mClicked = new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
	    	switch (v.getId())
	    	{
	    		case R.id.butretroceder:
	    			finish();
	    			break;
	    		// The search buttons map to SolicitarListaDatos modes: 01 client, 02 user, 03
	    		// origin, 04 destination.
	    		case R.id.imageButton01:
	    			SolicitarListaDatos(1);
	    			break;				
	    		case R.id.imageButton02:
	    			SolicitarListaDatos(2);
	    			break;
	    		case R.id.imageButton03:
	    			SolicitarListaDatos(3);
	    			break;
	    		case R.id.imageButton04:
	    			SolicitarListaDatos(4);
	    			break;
	    		case R.id.butEnvServT:
	    			// Errors build up with leading newlines, and an empty message means every
	    			// check passed. For example, a missing origin and voucher gives "\nDebe de
	    			// seleccionar una zona de origen válido\nDebe ingresar un número de vale". The
	    			// user is not checked, so idUsuario may be sent empty.
	    			String mensaje = "";
	    			AlertDialog.Builder butalert = new AlertDialog.Builder(ManServTaller.this);
	    			if (idCliente.compareTo("") == 0)
	    			{
	    				mensaje = "Debe de seleccionar un cliente válido";
	    			}
	    			if (idZonaOrig.compareTo("") == 0)
	    			{
	    				mensaje +="\nDebe de seleccionar una zona de origen válido";
	    			}
	    			if (idZonaDest.compareTo("") == 0)
	    			{
	    				mensaje +="\nDebe de seleccionar una zona de destino válido";
	    			}
	    			if (textNumVale.getText().toString().compareTo("") == 0)
	    			{
	    				mensaje +="\nDebe ingresar un número de vale";
	    			}
	    			if (mensaje.compareTo("") == 0)
	    			{
	    				butalert.setMessage("Desea registrar el servicio de taller?").setPositiveButton("Si", dialogClickYes)
		    					.setNegativeButton("No", dialogClickYes).show();
	    			}
	    			else
	    			{
	    				// A neutral button with a null listener just closes the alert.
	    				butalert.setMessage(mensaje).setNeutralButton("Cerrar", null).show();
	    			}
			    	break;
	    	}
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // The preferences file is named by TAG, in MODE_PRIVATE. ProcesarServicio reads the
	    // driver and vehicle ids from it, and ClaseProcServicio writes flags back to it.
	    mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);		

    	// The layout must be set before inicializar, because inicializar looks up every view in
    	// it.
    	setContentView(R.layout.manservtaller);
		// Keeps the soft keyboard hidden when the screen opens, until a field is touched.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inicializar();
	}

	   /**
	    * The keys here match those read in onRestoreInstanceState one for one. Renaming a key on
	    * one side only would restore null into that field.
	    */
	   @Override
	   protected void onSaveInstanceState(Bundle outState) 
	   {
	      super.onSaveInstanceState(outState);	      
	      // Only the ids, the origin and destination data and telefono are carried across
	      // recreation. The Cliente and Usuario names stay in their fields.
	      outState.putString("idCliente", idCliente);
	      outState.putString("idUsuario", idUsuario);
	      
	      outState.putString("codZonaOrig", codZonaOrig);
	      outState.putString("ZonaOrig", ZonaOrig);
	      outState.putString("idZonaOrig", idZonaOrig);
	      
	      outState.putString("telefono", telefono);
	      
	      outState.putString("ZonaDest", ZonaDest);
	      outState.putString("codZonaDest", codZonaDest);
	      outState.putString("idZonaDest", idZonaDest);
	   }
	   
	   @Override
	   protected void onRestoreInstanceState(Bundle savedInstanceState) 
	   {
	      super.onRestoreInstanceState(savedInstanceState);
	      // Runs after onCreate has rebuilt the views, so these values replace the empty defaults
	      // set when the activity was constructed.
	      idCliente = savedInstanceState.getString("idCliente");
	      idUsuario = savedInstanceState.getString("idUsuario");
	      
	      codZonaOrig = savedInstanceState.getString("codZonaOrig");
	      ZonaOrig = savedInstanceState.getString("ZonaOrig");
	      idZonaOrig = savedInstanceState.getString("idZonaOrig");
	      
	      telefono = savedInstanceState.getString("telefono");

	      ZonaDest = savedInstanceState.getString("ZonaDest");
	      codZonaDest = savedInstanceState.getString("codZonaDest");
	      idZonaDest = savedInstanceState.getString("idZonaDest");
	  }	  
	   
	/**
	 * Binds the views and listeners. The four search fields each get both the editor listener and
	 * the key listener, so searching and clearing work the same way on each of them.
	 */
	protected void inicializar()
	{    
		textCliente = (EditText)findViewById(R.id.idTextCliente);
		textUsuario = (EditText)findViewById(R.id.idTextUsuario);
		textOrigen = (EditText)findViewById(R.id.idTextOrigen);
		textDestino = (EditText)findViewById(R.id.idTextDestino);
		textNumVale = (EditText)findViewById(R.id.textNumVale);
		
		butretroceder = (ImageButton)findViewById(R.id.butretroceder); 
		butubicgpsmovil = (ImageButton)findViewById(R.id.butgpsserv);
		
		butBusqCliente = (ImageButton)findViewById(R.id.imageButton01);
		butBusqUsuario = (ImageButton)findViewById(R.id.imageButton02);
		butBusqOrigen = (ImageButton)findViewById(R.id.imageButton03);
		butBusqDestino = (ImageButton)findViewById(R.id.imageButton04);
		butEnvServT = (Button)findViewById(R.id.butEnvServT);
		chkSelCredito = (RadioButton)findViewById(R.id.chkSelCredito);
		labelManServicio = (TextView)findViewById(R.id.labelManServicio);

    	butretroceder.setOnClickListener(mClicked);
		butubicgpsmovil.setOnClickListener(mClicked);
		butBusqCliente.setOnClickListener(mClicked);
		butBusqUsuario.setOnClickListener(mClicked);
		butBusqOrigen.setOnClickListener(mClicked);
		butBusqDestino.setOnClickListener(mClicked);
		butEnvServT.setOnClickListener(mClicked);
		
		textCliente.setOnEditorActionListener(mEdActListener);
		textUsuario.setOnEditorActionListener(mEdActListener);
		textOrigen.setOnEditorActionListener(mEdActListener);
		textDestino.setOnEditorActionListener(mEdActListener);
		
		textCliente.setOnKeyListener(mOnKey);
		textUsuario.setOnKeyListener(mOnKey);
		textOrigen.setOnKeyListener(mOnKey);
		textDestino.setOnKeyListener(mOnKey);
	}

	/**
	 * Starts a lookup task only when the field holds a character other than a space. Spaces are
	 * removed only for this test, and the full text is what gets sent. For example, "   " starts
	 * nothing, while " ana " is sent as typed, after encoding. Modes 1 and 2 map to the
	 * client-list task with 0 and 1, and modes 3 and 4 map to the zone-list task with 0 and 1.
	 */
	protected void SolicitarListaDatos(int modo)
	{
		switch (modo)
		{
	    	case 1:
	    		if (textCliente.getText().toString().replace(" ", "").compareTo("") != 0)
	    		{
	    			ClaseCargarListCli HiloCargarDatos = new ClaseCargarListCli(0);
	    			HiloCargarDatos.execute();
	    		}
	    		break;
	    	case 2:
	    		if (textUsuario.getText().toString().replace(" ", "").compareTo("") != 0)
	    		{
	    			ClaseCargarListCli HiloCargarDatos = new ClaseCargarListCli(1);
	    			HiloCargarDatos.execute();
	    		}
	    		break;
	    	case 3:
	    		if (textOrigen.getText().toString().replace(" ", "").compareTo("") != 0)
	    		{
	    			ClaseCargarListZona HiloCargarDatos = new ClaseCargarListZona(0);
	    			HiloCargarDatos.execute();
	    		}
	    		break;
	    	case 4:
	    		if (textDestino.getText().toString().replace(" ", "").compareTo("") != 0)
	    		{
	    			ClaseCargarListZona HiloCargarDatos = new ClaseCargarListZona(1);
	    			HiloCargarDatos.execute();
	    		}
	    		break;
		}
	}
	
	/**
	 * modo 0 searches clients and modo 1 searches users.
	 */
	private class ClaseCargarListCli extends AsyncTask<String, Integer, String> 
	{
		int modo;
		/**
		 * The constructor runs on the thread that creates the task, the UI thread here, so the
		 * progress dialog is up before execute is called.
		 */
		private ClaseCargarListCli(int _modo)
		{
			modo = _modo;
			try
			{
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
			catch(Exception e)
			{
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}
		@Override
		protected String doInBackground(String... params) 
		{
	    	// The network call runs here, off the UI thread; the picker is posted back to the UI
	    	// thread from inside cargarListaCliente.
	    	cargarListaCliente(modo);
			if (pd != null && pd.isShowing()) 
			{ 
				pd.dismiss(); 
			}
			return null;
		} 		
	}   	
	
	/**
	 * Same pattern for zones: modo 0 fills the origin and modo 1 the destination.
	 */
	private class ClaseCargarListZona extends AsyncTask<String, Integer, String> 
	{
		int modo = 0;
		private ClaseCargarListZona(int _modo)
		{
			modo = _modo;
			try
			{
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
			catch(Exception e)
			{
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}
		@Override
		protected String doInBackground(String... params) 
		{
	    	cargarListaZona(modo);
			if (pd != null && pd.isShowing()) 
			{ 
				pd.dismiss(); 
			}
			return null;
		} 		
	}   
	
	/**
	 * Runs on the task's worker thread. It sends the search, stores the reply, then posts a
	 * runnable that parses the reply and shows a picker. Picking a row starts ClaseDatosCliente
	 * with that row's id and the same modo.
	 */
	private void cargarListaCliente(final int modo)
	{
		Comunicacion conexion = new Comunicacion(this);
		String filtconsulta;
		String urlquery;
		
		if (modo == 0)
		{
			// The text is URL-encoded. For example, "san juan" becomes consulta=san%20juan.
			filtconsulta = Uri.encode(textCliente.getText().toString());
			urlquery = "javasis/QueryBusqueda.asp?comando=1&consulta="+filtconsulta;
		}
		else
		{
			filtconsulta = Uri.encode(textUsuario.getText().toString());
			// The user search, comando 4, also sends the current idCliente as idempresa; with no
			// client picked that parameter goes out empty.
			urlquery = "javasis/QueryBusqueda.asp?comando=4&consulta="+filtconsulta+"&idempresa="+idCliente;
		}

		// The reply is kept in a field because the anonymous runnable reads it later on the UI
		// thread.
		DatosListCliente = conexion.EnviarTrama(urlquery);
        try
        {
		    runOnUiThread(new Runnable()
		    {
		    	@Override
			    public void run() 
		    	{
		    		// An empty reply shows no picker; the task still dismisses the progress
		    		// dialog.
		    		if (DatosListCliente.compareTo("") != 0)
                    {
				        ArrayListaClientes = functions.dblSplitString(DatosListCliente, 10, 2, "\\", "|");
				        String[] LIstaClientesMsg = functions.DevolColArray(ArrayListaClientes, 1, 10);
				        new AlertDialog.Builder(ManServTaller.this)
			            .setTitle("Lista de clientes")
				        .setItems(LIstaClientesMsg, new DialogInterface.OnClickListener() 
				        	{
				               public void onClick(DialogInterface dialog, int item) 
				               {
				            	    // This local idCliente hides the field of the same name. The
				            	    // field itself is set only when the details reply arrives.
				            	    String idCliente = ArrayListaClientes[item][0];
			
							        ClaseDatosCliente HiloDatosCliente = new ClaseDatosCliente(idCliente, modo);
				            	    HiloDatosCliente.execute();
				               }
			        	}).show();
		    		}
				}
        	});
       }
       catch (Exception e)
       {
       	   System.out.println("ManSerTaller: Error cargartabla -> " + e.getMessage());
       }
	}
	
	/**
	 * Origin and destination both use comando 2 with no extra parameter; only the field the text
	 * is read from differs.
	 */
	private void cargarListaZona(final int modo)
	{
		Comunicacion conexion = new Comunicacion(this);
		String filtconsulta;

	    if (modo == 0)
		{
			filtconsulta = Uri.encode(textOrigen.getText().toString());
		}
		else
		{
			filtconsulta = Uri.encode(textDestino.getText().toString());
		}
		String urlquery = "javasis/QueryBusqueda.asp?comando=2&consulta="+filtconsulta;
		DatosListZona = conexion.EnviarTrama(urlquery);
        try
        {
		    runOnUiThread(new Runnable()
		    {
		    	@Override
			    public void run() 
		    	{
                    if (DatosListZona.compareTo("") != 0)
                    {
				        ArrayListaZonas = functions.dblSplitString(DatosListZona, 10, 2, "\\", "|");
				        String[] ListaZonasMsg = functions.DevolColArray(ArrayListaZonas, 1, 10);
				        new AlertDialog.Builder(ManServTaller.this)
			            .setTitle("Lista de clientes")
				        .setItems(ListaZonasMsg, new DialogInterface.OnClickListener() 
				        	{
				               public void onClick(DialogInterface dialog, int item) 
				               {
				            	    // The picked row's id and modo go to ClaseDatosZona, which
				            	    // uses modo to decide whether the origin or the destination
				            	    // gets filled.
				            	    String idZona = ArrayListaZonas[item][0];
			
							        ClaseDatosZona HiloDatosZona = new ClaseDatosZona(idZona, modo);
				            	    HiloDatosZona.execute();
				               }
			        	}).show();
                    }
				}
        	});
       }
       catch (Exception e)
       {
       	   System.out.println("ManSerTaller: Error cargartabla -> " + e.getMessage());
       }
	}
	
	/**
	 * Fetches the details of one picked client or user; modo is passed on unchanged from the list
	 * task.
	 */
	private class ClaseDatosCliente extends AsyncTask<String, Integer, String> 
	{
		String idCliente;
		int modo;
		private ClaseDatosCliente(String _idCliente, int _modo)
		{
			try
			{
				idCliente = _idCliente;
				modo=_modo;
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
			catch(Exception e)
			{
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}
		@Override
		protected String doInBackground(String... params) 
		{
	    	CargarDatoCliente(idCliente, modo);			
			if (pd != null && pd.isShowing()) 
			{ 
				pd.dismiss(); 
			}
			return null;
		} 		
	} 	
	
	
	/**
	 * Fetches the details of one picked zone, passing modo on so the right field is filled.
	 */
	private class ClaseDatosZona extends AsyncTask<String, Integer, String> 
	{
		String idZona;
		int modo;
		private ClaseDatosZona(String _idZona, int _modo)
		{
			try
			{
				idZona = _idZona;
				modo=_modo;
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
			catch(Exception e)
			{
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}
		@Override
		protected String doInBackground(String... params) 
		{
	    	CargarDatoZona(idZona, modo);			
			if (pd != null && pd.isShowing()) 
			{ 
				pd.dismiss(); 
			}
			return null;
		} 		
	} 	

	/**
	 * Runs on a worker thread. The reply is split on "|" with 8 requested fields. Status 0 posts
	 * the UI update and returns true, status 1 or 2 shows field 1 as the message, and any other
	 * status shows a generic message.
	 */
	protected boolean CargarDatoCliente(String _idCliente,final int modo)
	{
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		final String[] ArrayDatos;
		String urlquery = "javasis/command.asp?comando=3&dato="+_idCliente;

		System.out.println("ManServTaller: " + urlquery);
		String buffer = conexion.EnviarTrama(urlquery);
 
        try
        {
			System.out.println("ManServTaller: " + buffer);
			if (buffer.compareTo("") != 0)
			{
				ArrayDatos = functions.splitString(buffer, 8, "|");
				if (ArrayDatos.length > 0)
				{
				    // A status that is not numeric makes parseInt throw; the outer catch logs it
				    // and false is returned with no message shown.
				    switch (Integer.parseInt(ArrayDatos[0]))
				    {
					    case 0:
					   try
				        {
						    runOnUiThread(new Runnable()
						    {
						    	@Override
							    public void run() 
						    	{
							    	InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
							    	String SerValCli;
							    	
							        // Picking a client also fills the origin zone fields from the
							        // client's data, so the origin is set without a separate zone
							        // lookup. The voucher text is replaced only when the reply
							        // carries one.
							        if (modo==0)
							        {
								        Cliente = ArrayDatos[1];
								        idCliente = ArrayDatos[2];
	
								        codZonaOrig = ArrayDatos[3];
								        ZonaOrig = ArrayDatos[4];
								        idZonaOrig = ArrayDatos[5];

								        telefono = ArrayDatos[6];
								        
								        SerValCli = ArrayDatos[7];
								        
								        textCliente.setText(Cliente);
								        textOrigen.setText(ZonaOrig);
								        
								        if (SerValCli.compareTo("") != 0)
								        {
								        	textNumVale.setText(SerValCli);
								        }
								        // Hides the keyboard once the picked value is in place.
								        imm.hideSoftInputFromWindow(textCliente.getWindowToken(), 0);
							        }
							        else
							        {
								        // For a user only the name and id are read; the remaining
								        // fields of the reply are ignored.
								        Usuario = ArrayDatos[1];
								        idUsuario = ArrayDatos[2];
								        
								        textUsuario.setText(Usuario);
								        imm.hideSoftInputFromWindow(textUsuario.getWindowToken(), 0);
							        }
								}
				        	});
				       }
				       catch (Exception e)
				       {
				       	   System.out.println("ManServTaller: Error cargartabla -> " + e.getMessage());
				       }

					   // respuesta becomes true once the runnable is posted, before it has run on
					   // the UI thread.
					   respuesta = true;
					   break;
					   case 1:
					   case 2:
						   respuesta = false;
		    			   classmessage.Displayar(ArrayDatos[1]);
						   break;
					   default:
						   classmessage.Displayar("Debe ingresar un cliente valido");
				    }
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
		catch (Exception e)
		{
	    	System.out.println("ManServTaller: Error GuardarDatos -> "+e.getMessage());
		}
		return respuesta;
	}

	/**
	 * Same status protocol with 3 requested fields: status, zone name and zone id. modo 0 writes
	 * the origin and modo 1 the destination; codZonaOrig keeps whatever the client reply set.
	 */
	protected boolean CargarDatoZona(final String idZona, final int modo)
	{
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		final String[] ArrayDatos;
		String urlquery = "javasis/command.asp?comando=4&dato="+idZona;

		System.out.println("ManServTaller: " + urlquery);
		String buffer = conexion.EnviarTrama(urlquery);

       	try
        {
			System.out.println("ManServTaller: " + buffer);
			if (buffer.compareTo("") != 0)
			{
				ArrayDatos = functions.splitString(buffer, 3, "|");
				if (ArrayDatos.length > 0)
				{
				    switch (Integer.parseInt(ArrayDatos[0]))
				    {
					    case 0:
					   try
				        {
						    runOnUiThread(new Runnable()
						    {
						    	@Override
							    public void run() 
						    	{
							    	
							    	InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
	
							        if (modo==0)
							        {
							        	ZonaOrig = ArrayDatos[1];
								        idZonaOrig = ArrayDatos[2];
								        
								        textOrigen.setText(ZonaOrig);
								        imm.hideSoftInputFromWindow(textOrigen.getWindowToken(), 0);
							        }
							        else
							        {
							        	ZonaDest = ArrayDatos[1];
								        idZonaDest = ArrayDatos[2];
		
									    textDestino.setText(ZonaDest);
								        imm.hideSoftInputFromWindow(textDestino.getWindowToken(), 0);
							        }
								}
				        	});
				       }
				       catch (Exception e)
				       {
				       	   System.out.println("ManServTaller: Error cargartabla -> " + e.getMessage());
				       }				       

					   respuesta = true;
					   break;
					   case 1:
					   case 2:
						   respuesta = false;
		    			   classmessage.Displayar(ArrayDatos[1]);
						   break;
					   default:
						   classmessage.Displayar("Debe ingresar un cliente valido");
				    }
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
		catch (Exception e)
		{
	    	System.out.println("ManServTaller: Error GuardarDatos -> "+e.getMessage());
		}
		return respuesta;
	}

	/**
	 * Sends the registration and returns true only when the reply's status is 0.
	 */
	protected boolean ProcesarServicio()
	{
		Comunicacion conexion = new Comunicacion(this);
		boolean respuesta = false;
		// A missing preference is sent as an empty string.
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");

		// The credit flag is 1 when chkSelCredito is checked, otherwise 0. For example, client 12,
		// no user, origin 3, destination 7, voucher 55 and credit unchecked give
		// ...idcliente=12&idusuario=&...&idzonaorig=3&idzonadest=7&NumVale=55&escredito=0.
		String urlquery = "javasis/RegServTaller.asp?idcliente="+idCliente+"&idusuario="+idUsuario+"&codvehiculo="+codvehiculo+
				"&codconductor="+codconductor+"&idzonaorig="+idZonaOrig+"&idzonadest="+idZonaDest+"&NumVale="+textNumVale.getText()+
				"&escredito="+(chkSelCredito.isChecked()?"1":"0");

		System.out.println("ManServTaller: " + urlquery);
		buffer = conexion.EnviarTrama(urlquery);
       	try
        {
			System.out.println("ManServTaller: " + buffer);
			if (buffer.compareTo("") != 0)
			{
				// The reply is split into 2 requested fields: the status and a message.
				ArrayDatosProc = functions.splitString(buffer, 2, "|");
				if (ArrayDatosProc.length > 0)
				{
				    switch (Integer.parseInt(ArrayDatosProc[0]))
				    {
					   case 0:
						   respuesta = true;
						   break;
					   case 1:
					   case 2:
						   respuesta = false;
		    			   classmessage.Displayar(ArrayDatosProc[1]);
						   break;
					   default:
						   classmessage.Displayar("No se puede escribir en la base de datos");
				    }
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
		catch (Exception e)
		{
	    	System.out.println("ManServTaller: Error ProcesarServicio -> "+e.getMessage());
		}
		return respuesta;
	}

	/**
	 * Runs ProcesarServicio off the UI thread and closes the screen on success.
	 */
	private class ClaseProcServicio extends AsyncTask<String, Integer, String> 
	{
		private ClaseProcServicio()
		{
			try
			{
				// Reuses the shared dialog if one is already showing, and otherwise creates a new
				// one.
				if (pd == null || !pd.isShowing())
				{
					pd = new ProgressDialog(ManServTaller.this);
					pd.setTitle("Procesando...");
					pd.setMessage("Espere por favor...");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
			}
			catch(Exception e)
			{
				System.out.println("ManServTaller: Error ClaseProcServicio -> " + e.getMessage());
			}
		}
		@Override
		protected String doInBackground(String... arg0) 
		{
			// On failure the screen stays open with the picks intact, so the send can be tried
			// again.
			boolean Efectuado =  ProcesarServicio();
			if (pd != null && pd.isShowing()) 
			{ 
				pd.dismiss(); 
			}
			if (Efectuado)
			{
    			// Both flags are committed before finish, so they are stored by the time the
    			// screen closes.
    			mPrefs.edit().putBoolean("cargarmenu", true).commit();
				mPrefs.edit().putInt("esMostServ", 1).commit();
				finish();
			}
			return null;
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
	    // Dismisses a shared progress dialog that is still showing before the activity is torn
	    // down, for example when finish runs while a dialog is up.
	    if (pd!=null && pd.isShowing()) 
	    { 
	    	pd.dismiss(); 
	    }
    	super.onDestroy();
	}
}
