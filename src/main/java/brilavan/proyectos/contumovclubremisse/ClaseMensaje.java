package brilavan.proyectos.contumovclubremisse;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ClaseMensaje extends Handler {	
	 
	private String MENSAJE = "";
	private Context contexto = null;
	
	public ClaseMensaje(Context _contexto){
		contexto = _contexto;
	}
	
	public void Displayar(String mensaje) {
		this.MENSAJE = mensaje;  
		mHandler.post(ProcMensaje);
	}
	
	final Handler mHandler = new Handler();
	
	// Creamos un nuevo Runnable que será el que notifique al usuario
	 // En el se muestra el Toast
	 final Runnable ProcMensaje = new Runnable() {
	   
	  public void run() {
		  Toast.makeText(contexto, MENSAJE, Toast.LENGTH_SHORT).show();
	  }
	 };

}
