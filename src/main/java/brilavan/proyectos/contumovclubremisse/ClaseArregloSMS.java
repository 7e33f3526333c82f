/*
 * Keeps up to five SMS texts with their timestamps both in the SQLite table MensajesSMS and in an
 * in-memory queue of rows holding id, FechaHora and Mensaje. The constructor opens or creates the
 * database file, creates the table if needed and loads rows in query order up to the limit. Insert
 * writes the table and then the array, dropping the oldest entry from both when the queue is full;
 * Pop returns the head and removes it the same way. Insert and Pop use the same busy flag and
 * wait/notify pattern as ClaseArregloGPS, while getMensaje and NumRegistros read without locking.
 */
package brilavan.proyectos.contumovclubremisse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class ClaseArregloSMS {
	private SQLiteDatabase db;
	/**
	 * Row 0 is the oldest message; column 0 holds the table id as text, which rotarlista uses to
	 * delete the matching table row.
	 */
	private String[][] ListaMensajes;
	private int numreg;
	private int cuentaBuferOcupado;
	private int MaxConsultas;
	private byte NumCampos;
	private Context context;
	
  private String MENSAJE = "";
  private String Config = "1"; 
	    
	public ClaseArregloSMS(Context _context){
		this.context = _context;
		 
		numreg = 0;
		cuentaBuferOcupado = 0;
		MaxConsultas = 5;
		NumCampos = 3;
		numreg = 0;
		db = null;
		
		ListaMensajes = new String[MaxConsultas][NumCampos];
		
		System.out.println("cargar bd");

	    try{
	   	 // db was set to null just above, so this close never runs here.
	   	 if (db != null) db.close();
		 db = context.openOrCreateDatabase("contumov_bd.db", Context.MODE_PRIVATE, null);
		 String Query = "create table if not exists MensajesSMS " +
						 "(idMensaje integer primary key autoincrement, " +
						 "FechaHora varchar, " +
						 "Mensaje varchar)"; 		    	   			    	    		     
		    
		 db.execSQL(Query);					    	 					  				    	 		    	 		 		    	 
	    }catch(SQLiteException se) {
		 System.out.println(se.getMessage()); 		 
	    }catch(Exception ex){
		   System.out.println(ex.getMessage());
	    }
	    
	    System.out.println("cargar tabla");
	    
	    //CARGO LOS DATOS EXISTENTES
		try{
			// The query has no ORDER BY, so rows load in the order SQLite returns them; with more
			// than five stored, the rest stay in the table but are not queued.
			Cursor c = db.rawQuery("SELECT idMensaje, FechaHora, Mensaje FROM MensajesSMS", null);
			if (c.getCount() > 0){
				//Selecciono solo el numero de mensajes de acuerdo al limite establecido
				if (c.getCount() <= MaxConsultas){
					numreg = c.getCount();
				}else{
					numreg = MaxConsultas;
				}
				System.out.println("num lista sms:" + numreg + "/" + c.getCount());
				c.moveToFirst();
				for (int t=0; t<numreg; t++){
					ListaMensajes[t][0] = String.valueOf(c.getInt(0));
					ListaMensajes[t][1] = c.getString(1);
					ListaMensajes[t][2] = c.getString(2);
					
					System.out.println(ListaMensajes[t][0] + " " + ListaMensajes[t][1] + " " + ListaMensajes[t][2]);
					c.moveToNext();
				}
			}
			c.close();	 		    	
	    }catch(SQLiteException se) {
	        System.out.println(se.getMessage());	       
	    }catch(Exception ex){
		    System.out.println(ex.getMessage());
	    }
	}
	
	public void closeDB() {
        try {
            Log.w("MyPreferences", "cerrando base de datos...");
            if (db != null) db.close();            
        } catch (SQLiteException se) {
            System.out.println(se.getMessage());
        }catch(Exception ex){
		    System.out.println(ex.getMessage());
	    }finally{
            // Logged in the finally block, so it appears even if close threw.
            Log.i("MyPreferences", "Base de datos cerrada");
        }
    }
	
	public synchronized void Insert(String fechaSysStr, String mensaje){
		while (cuentaBuferOcupado == 1){
             try{
                 wait();
             }catch (InterruptedException e){}
        }		
		// A full queue first loses its oldest entry from both the table and the array, so numreg
		// drops to 4 before the new message is added.
		if (numreg >= MaxConsultas){
			rotarlista();
		}
		
		cuentaBuferOcupado = 1;
		
		try {
            db.execSQL("INSERT INTO MensajesSMS " +
                    "(FechaHora, Mensaje) " +  
                    "VALUES(?, ?)", new Object[] { fechaSysStr, mensaje });
            
            //Selecciono el ultimo registro insertado para obtener su id
            Cursor c = db.rawQuery("SELECT idMensaje, FechaHora, Mensaje FROM MensajesSMS", null);
            if (c.getCount() > 0){
                c.moveToLast();
                ListaMensajes[numreg][0] = String.valueOf(c.getInt(0));            	
            }
            c.close();
            
		    ListaMensajes[numreg][1] = fechaSysStr;		
		    ListaMensajes[numreg][2] = mensaje;
			// The count grows only if the insert and id lookup ran without an exception; otherwise
			// the array slot is left unfilled.
			numreg++;			
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

		cuentaBuferOcupado = 0;
		System.out.println("Insertando mensaje: " + mensaje);

		notify();
	}
	
	public String[] getMensaje(int pos){
		// Neither checked nor locked; pos must be below numreg to get a queued message.
		return ListaMensajes[pos];
	}
	
	public synchronized String[] Pop(){
		while (cuentaBuferOcupado == 1){
            try{
                wait();
            }catch (InterruptedException e){}
       }				
		cuentaBuferOcupado = 1;
        
        String[] respuesta = new String[NumCampos];
        String[] TempSMSExtr = ListaMensajes[0];
        
        // On an empty queue slot 0 is returned as it is and no table row is deleted.
        if (numreg > 0) rotarlista();
        cuentaBuferOcupado = 0;
		notify();		
		return TempSMSExtr;
	}
	
	private void rotarlista(){
		try{
			// Removes the head's row from the table by its id; errors are ignored, so the
			// in-memory shift still happens.
			db.execSQL("DELETE FROM MensajesSMS WHERE idMensaje = " + ListaMensajes[0][0]);		
		}catch(Exception e){}
		
		int t =0;
		while (t < numreg - 1){				
			ListaMensajes[t] = ListaMensajes[t + 1];
			t++;
		}		
		ListaMensajes[numreg - 1] = new String[NumCampos];
		numreg--;	    	
	}
	
	public int NumRegistros(){
		return numreg;
	}
}
