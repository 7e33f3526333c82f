/*
 * Keeps up to 100 GPS fixes of 18 text fields each in a fixed array used as a queue, oldest first,
 * shared between threads. Insert appends at numreg, Pop returns row 0 and shifts the rest down,
 * and ActTiempoEspera rewrites field 13 of the newest row. These three are synchronized, wait
 * while the cuentaBuferOcupado flag is 1, set it around their work and call notify when done. When
 * the array is full, Insert drops the oldest row first so the new fix still fits.
 */
package brilavan.proyectos.contumovclubremisse;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ClaseArregloGPS {
	private String[][] ListaGPS;
	private int numreg;
	/**
	 * 1 while a method is changing the queue; every public method waits while it is 1.
	 */
	private int cuentaBuferOcupado;
	private int MaxConsultas;
	private byte NumCampos;
	private Context context;
	
	/**
	 * ProcMensaje shows MENSAJE as a Toast when it is posted to this handler, which is bound to
	 * the thread that created the object.
	 */
	final Handler mHandler = new Handler();
    final Runnable ProcMensaje = new Runnable(){
    	public void run(){
    		Toast.makeText(context, MENSAJE, Toast.LENGTH_SHORT).show();
    	}
    };
    private String MENSAJE = "";
    private String Config = "1"; 
	    
	public ClaseArregloGPS(Context _context){
		this.context = _context;
		 
		numreg = 0;
		cuentaBuferOcupado = 0;
		MaxConsultas = 100;
		NumCampos = 18;
		numreg = 0;  
		
		ListaGPS = new String[MaxConsultas][NumCampos];
	}
	
	public synchronized void Insert(String fechaSysStr, String TipoSolicitud, String Latitud, String Longitud, String Altitud, float VelocidProm, String NumSatelites, double PresLatLong, String OrientGrad, String strDifHoras, String idServicio, String idEstServ, String idEstUnidad){
		while (cuentaBuferOcupado == 1){
             try{
                 wait();
             }catch (InterruptedException e){}
        }				
		cuentaBuferOcupado = 1;
		
		// With 100 rows stored the oldest is dropped, so numreg becomes 99 and the new fix goes
		// into slot 99.
		if (numreg >= MaxConsultas){
			rotarlista();
		}
		
		// Fields 7, 8, 11 and 12 are not set here and stay null, since a slot at numreg is always
		// a fresh row.
		ListaGPS[numreg][0] = TipoSolicitud;
		ListaGPS[numreg][1] = Latitud;
		ListaGPS[numreg][2] = Longitud;
		ListaGPS[numreg][3] = Altitud;
		ListaGPS[numreg][4] = String.valueOf(VelocidProm);
		ListaGPS[numreg][5] = NumSatelites;
		ListaGPS[numreg][6] = String.valueOf(PresLatLong);
		ListaGPS[numreg][9] = fechaSysStr;
		ListaGPS[numreg][10] = OrientGrad;
		ListaGPS[numreg][13] = strDifHoras;
		ListaGPS[numreg][14] = "";
		ListaGPS[numreg][15] = idServicio;
		ListaGPS[numreg][16] = idEstServ;
		ListaGPS[numreg][17] = idEstUnidad;
		
		numreg++;					
		
		cuentaBuferOcupado = 0;
		System.out.println("CLASSARRGPS: Insertando posicion: " + numreg + "> " + Latitud + ", " + Longitud);
		Displayar("Insertando: " + numreg + "> " + Latitud + ", " + Longitud);

		notify();
	}
	
	public synchronized boolean ActTiempoEspera(String TiempoEspera){
		boolean respuesta = false;
		while (cuentaBuferOcupado == 1){
             try{
                 wait();
             }catch (InterruptedException e){}
        }				
		cuentaBuferOcupado = 1;
		
		if (numreg > 0){
			// numreg - 1 is the newest row; field 13 is where Insert stored strDifHoras, so this
			// replaces it, and nothing changes when the queue is empty.
			ListaGPS[numreg - 1][13] = TiempoEspera;
			respuesta = true;
			System.out.println("CLASSARRGPS: Actualizando tiempo espera: " + numreg + "> " + TiempoEspera);
			Displayar("Insertando tiempo espera: " + numreg + "> " + TiempoEspera);
		}else
			System.out.println("CLASSARRGPS: No hay posgps guardadas" + numreg + "> " + TiempoEspera);
	
		cuentaBuferOcupado = 0;
		notify();
		return respuesta;
	}
	
	public synchronized String[] Pop(){
		while (cuentaBuferOcupado == 1){
            try{
                wait();
            }catch (InterruptedException e){}
       }				
		cuentaBuferOcupado = 1;
        
        String[] respuesta = new String[NumCampos];
        String[] TempGPSExtr = ListaGPS[0];
        
        // On an empty queue the row of nulls in slot 0 is returned and the count stays 0.
        if (numreg > 0) rotarlista();
        cuentaBuferOcupado = 0;
		notify();		
		return TempGPSExtr;
	}
	
	private void rotarlista(){
		int t =0;
		// Example: with numreg 3, rows 1 and 2 move to 0 and 1, slot 2 gets an empty row and
		// numreg becomes 2; callers must ensure numreg is at least 1.
		while (t < numreg - 1){				
			ListaGPS[t] = ListaGPS[t + 1];
			t++;
		}			
		ListaGPS[numreg - 1] = new String[NumCampos];
		numreg--;	    	
	}
	
	public synchronized int NumRegistros(){
		while (cuentaBuferOcupado == 1){
            try{
                wait();
            }catch (InterruptedException e){}
       }	
		// Waits for the flag but does not set it, so the count can change right after it is read.
		return numreg;
	}
	    
	    private void Displayar(String mensaje){
	    	// With Config "1" messages are stored; "0" would leave MENSAJE unchanged.
	    	if (Config.compareTo("0") != 0){
	    		this.MENSAJE = mensaje;
	    	}
	    }
}
