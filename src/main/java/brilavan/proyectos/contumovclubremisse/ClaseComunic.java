/*
 * Sends an HTTP GET to a fixed service base URL plus a relative query and returns the response
 * body as text. As an AsyncTask, doInBackground fetches params[0], stores the reply in
 * tramarespuesta, dismisses the progress dialog and notifies syncToken so a thread waiting on that
 * object can continue; EnviarTrama does the same request on the calling thread. The context, base
 * URL and last reply are static and so are shared by every instance.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClaseComunic extends AsyncTask<String, Integer, String> {
	
	/**
	 * The host comes from the system property contumov.host, with a built-in default, and every
	 * request path is appended after /servicio/.
	 */
	private static String url = "http://" + System.getProperty("contumov.host", "203.0.113.10") + "/servicio/";
	private static Context context = null;
	
	ProgressDialog pd = null;
	
	Object syncToken;
	/**
	 * Static, so the last reply from any instance overwrites the one before.
	 */
	private static String tramarespuesta = "";
		
	/**
	 * The dialog is shown only when a context is given, and the user can cancel it.
	 */
	public ClaseComunic(Context _context, Object syncToken){
		context = _context;
		this.syncToken = syncToken;
		
		try{
			if (context != null){
	    	   pd = new ProgressDialog(context);
	    	   pd.setTitle("Procesando...");
	    	   pd.setMessage("Espere por favor...");
	    	   pd.setCancelable(true);
	    	   pd.setIndeterminate(true);
	    	   pd.show();
			}
        }catch(Exception e){
        	System.out.println("Error mensaje dialogo:" + e.getMessage());
        }
	}
	
	/**
	 * Creates no dialog and no syncToken, for use through EnviarTrama.
	 */
	public ClaseComunic(){
		context = null;
	}

	@Override
	protected String doInBackground(String... params) {
		
		String urlquery = params[0];
		String res = EnviarDatos(urlquery);
        tramarespuesta = res;
        try{
           if (pd != null && pd.isShowing()){
                   pd.dismiss();
           }
				
  		   // notify requires holding the object's monitor, hence the synchronized block; it wakes
  		   // one thread waiting on syncToken.
  		   synchronized(syncToken) { syncToken.notify(); }            
        }catch(Exception e){
        	System.out.println("Error doInBackground: " + e.getMessage());
        }
		return res;
	}
	
	@Override
	protected void onPostExecute(String res) {
       
    }

	public String EnviarTrama(String urldatos) {
		// Blocks the calling thread until the reply arrives and also overwrites the shared
		// tramarespuesta.
		tramarespuesta = EnviarDatos(urldatos);
		return tramarespuesta;
	}
	
	public boolean isFinishing() {
		return false;
	}
	
	private String EnviarDatos(String urlquery){
		 URL nuevaUrl;
		 HttpURLConnection conn = null;
		 String buffer = "";
	     InputStream stream = null;
	     try {
	    	 StringBuffer sb = new StringBuffer();
	    	 nuevaUrl = new URL(url + urlquery);
	    	 conn = (HttpURLConnection) nuevaUrl.openConnection();
	    	 stream = new BufferedInputStream(conn.getInputStream());
	    	 int ch;
	         // Reads one byte at a time until read returns -1; each byte is cast directly to one
	         // char.
	         while ((ch = stream.read()) != -1) {
                 sb.append((char) ch);
	         }
	         buffer = sb.toString();
	     }catch(Exception e){
	    	 System.out.println("Error de comunicacion: " + e.getMessage());
	     }finally{
	    	 // Runs in finally so the stream and connection are released whether the read worked
	    	 // or not.
	    	 try{
	    		 if(stream != null) stream.close();
	    		 if(conn != null) conn.disconnect();
	    	 }catch(Exception e){}
	     }
		 return buffer;
	}
	
	public String getUrl(){
		return url;
	}
}
