/*
 * Sends GET requests to an application server whose address is built from the MyPreferences shared
 * preferences, and keeps that address current. The constructor joins the stored host with the
 * stored path. When the address is not fixed and either a refresh flag is set or no host is
 * stored, it first asks a registration service for a new host. EnviarDatos performs each request,
 * and any exception sets the refresh flag so the next Comunicacion built looks the host up again.
 * taskEnvio runs the same request on a background thread and signals a waiting thread through a
 * shared lock object.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Comunicacion {
	
	public final String TAG = "MyPreferences";
	
	private String url = "";
	private String tramarespuesta = "";
	private SharedPreferences mPrefs;	
	private Context context = null;
	/**
	 * Reads the preferences and may call devolverNewIP, so construction itself can do network
	 * work.
	 */
	public Comunicacion(Context _context) {
		context = _context;
		mPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Boolean esipfijo = mPrefs.getBoolean("esipfijo", true);
		url = mPrefs.getString("urlaplicativo", null);
		String IP = mPrefs.getString("host", "");
		if (!esipfijo) {
			// The flag is stored as a string; a missing value counts as "0", and a non-numeric one
			// throws NumberFormatException.
			int essolicitarnuevaip = Integer.parseInt(mPrefs.getString("essolicitarnuevaip", "0"));
			if (essolicitarnuevaip > 0 || IP.compareTo("") == 0) {
				String nuevaIp = devolverNewIP();
				// The host is replaced only when the service returns something non-empty and
				// different, and the flag is cleared only then, so a failed lookup is retried on
				// the next construction.
				if (nuevaIp.compareTo("") != 0 && nuevaIp.compareTo(IP) != 0) {
					mPrefs.edit().putString("host", nuevaIp).commit();
					mPrefs.edit().putString("essolicitarnuevaip", "0").commit();
					IP = nuevaIp;
				}
			}
		}
		this.url = "http://" + IP + url;
	}
	
	//modo sincrono
	public String EnviarTrama(String urldatos){
		// Blocks the calling thread for the whole request and also keeps the answer in
		// tramarespuesta, which taskEnvio writes too.
		tramarespuesta = EnviarDatos(urldatos);
		return tramarespuesta;
	}
	
	public boolean isFinishing() {
		return false;
	}
	
	private String EnviarDatos(String urlquery){
		   HttpURLConnection c = null;
		   InputStream is = null; 
		   String buffer = "";
		   boolean isErrorEscritura = false;

    	   try {
    		   
    		   // The query is appended as given, with no encoding, so it must already be valid URL
    		   // text.
    		   URL link = new URL(url + urlquery);
    		   System.out.println("Comunicacion: Datos envio -> " + url + urlquery);	            
    		   c = (HttpURLConnection) link.openConnection();
    		   // Connect and read each wait up to 20 seconds; a timeout raises an IOException,
    		   // which is handled below as an error.
    		   c.setConnectTimeout(20*1000); //20 segundos de esperar la conexion
    		   c.setReadTimeout(20*1000);	
    		   c.setAllowUserInteraction(false);
    		   c.setInstanceFollowRedirects(true);
    		   c.setRequestMethod("GET");
    		   c.connect();           
    		   int status = c.getResponseCode();

    		   // Any other status returns an empty string without flagging an error, so only
    		   // exceptions trigger a host refresh.
    		   if (status == HttpURLConnection.HTTP_OK) {        
    			   is = new BufferedInputStream(c.getInputStream());
    			   StringBuffer b = new StringBuffer();
    			   int ch;	              
    			   while (-1 != (ch = is.read())) {
    				   // Each byte becomes one char, so only single-byte text is reproduced
    				   // exactly.
    				   b.append((char) ch);
    			   }
    			   buffer = b.toString();	               
    		   }
    		   
    	   } catch (MalformedURLException e) {
               isErrorEscritura = true;
    		   System.out.println("Error MalformedURLException" + e);	           
    	   } catch (IOException e) {
               isErrorEscritura = true;
    		   System.out.println("Error IOException: " + e.getMessage());
    	   } catch (Exception e) {
               isErrorEscritura = true;
    		   System.out.println("Error Exception " + e);
    	   } finally{
    		   try{
    			   if (is != null) { is.close(); }
    			   if (c != null) {c.disconnect();}
    		   }catch(Exception e1){}
    	   }
           // Marks the host as stale; the next constructor on a non-fixed address will request a
           // new one.
           if (isErrorEscritura) {
               mPrefs.edit().putString("essolicitarnuevaip", "1").commit();
           }
    	   
    	   return buffer;
    }
	
	public String getUrl(){
		return url;
	}
	
	/**
	 * Shows a non-cancelable spinner from its constructor when a context exists, then runs the
	 * request in the background.
	 */
	private class taskEnvio extends AsyncTask<String, Integer, String> {
        ProgressDialog pd = null;
        Object syncToken; 
        
        private taskEnvio(Object syncToken, Comunicacion _micomunicacion){
        	this.syncToken = syncToken;
        	try {
        		if (context != null) {
        			pd = new ProgressDialog(context);
                    pd.setTitle("Procesando...");
                    pd.setMessage("Espere por favor...");
                    // El SpinnerDialog no indicara progreso
                    pd.setCancelable(false);
                    pd.setIndeterminate(true);
                    // Muestro el progreso
                    pd.show();
        		}                			
        	}catch(Exception e){
        		System.out.println("Comunicacion: Error mensaje dialogo: " + e.getMessage());
        	}         	
        }
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected String doInBackground(String... arg0) {
        	// Only the first argument is used, as the query appended to the base url.
        	String urldatos = arg0[0];
        	String respuesta = EnviarDatos(urldatos);
        	tramarespuesta = respuesta;
            try{
            	if ( pd != null && pd.isShowing() ){
                   pd.dismiss();
                }
            	// notify needs syncToken's monitor held, or it throws
            	// IllegalMonitorStateException; it wakes one thread waiting on that object after
            	// tramarespuesta has been set.
            	synchronized(syncToken) {
            		syncToken.notify();
            	}
            }catch(Exception e){
            	System.out.println("Error doInBackground: "+ e.getMessage());
            }
        	return respuesta;
        }
        
        @Override
        protected void onPostExecute(String respuesta){
        	//after doInBackground finishes
        }
	}
	
	/**
	 * Reads the registration id from resources and returns the plain response body as the new
	 * host. Every failure, including NetworkOnMainThreadException when run on the UI thread, is
	 * swallowed and yields an empty string, which the constructor treats as no change.
	 */
	private String devolverNewIP() {
		String idcliente = context.getString(R.string.idregistrocli);
		String apiRequest = "http://registro.example/registcontumov/solicitardevip.php?idcliente=" + idcliente;

        InputStream in;
        String respuesta = "";
        HttpGet httpGet;
        httpGet = new HttpGet(apiRequest);
        HttpClient client;
        client = new DefaultHttpClient();
        HttpResponse response;
        HttpEntity entity;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            response = client.execute(httpGet);
            entity = response.getEntity();
            in = entity.getContent();
            int b;
            while ((b = in.read()) != -1) {
                stringBuilder.append((char) b);
            }
            respuesta = stringBuilder.toString();

        } catch (NetworkOnMainThreadException nme) {

        } catch (ClientProtocolException cpe) {
        } catch (IOException ioe) {

        } finally {
            // Releases the client's connections whether or not the request succeeded.
            client.getConnectionManager().shutdown();
        }

        return respuesta;
    }
}
