package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Clase que permite buscar y seleccionar un cliente. 
 */
public class BusqCliente extends Activity {
	
	public final String TAG = "MyPreferences";
	private SharedPreferences mPrefs;
	
	private EditText TextBusqCli;
	private ImageButton buttonBusqCli;
	
	private TableLayout tl = null;
	/**
	 * Rows from the last search, each read as [code, name]. Row ids index into this array, so it
	 * must match the rows currently shown.
	 */
	private String [][] ArrayDatos = null;
	String Datos = "";
	
	// Objeto que maneja las funciones complementarias
	private ClaseFunciones functions = new ClaseFunciones();
	
	// Objeto que procesa los mensajes
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	
	private ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Guarda el preference
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		
		setContentView(R.layout.busqcliente);
		
		inicializar();
		
	}
	
	protected void inicializar()
	{
		// Obtiene el area donde se coloca la lista de clientes
		tl = (TableLayout)findViewById(R.id.tablalistclientes);
		
		// Obtener el control de búsqueda
		TextBusqCli = (EditText)findViewById(R.id.idTextBusqCli);
		buttonBusqCli = (ImageButton)findViewById(R.id.idButBusqCli);
		buttonBusqCli.setOnClickListener(mClicked);
	}
	
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Verificar que halla ingresado algún dato
			if(TextBusqCli.getText().toString().replace(" ", "").compareTo("") != 0)
			{
				ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
				HiloCargarDatos.execute();
			}
		}
	};
	
	private void cargardatos() {
		Comunicacion conexion = new Comunicacion(this);
		
		// The text is URL-encoded, so a search for "juan perez" is sent as consulta=juan%20perez.
		String filtconsulta = Uri.encode(TextBusqCli.getText().toString());

		String urlquery = "javasis/QueryBusqueda.asp?comando=1&consulta="
				+ filtconsulta;

		Datos = conexion.EnviarTrama(urlquery);
		System.out.println("BusqCliente: " + Datos);
	}

	private void cargartabla() {

		try {
			// Views may only be changed on the UI thread, and this method is called from
			// doInBackground.
			runOnUiThread(new Runnable() {
				public void run() {

					// Old rows are removed first, so row ids always refer to the new ArrayDatos.
					tl.removeAllViews();

					if (Datos.compareTo("") != 0) {
						ArrayDatos = functions.dblSplitString(Datos, 10, 2,
								"\\", "|");
						int cantdatos = ArrayDatos.length;

						try {
							// Se detiene en la primera fila sin codigo
							for (int i = 0; i < cantdatos && ArrayDatos[i][0].compareTo("") != 0; i++) {
								// Crear el objeto TableRow y formatearlo
								TableRow tr = new TableRow(BusqCliente.this);
								
								// Asignar id a fila para utilizarlo en la seleccion del evento
					            tr.setId(5000 + i);
					            
					            // Asignar evento click para la fila
					            tr.setOnClickListener(mClickedListServ);
					            
								tr.setLayoutParams(new WindowManager.LayoutParams(
										WindowManager.LayoutParams.FILL_PARENT, 
										WindowManager.LayoutParams.WRAP_CONTENT));

								// Alternating backgrounds make it easier to tell rows apart.
								if((i % 2)==0)
								{tr.setBackgroundColor(Color.BLACK);}
								else
								{tr.setBackgroundColor(Color.DKGRAY);}
								
								// Agregar los datos y coloca el valor al label
								TextView valueCodigo = new TextView(BusqCliente.this, null,
										android.R.attr.textAppearanceMedium);
								valueCodigo.setText(ArrayDatos[i][0]);
								valueCodigo.setTextColor(Color.WHITE);
								valueCodigo.setWidth(150);

								TableRow.LayoutParams LabelViewParam = new TableRow.LayoutParams(
										TableRow.LayoutParams.WRAP_CONTENT,
										TableRow.LayoutParams.WRAP_CONTENT);
								valueCodigo.setLayoutParams(LabelViewParam);
								tr.addView(valueCodigo);
								

								// Agregar los datos y coloca el valor al label
								TextView valueCliente = new TextView(BusqCliente.this, null,
										android.R.attr.textAppearanceMedium);
								valueCliente.setText(ArrayDatos[i][1]);
								valueCliente.setTextColor(Color.WHITE);

								TableRow.LayoutParams textViewParam = new TableRow.LayoutParams(
										TableRow.LayoutParams.FILL_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
								valueCliente.setLayoutParams(textViewParam);
								tr.addView(valueCliente);

								// Colocar la fila en la tabla
								tl.addView(tr, new TableLayout.LayoutParams(
										TableLayout.LayoutParams.FILL_PARENT,
										TableLayout.LayoutParams.WRAP_CONTENT));
							}
						} catch (Exception e) {
						}
						
					}
				}

			});

		} catch (Exception e) {
			System.out.println("BusqCliente: Error cargartabla -> " + e.getMessage());
		}

	}
	
	/**
	 * Evento Click para las filas de la lista de clientes
	 */
	private final View.OnClickListener mClickedListServ = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Obtener la fila seleccionada
			int seleccion = (v.getId() - 5000);

			// A negative value means the view is not one of the list rows, so nothing is loaded.
			if(seleccion >= 0)
			{// Controlar si se obtuvo una fila valida
				
				// Obtener el codigo del cliente de la fila
				String idCliente = ArrayDatos[seleccion][0];
				
				// Proceder a cargar los datos de dicho cliente
				ClaseDatosCliente HiloDatosCliente = new ClaseDatosCliente(idCliente);
				HiloDatosCliente.execute();
			}
		}
	};
	
	/**
	 * Procesar los datos del cliente elegido.
	 * @param codCliente Codigo del cliente a buscar.
	 * @return true si se obtuvieron y guardaron los datos del cliente.
	 */
	protected boolean CargarDatoCliente(String codCliente)
	{
		Comunicacion conexion = new Comunicacion(this);
		
		boolean respuesta = false;

		// Formatear la url
		String urlquery = "javasis/command.asp?comando=3&dato="
			+ codCliente;	
		
		System.out.println("BusqCliente: " + urlquery);

		// Enviar el query
		String buffer = conexion.EnviarTrama(urlquery);

			try {
				System.out.println("BusqCliente: " + buffer);
				if (buffer.compareTo("") != 0)
				{
					// Obtener los datos de la respuesta
					String[] ArrayDatos = functions.splitString(buffer, 7, "|");

					// Verificar el resultado
					if (ArrayDatos.length > 0)
					{
						// 0 means the client was found, 1 or 2 mean the server text is shown, and
						// any other code is treated as an invalid client. A non-numeric code is
						// caught below.
						switch(Integer.parseInt(ArrayDatos[0]))
						{
						// Si se encontro el cliente
						case 0:
							{
								//Guarda los datos del cliente en el archivo preference
								mPrefs.edit().putString("DatTallerCliente", 
										codCliente + "|" + 
										ArrayDatos[1] + "|" + 
										ArrayDatos[2] + "|" + 
										ArrayDatos[3] + "|" + 
										ArrayDatos[4] + "|" + 
										ArrayDatos[5] + "|" + 
										ArrayDatos[6]).commit();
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

							// Cliente no valido
							default:
								classmessage.Displayar("Debe ingresar un cliente valido");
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
				System.out.println("BusqCliente: Error GuardarDatos -> " + e.getMessage());
			}
			
		return respuesta;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if ((pd != null) && (pd.isShowing())) {
			pd.dismiss();
        }
		super.onDestroy();
	}
	
	/**
	 * Runs the search and fills the table. The dialog is shown in the constructor on the click
	 * thread, and pd always refers to the most recently created dialog.
	 */
	private class ClaseCargarDatos extends  AsyncTask<String, Integer, String>{
		
		private ClaseCargarDatos()
		{
			try{
				//Mostrar el dialogo
				pd = new ProgressDialog(BusqCliente.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}catch (Exception e) {
				System.out.println("BusqCliente: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			cargardatos();
			
			// Mostrar los datos en pantalla
			cargartabla();
			
			if ((pd != null) && (pd.isShowing())) {
	            pd.dismiss();
	        }
			
			return null;
		}
		
	}
	
	private class ClaseDatosCliente extends  AsyncTask<String, Integer, String>{
		
		String codCliente;

		private ClaseDatosCliente(String _idCliente)
		{
			try{
				codCliente = _idCliente;
				
				//Mostrar el dialogo
				pd = new ProgressDialog(BusqCliente.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}catch (Exception e) {
				System.out.println("BusqCliente: Error ClaseCargarDatos -> " + e.getMessage());
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			boolean Efectuado = CargarDatoCliente(codCliente);
			
			if ((pd != null) && (pd.isShowing())) {
	            pd.dismiss();
	        }
			
			// Si se ha efectuado con éxito la operación cerrar
			if(Efectuado)
			{finish();}
			
			return null;
		}
	}
}
