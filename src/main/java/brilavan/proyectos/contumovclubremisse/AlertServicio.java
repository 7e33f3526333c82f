package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Clase que visualiza un mensaje sobre el estado de una unidad en servicio y
 * responde segun parametros predefinidos.
 */
public class AlertServicio extends Activity {

	/**
	 * Preferences file name; every screen in this package opens the same "MyPreferences" file.
	 */
	public final String TAG = "MyPreferences";
	private SharedPreferences mPrefs;
	private TextView textAlerta;
	private ProgressBar barraprogreso;
	private MediaPlayer introSong = null;
	/**
	 * Number of one-second steps and the progress bar maximum. The loop runs for contador 0 to 120
	 * inclusive, so 121 steps, about two minutes.
	 */
	private final int MAX = 120;
	private timerprogres newtimerprogres = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alertmensaje);

		// Guarda el preference
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		System.out.println("AlertServicio: iniciando alerta");
		
		// This only changes the intent object held by this activity. It does not send anything.
		getIntent().putExtra("isopen", true);
		
		// Inicializar los objetos del form
		Inicializar();
		
		// Obtenemos el parametro que indica el mensaje
		String mensajealerta = getIntent().getExtras().getString("mensajealerta");  
				
		// Asignar el mensaje correspondiente
		textAlerta.setText(mensajealerta);
		
		System.out.println("AlertServicio: Mostrando Alerta");
		
		barraprogreso.setProgress(0);
		System.out.println("AlertServicio: iniciando hilos alerta");
		
		System.out.println("AlertServicio: " + this.getTaskId());
		
		// The task is started only once per activity instance. Later lifecycle calls do not start
		// a second timer or a second sound.
		if(newtimerprogres == null)
		{
			newtimerprogres = new timerprogres();
			newtimerprogres.execute();
		}
		
		System.out.println("AlertServicio: Hilos alerta ejecutando");

	}

	private void Inicializar()
	{
		System.out.println("AlertServicio: inicializando form");
		Button butacepserv = (Button) findViewById(R.id.butAcepServ);
		butacepserv.setOnClickListener(mClicked);
		
		textAlerta = (TextView) findViewById(R.id.textAlerta);
		barraprogreso = (ProgressBar) findViewById(R.id.progressBar1);

	}
	
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.butAcepServ:
					CerrarAlerta();
			break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Obtenemos el tipo de evento
	    final int action = event.getAction();
	    
	    // En caso de producirse un evento touch igual a DOWN o MOVE la alerta se cierra
	    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
	    	CerrarAlerta();
	    }
		
		// Returning false leaves the event unconsumed. The alert still closes on the first DOWN or
		// MOVE.
		return false;
	}
	
	/**
	 * Stops the timer before finish(), so the sound loop ends and does not keep playing after the
	 * screen closes.
	 */
	private void CerrarAlerta()
	{
		try
		{
		    if(newtimerprogres != null)
			{newtimerprogres.finalizar();}
			
			finish();
		}
		catch(Exception e)
		{
			System.out.println("AlertServicio: Error cerrar sonido alerta: " + e.getMessage());
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean lbRetVal = true;

		//  Usa el boton de Retroceso  
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:		
			// Back sends the whole task to the background instead of finishing. The alert, its
			// timer and its sound stay alive, and returning true consumes the key.
			moveTaskToBack(true);
			break;
		default:
			lbRetVal = super.onKeyDown(keyCode, event);
		}

		return lbRetVal;
	}
	
	@Override
	protected void onResume() {
		// Subir el nivel al maximo
		super.onResume();
		
		//REGULAMOS EL BRillo MAXIMO AL ABRIR LA PANTALLA
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// screenBrightness ranges from 0 to 1, so full brightness applies to this window only.
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(params);

		Window window = this.getWindow ();
		//HACER QUE LA ACTIVIDAD SE MUESTRE SOBRE LA BLOQUEO DE PANTALLA.
		window.addFlags ( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD ); // DESHABILITAR KEYGUARD
		window.addFlags ( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED ); // MOSTRAR SOBRE LA PANTALLA BLOQUEADA
		window.addFlags ( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON ); // PARA ENCENDER LA PANTALLA
	}

	@Override
	protected void onRestart() {
		System.out.println("AlertServicio: reiniciando alerta");
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		if(newtimerprogres != null)
		{newtimerprogres.finalizar();}
		super.onDestroy();
	}

	private class timerprogres extends AsyncTask<String, Integer, Boolean> {

		private boolean esfin = false;
		private int contador = 0;

		protected Boolean doInBackground(String... arg0) {
			while ((contador <= MAX) && (!esfin)) {
				publishProgress(contador);

				// Restarts the sound whenever it has finished, which makes it repeat for as long
				// as the loop runs. introSong is created in onPreExecute, which runs before this
				// method.
				if (!introSong.isPlaying()) {
					introSong.start();
				}

				try {
					System.out.println("AlertServicio: " + contador);
					// Sleeps one second per step. cancel(true) from finalizar() interrupts the
					// sleep; the exception is ignored and the loop ends on the esfin check.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				contador++;
			}

			try {
				if ((introSong != null) && (introSong.isPlaying())) {
					introSong.stop();
				}
				if (introSong != null) {
					introSong.release();
				}
			} catch (Exception e) {
				System.out.println("AlertServicio: Error timeprogres -> "
						+ e.getMessage());
			}

			finish();
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			barraprogreso.setProgress(values[0].intValue());
		}

		@Override
		protected void onPreExecute() {
			barraprogreso.setMax(MAX);
			barraprogreso.setHorizontalFadingEdgeEnabled(true);

			// Stops any earlier player before creating a new one, so two alarm sounds never
			// overlap.
			if (introSong != null) {
				introSong.stop();
			}
			introSong = MediaPlayer.create(AlertServicio.this, R.raw.alarma1);

		}

		@Override
		protected void onPostExecute(Boolean result) {
		}

		/**
		 * Sets the loop flag and also interrupts the sleep, so the task stops within the current
		 * step.
		 */
		public void finalizar() {
			System.out.println("AlertServicio: Fin timeprogress");
			this.esfin = true;
			this.cancel(true);
		}
	}
}
