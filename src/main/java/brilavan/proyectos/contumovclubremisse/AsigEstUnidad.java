package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Clase que permite asignar el estado de la unidad.
 */
public class AsigEstUnidad extends Activity {

	public final String TAG = "MyPreferences";

	private SharedPreferences mPrefs;

	private TextView labelEstUnida;

	private ImageButton butretroceder;
	private ImageButton butubicgpsmovil;
	private ImageButton butmensaje;

	private TableRow textEstDispon;
	private TableRow textOcupado;
	private TableRow textAccidente;
	private TableRow textRefrigerio;
	private TableRow textAvTempora;
	private TableRow textEstGrifo;
	private TableRow textServCalle;
	private TableRow textEsTrafico;

	// Objeto que procesa las tramas y datos
	private ClaseFunciones functions = new ClaseFunciones();

	// Objeto que procesa los mensajes
	private ClaseMensaje classmessage = new ClaseMensaje(this);

	/**
	 * 0 means a normal state change and 1 means rejecting a service. A missing or non-numeric
	 * "modo" extra leaves it at 0.
	 */
	private int modoAsig = 0;
	private String idServicio = "";
	
	private ProgressDialog pd = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asigestunidad);

		// Guarda el preference
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

		// Obtener los botones del form
		butretroceder = (ImageButton) findViewById(R.id.butretroceder);
		butubicgpsmovil = (ImageButton) findViewById(R.id.butgpsserv);
		butmensaje = (ImageButton) findViewById(R.id.butmensajeserv);

		labelEstUnida = (TextView) findViewById(R.id.labelestunidad);

		textEstDispon = (TableRow) findViewById(R.id.SetEstDisponible);

		textOcupado = (TableRow) findViewById(R.id.SetEstOcupado);

		textAccidente = (TableRow) findViewById(R.id.SetEstAccidente);

		textRefrigerio = (TableRow) findViewById(R.id.SetEstRrefrigerio);

		textAvTempora = (TableRow) findViewById(R.id.SetEstAvTermp);

		textEstGrifo = (TableRow) findViewById(R.id.SetEstGrifo);

		textServCalle = (TableRow) findViewById(R.id.SetServCalle);

		textEsTrafico = (TableRow) findViewById(R.id.SetTrafico);

		// Asignar eventos a los botones
		butretroceder.setOnClickListener(mClicked);
		butubicgpsmovil.setOnClickListener(mClicked);
		butmensaje.setOnClickListener(mClicked);
		textEstDispon.setOnClickListener(mClicked);
		textOcupado.setOnClickListener(mClicked);
		textAccidente.setOnClickListener(mClicked);
		textRefrigerio.setOnClickListener(mClicked);
		textAvTempora.setOnClickListener(mClicked);
		textEstGrifo.setOnClickListener(mClicked);
		textServCalle.setOnClickListener(mClicked);
		textEsTrafico.setOnClickListener(mClicked);

		// Verificar si hay mensajes nuevos
		if(mPrefs.getBoolean("mensajenuevo", false) == true)
		{butmensaje.setImageResource(R.drawable.butmensajenuevo);}
		else
		{butmensaje.setImageResource(R.drawable.butmensajeserv);}
		
		// Obtener si es modo normal o es modo de rechazo de servicio
		try
		{
		Bundle Variables = getIntent().getExtras();
		// Any failure here, such as no extras or a value that is not a number, leaves modoAsig at
		// 0 and idServicio empty.
		modoAsig = Integer.parseInt(Variables.getString("modo")); 
		idServicio = Variables.getString("idservicio"); 
		}catch(Exception e){}

		// In rejection mode "available" cannot be chosen, so that row is hidden.
		if(modoAsig == 1)
		{
		labelEstUnida.setText("Ingrese estado de rechazo de servicio ");
		textEstDispon.setVisibility(View.GONE);
		}
	}

	private final View.OnClickListener mClicked = new View.OnClickListener() {
		public void onClick(View v) {
			Class<ListaMensajesSMS> ourClass = null;
			// 0 means no state was chosen, as with the back or message buttons. Only values above
			// 0 are sent to the server.
			int estunidad = 0;

			switch (v.getId()) {
			case R.id.butretroceder:
				finish();
				break;
			case R.id.butmensajeserv:
				ourClass = ListaMensajesSMS.class;
				break;
			case R.id.SetEstDisponible:
					// Each row maps to a fixed state code that is sent as codestUnidad and stored
					// in "estunidad". Changing these numbers changes what the server receives.
					estunidad = 4;
				break;
			case R.id.SetEstOcupado:
					estunidad = 7;
				break;
			case R.id.SetEstAccidente:
					estunidad = 9;
				break;
			case R.id.SetEstRrefrigerio:
					estunidad = 3;
				break;
			case R.id.SetEstAvTermp:
					estunidad = 6;
				break;
			case R.id.SetEstGrifo:
					estunidad = 11;
				break;
			case R.id.SetTrafico:
					estunidad = 10;
				break;
			case R.id.SetServCalle:
					estunidad = 8;
				break;
			}
			
			if (ourClass != null) {
					Intent seleccion = new Intent(AsigEstUnidad.this, ourClass);
					AsigEstUnidad.this.startActivity(seleccion);
			}
			else
			{
				if(estunidad > 0)
				{
				ClaseAsigEstUnidad HiloAsigEstUnidad = new ClaseAsigEstUnidad(estunidad);
				HiloAsigEstUnidad.execute();
				}
			}
		}
	};

	/**
	 * Procesar el nuevo estado de la unidad.
	 * @param NuevESt Nuevo estado de la unidad.
	 * @return true si el servidor acepto el nuevo estado.
	 */
	private boolean ProcesarEstUnid(int NuevESt)
	{
		boolean respuesta = false;
		
		Comunicacion conexion = new Comunicacion(this);

		// Obtener los datos a enviar
		String codconductor = mPrefs.getString("idconductor", "");
		String codvehiculo = mPrefs.getString("idvehiculo", "");

		String urlquery;
		
		// Formatear la url
		if (modoAsig == 0)
		{
			urlquery = "javasis/EjecCommand.asp?comando=1&codconductor="
				+ codconductor + "&codvehiculo=" + codvehiculo
				+ "&codestUnidad=" + String.valueOf(NuevESt);
		}
		else
		{
			urlquery = "javasis/RechServ.asp?codconductor="
				+ codconductor + "&idServicio=" + idServicio
				+ "&codestUnidad=" + String.valueOf(NuevESt);
		}
		
		System.out.println(urlquery);

		// Enviar el query
		String buffer = conexion.EnviarTrama(urlquery);

		try {
			System.out.println(buffer);
			// An empty reply is taken to mean no connection. Any non-empty reply sets
			// "cargarmenu", even one reporting an error.
			if (buffer.compareTo("") != 0)
			{
				// Indicar que debe recargar el menu
				mPrefs.edit().putBoolean("cargarmenu", true).commit();
				
				// Obtener los datos de la respuesta
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");

				// Verificar el resultado
				if (ArrayDatos.length > 0)
				{
					// The first field is the result code: 0 means accepted, 1 or 2 mean the server
					// text in field 1 is shown, and anything else gives a generic message. A
					// non-numeric code is caught below and returns false.
					switch(Integer.parseInt(ArrayDatos[0]))
					{
					// Estado asignado correctamente
					case 0:
						{
							respuesta = true;
						}
						break;
						// Mensaje personalizado por un error 
						case 1:
						case 2:
							{
								respuesta = false;
								//Displayar el mensaje de error
								classmessage.Displayar(ArrayDatos[1]);
							}
						break;
	
						// Error al no conseguir insertar los datos
						default:
							classmessage.Displayar("No se puede escribir en la base de datos");
						break;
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
		} catch (Exception e) {
			System.out.println("AsigEstUnidad: Error ProcesarEstUnidad -> " + e.getMessage());
		}
		
		return respuesta;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the activity goes away so it is not left attached to a
		// destroyed window.
		if ((pd != null) && (pd.isShowing())) {
			pd.dismiss();
        }
		super.onDestroy();
	}

	/**
	 * Sends the chosen state off the UI thread. The dialog is shown in the constructor, which runs
	 * on the click thread.
	 */
	private class ClaseAsigEstUnidad extends  AsyncTask<String, Integer, String>{
		
		int estunidad = 0;
		
		private ClaseAsigEstUnidad(int _estunidad)
		{
			estunidad = _estunidad;
			
			try{
				//Mostrar el dialogo
				pd = new ProgressDialog(AsigEstUnidad.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}catch (Exception e) {
				System.out.println("AsigEstUnidad: Error ClaseAsigEstUnidad -> " + e.getMessage());
			}
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			boolean Efectuado = false;
			
			// Proceder a procesar el estado de la unidad
			if(ProcesarEstUnid(estunidad))
			{
				// Coloca el nuevo estado de la unidad
				mPrefs.edit().putInt("estunidad", estunidad).commit();
				
				// Actualiza la variable para el servicio que graba el estado de la unidad
				ServPosicionGPS.setidEstUnidad(String.valueOf(estunidad));
				
				if(modoAsig != 0)
				{// Si es por mensaje de rechazar servicio
					// On a rejection the service id is also passed on, with "9", to the GPS
					// service.
					ServPosicionGPS.setidServicio(idServicio, "9");
				}
				
				Efectuado = true;
			}
			
			if ((pd != null) && (pd.isShowing())) {
	            pd.dismiss();
	        }
			
			// The screen closes only on success, so after an error the user can pick another
			// state.
			if(Efectuado == true)
			{finish();}
			
			return null;
		}
		
	}
	
}
