/*
 * Runs an Android service that keeps one TCP socket open to a host and port read from shared
 * preferences. It turns the server's messages into preference values, broadcasts, an ongoing
 * notification and an alert screen, and it sends device requests back to the server. Static
 * helpers start the service with an action string, and onStart hands those actions to synchronized
 * methods that share the static mConnection and the mStarted flag. ConnectionThread connects, arms
 * a repeating keep-alive alarm, asks for the device data and then blocks reading until the socket
 * ends. When the socket ends without an abort, an alarm or a connectivity change leads to
 * reconnectIfNecessary, which opens a new connection.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

public class ServComunicacion extends Service {
	
	/**
	 * Reports the socket state of the current ConnectionThread, or false when there is none.
	 * Because mConnection is static, callers can ask without holding a service instance.
	 */
	public static boolean isConcected(){
    	return mConnection != null ? mConnection.isConnected() : false;
    }
    	
	/**
	 * Action strings set on the intents that reach this service through startService; onStart
	 * compares getAction() against them with equals.
	 */
	private final static String ACTION_START = "ACTION_START";
    private final static String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_KEEPALIVE = "ACTION_KEEPALIVE_SERVCOM";
    private static final String ACTION_RECONNECT = "ACTION_RECONNECT";    
    private static final String ACTION_SENDSOLDATCEL = "ACTION_SENDSOLDATCEL";
    private static final String ACTION_SENDSOLDATSERV = "ACTION_SENDSOLDATSERV";
    private static final String ACTION_PROCESSERV = "ACTION_PROCESSERV";
    private static final String ACTION_SENDSOLSERVDISP = "ACTION_SENDSOLSERVDISP";
    private static final String ACTION_PROCESTUNID = "ACTION_PROCESTUNID";
    private static final String ACTION_ACEPSERV = "ACTION_ACEPSERV"; 

    /**
     * Optional launcher intent from the caller; when it is null, DevMainIntent builds one on first
     * use and keeps it here.
     */
    private static Intent MainIntent = null;
    
    /**
     * Sends ACTION_START; onStart then calls start(), which opens the connection or, if one is
     * already started, only re-requests the device data.
     */
    public static void actionStart(Context ctx) {
    	System.out.println("SERVCOM: Intent -> ACTION_START");
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_START);
    	ctx.startService(i);
    }
    
    /**
     * Stores the intent that the connection notification opens, so DevMainIntent returns it
     * instead of building its own.
     */
    public static void AsigIntentMain(Intent _MainIntent){
    	ServComunicacion.MainIntent = _MainIntent;
    }
    
    /**
     * Message list filled from type-2 server messages; start() creates it and stop() sets it to
     * null, so it is null before the first start and after a stop.
     */
    private static ClaseArregloSMS ListaSMS = null;
    
    /**
     * Returns the static list without using ctx; the result can be null (see ListaSMS).
     */
    public static ClaseArregloSMS DevolverMensajesSMS(Context ctx){
    	return ServComunicacion.ListaSMS;
    }
    
    /**
     * Goes through startService, so onStart runs stop() and then stopSelf() for ACTION_STOP.
     */
    public static void actionStop(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_STOP);
    	ctx.startService(i);
    }
    
    /**
     * Leads to keepAcepServ, which sends the acceptance frame over the open socket.
     */
    public static void AceptarServicio(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_ACEPSERV);
    	ctx.startService(i);
    }
    
    public static void ProcesarServicio(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_PROCESSERV);
    	ctx.startService(i);
    }
    
    public static void ProcesarEstUnid(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_PROCESTUNID);
    	ctx.startService(i);
    }
    
    public static void ProcesarSolicitudDatCel(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_SENDSOLDATCEL);
    	ctx.startService(i);
    }
    
    public static void ProcesarSolicitudDatServ(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_SENDSOLDATSERV);
    	ctx.startService(i);
    }
    
    public static void ProcesarSolicitudServDisp(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
    	i.setAction(ACTION_SENDSOLSERVDISP);
    	ctx.startService(i);
    }   
    /**
     * Values are in milliseconds: 1000 * 60 * 6 = 360000 (six minutes) between keep-alives;
     * reconnect delays start at 10000 and are capped at 20000.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 6;
    private static final long INITIAL_RETRY_INTERVAL = 1000 * 10;
    private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 20;

    /**
     * Broadcast actions sent from AnalizarMensaje for start errors, and for new text messages.
     */
    private final String ACTION_FIN_ERROR ="brilavan.proyectos.FINERROR";
    private final String ACTION_ALERTARECEP ="brilavan.proyectos.ALERTARECEP";
    private final String ACTION_MENSAJE_SMS ="brilavan.proyectos.MENSAJESERV";
    /**
     * Preference keys: the persisted started flag that survives restarts, and the last reconnect
     * delay that scheduleReconnect reads and grows.
     */
    private static final String PREF_STARTED = "isStartedCommunic";
    private static final String PREF_RETRY = "retryInterval";

    /**
     * Same id in showNotification and hideNotification, so a new notify replaces the old one and
     * cancel removes it.
     */
    private static final int NOTIF_CONNECTED = 0;
    /**
     * Serves both as the log tag and as the name of the shared preferences file opened in
     * onCreate.
     */
    public static final String TAG = "MyPreferences";
    /**
     * HOST is static and PORT belongs to the instance; both are reloaded from preferences before
     * each new ConnectionThread in start and reconnectIfNecessary.
     */
    private static String HOST =""; 
    private int PORT = 0;
    
    /**
     * Static so that isConcected can see it; it is set to null by stop(), by start() before it is
     * replaced, and by the thread itself when the socket ends without an abort.
     */
    private static ConnectionThread mConnection = null;
    
    private SharedPreferences mPrefs;
    private long idServicioSol;
    /**
     * In-memory copy of PREF_STARTED; a new instance begins with false even if the preference
     * still says true.
     */
    private boolean mStarted;
    private ConnectivityManager mConnMan = null;
    private NotificationManager mNotifMan;
    private ClaseFunciones functions = new ClaseFunciones();  
    private ClaseMensaje classmessage = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Preferences and system managers are fetched before handleCrashedService, because that
        // call can reach start(), which needs mPrefs.
        classmessage  =  new ClaseMensaje(this);

        // Get an instance of the Shared Preferences
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

        // Get an instance of the ConnectivityManager
        mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get an instance of the NotificationManager
        mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if service previously crashed (it was in STARTED but not RUNNING state)
        handleCrashedService();
    }

    /**
     * A stored true flag means an earlier instance called start() without a matching stop(). Its
     * notification and keep-alive alarm are cleared before a new connection is opened.
     */
    private void handleCrashedService() {
        if (wasStarted() == true) {
            System.out.println("SERVCOM: Crash service");

            // Remove old notification
            hideNotification();

            // Cancel the persistent alarm(s)
            stopKeepAlives();
            
            // mStarted is false in the new instance, so start() passes its early return and
            // connects.
            start(); 
        }    
    }
    
    /**
     * stop() is skipped when not started, because it unregisters the connectivity receiver and
     * that receiver exists only after start().
     */
    @Override
    public void onDestroy() {
        log("SERVCOM: Service destroyed (started=" + mStarted + ")");

        // Stop the services, if it has been started
        if (mStarted == true) {
            stop();
        }

        super.onDestroy();
    }

    private void log(String message) {
        Log.v(TAG, message);
    }

    private boolean wasStarted() {
        return mPrefs.getBoolean(PREF_STARTED, false);
    }

    /**
     * commit() writes synchronously, so the flag is already on disk if the process dies right
     * after this call.
     */
    private void setStarted(boolean started) {
        mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
        mStarted = started;
    }

    /**
     * Each static helper reaches the service here; the action decides which synchronized method
     * runs.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        log("SERVCOM: Service communic started with intent=" + intent);
        super.onStart(intent, startId);
        
        if (intent != null){
        	
        	if (intent.getAction() != null) {
                // stop() closes the connection first; stopSelf() then lets the system destroy the
                // service, and onDestroy skips its own stop() because mStarted is false by then.
                if (intent.getAction().equals(ACTION_STOP) == true) {
                    stop();
                    stopSelf();
                } else if (intent.getAction().equals(ACTION_START) == true) {
                    start();
                } else if (intent.getAction().equals(ACTION_KEEPALIVE) == true) {
                    keepAlive();
                } else if (intent.getAction().equals(ACTION_RECONNECT) == true) {
                    reconnectIfNecessary();
                } else if (intent.getAction().equals(ACTION_SENDSOLDATCEL) == true) {
                	sendSolicitudDatosCel();
                } else if (intent.getAction().equals(ACTION_ACEPSERV) == true) {
                	keepAcepServ();
                }
            }
        	
        } else {
        	// With a null intent the service only logs and starts nothing.
        	System.out.println("SERVCOM: onStart -> Intent=null");
        }
    }

    /**
     * Returns null, so the service cannot be bound and is driven only through startService
     * intents.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        log("SERVCOM: onBind");
        return null;
    }
    
    /**
     * Builds a launcher intent for Main on first use. CLEAR_TOP together with SINGLE_TOP brings an
     * existing Main to the front instead of stacking a new copy.
     */
    public Intent DevMainIntent() { 
    	if (ServComunicacion.MainIntent == null) {
				ServComunicacion.MainIntent = new Intent(this.getApplicationContext(),Main.class);
				ServComunicacion.MainIntent.setAction(Intent.ACTION_MAIN);
				ServComunicacion.MainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				// Para actualizar el Activity 
				ServComunicacion.MainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	     }
	     
	   return ServComunicacion.MainIntent;  	 
    }
    
    /**
     * Synchronized on the service, as are stop, the send methods and the reconnect methods. This
     * keeps the mStarted and mConnection checks and updates together.
     */
    private synchronized void start() {
    	 
    	System.out.println("SERVCOM: start");
    	// A second ACTION_START does not reconnect; it only re-sends the device-data request over
    	// the existing socket.
    	if (mStarted == true) {
            log("SERVCOM: Attempt to start connection that is already active");
            sendSolicitudDatosCel();
            return;  
        }
    	
    	// A new list on each real start replaces any earlier messages held in the static field.
    	ListaSMS = new ClaseArregloSMS(this);
    	
    	// An empty host and port 0 are the defaults when the preferences are missing;
    	// reconnectIfNecessary uses 5120 as its default port instead.
    	HOST = mPrefs.getString("host","");          
        PORT = mPrefs.getInt("port",0);
    	
        // Establish an connection with the service
        setStarted(true);

        // Register a connectivity listener
        registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
       
        log("SERVCOM: Connecting...");
        
        // Any leftover thread is aborted first, so its finally block does not clear mConnection or
        // schedule a reconnect over the new thread.
        if (mConnection != null ){
    		mConnection.abort();
    		mConnection = null;	
    	}
    	// The AsyncTask carries out the blocking connect and read loop off the main thread.
    	mConnection = new ConnectionThread(HOST,PORT);
    	mConnection.execute();   	
    }

    /**
     * Returns early when not started, which also keeps unregisterReceiver from being called twice.
     */
    private synchronized void stop() {
    	
        if (mStarted == false) {
            Log.w(TAG, "Attempt to stop connection not active.");
            return;
        }
        
        // After this, DevolverMensajesSMS returns null until the next start.
        if (ListaSMS != null)
      	  ListaSMS = null;

        // The flag is cleared before the connection is aborted. A connectivity broadcast that
        // arrives meanwhile then makes reconnectIfNecessary do nothing.
        setStarted(false); 
        unregisterReceiver(mConnectivityChanged);

        // Removes any pending ACTION_RECONNECT alarm, so a delayed reconnect cannot reopen the
        // socket after a stop.
        cancelReconnect();

        if (mConnection != null) {
            mConnection.abort();
            mConnection = null;
        }
    }
    
    /**
     * Shows a network message when there is no started connection or when the write throws
     * IOException.
     */
    private synchronized void sendSolicitudDatosCel() { 
    	   	
    	try {
    		if (mStarted == false || mConnection == null) {
    			classmessage.Displayar("no existe conexion a la red");
    		} else {
    		
    		log("SERVCOM: solicitud externa de datos de celular");    	
    		mConnection.sendSolicitDatosCel();
    		
    		}
    	} catch (IOException ex) {   		
    		classmessage.Displayar("no existe conexion a la red");
    	}
    }
    
    /**
     * Runs on each keep-alive alarm. A missing connection is only printed, and write errors are
     * ignored, because the read loop in doInBackground sees socket failures.
     */
    private synchronized void keepAlive() {
    	
    	try {
    		if (mStarted == false || mConnection == null) {
    			System.out.println("SERVCOM: No existe hilo de conexion a la red");
    			
    		} else {
    			mConnection.sendKeepAlive();
    		}
    	} catch (IOException ex) {   		
    	}
    }
   

    /**
     * Sends the acceptance frame. A missing connection or a failed write shows the same no-network
     * message.
     */
    private synchronized void keepAcepServ() {
    	
    	try {
    		if (mStarted == false || mConnection == null) {
    			classmessage.Displayar("No existe conexion a la red");   			
    		} else {
    			mConnection.sendAcepServ();
    		}
    	} catch (IOException ex) {   		
    		classmessage.Displayar("No existe conexion a la red");
    	}
    }
   
    
    /**
     * Repeating RTC_WAKEUP alarm: its first fire comes 360000 ms from now and it repeats at that
     * interval. Each fire delivers ACTION_KEEPALIVE to onStart.
     */
    private void startKeepAlives() {
    	
    	System.out.println("SERVCOM: Intent -> KEEPALIVE");
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_KEEPALIVE);
        // Request code 0 with flags 0; stopKeepAlives builds an equal intent so that cancel
        // matches this PendingIntent.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL,
                KEEP_ALIVE_INTERVAL, pi);
       
    }

    /**
     * Builds the same class, action and request code as startKeepAlives; AlarmManager cancels by
     * matching the PendingIntent.
     */
    private void stopKeepAlives() {
    	System.out.println("SERVCOM: Intent -> STOP KEEPALIVE");
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * startTime is when the ended connection began. A connection that lasted less than the last
     * delay grows the delay, and a longer one resets it.
     */
    public void scheduleReconnect(long startTime) {
        // the last retry interval
        long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

        // Calculate the elapsed time since the start
        long now = System.currentTimeMillis();
        // Milliseconds the ended connection lasted, from the start of its connect attempt to now.
        long elapsed = now - startTime;

        // Set an appropriate interval based on the elapsed time since start
        if (elapsed < interval) {
            // Example: the stored delay is 10000 and the connection lasted 3000 ms, so 3000 <
            // 10000 gives min(40000, 20000) = 20000. Next, with 5000 < 20000, the delay stays at
            // the 20000 cap.
            interval = Math.min(interval * 4, MAXIMUM_RETRY_INTERVAL);
        } else {
            interval = INITIAL_RETRY_INTERVAL;
        }

        log("SERVCOM: Rescheduling connection in " + interval + "ms.");

        // Save the new interval
        mPrefs.edit().putLong(PREF_RETRY, interval).commit();

        // Schedule a reconnect using the alarm manager.
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // One-shot alarm with request code 0; cancelReconnect matches it, and a later call
        // replaces it.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
    }

    
    /**
     * Called from stop() so that a pending ACTION_RECONNECT alarm does not reach
     * reconnectIfNecessary after the connection was stopped on purpose.
     */
    public void cancelReconnect() {
    	
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Runs only while started and with no thread in place. A thread is cleared by its own finally
     * block when the socket ends without an abort, so live connections are left alone.
     */
    private synchronized void reconnectIfNecessary() {
        if (mStarted == true && mConnection == null) {
        	           	
        	HOST = mPrefs.getString("host","");
        	// Host and port are read again, so a changed server address takes effect on reconnect.
        	PORT = mPrefs.getInt("port",5120);
            
            log("SERVCOM: Reconnecting servocmunic...");
            mConnection = new ConnectionThread(HOST,PORT);
            mConnection.execute(); 
        }
    }
    
    /**
     * Unlike reconnectIfNecessary, aborts any current thread and reuses the HOST and PORT fields
     * without reading preferences again.
     */
    private synchronized void reconnectIfNecessaryXXX() {
        if (mStarted == true) {
        	          
            log("SERVCOM: Reconnecting servocmunic...");
            
            if (mConnection != null) {
                mConnection.abort();
                mConnection = null;
            }         
            
            mConnection = new ConnectionThread(HOST,PORT);
            mConnection.execute(); 
                        
        }
    }

    
    /**
     * Registered in start() and unregistered in stop(). On each connectivity broadcast that
     * reports a connected network, it tries reconnectIfNecessary.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // A missing NetworkInfo extra counts as no connectivity.
            boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;

            log("SERVCOM: Connecting changed: connected=" + hasConnectivity);

            if (hasConnectivity) {
                // Going offline does nothing here; a dead socket is noticed by the read loop
                // instead.
                reconnectIfNecessary();
            }
        }        
    };
   
    /**
     * One connection attempt and its read loop; every reconnect creates a new instance, because an
     * AsyncTask can run only once.
     */
    private class ConnectionThread extends  AsyncTask {
        private static final int BUFFER_SIZE = 100;

        private String mHost;
        private int mPort;
        private Socket mSocket;
        private OutputStream out=null;
        private BufferedReader mIn;
        private Intent FormAlerta = null;
        private Intent DetServicio = null;
        /**
         * Volatile because abort() sets it from another thread while doInBackground reads it in
         * its finally block; when true, no reconnect is scheduled.
         */
        private volatile boolean mAbort = false;
                
        public ConnectionThread(String host, int port) {
            mHost = host;
            mPort = port;
           
            // The socket is created unconnected, so isConnected() is false until connect succeeds
            // in doInBackground.
            mSocket = new Socket();
        }      
              
        /**
         * Stays true once connected, even after the peer closes the socket.
         */
        public boolean isConnected(){        	
        	  return mSocket.isConnected();           
        }
        
        /**
         * True only when there is an active network and it reports connected.
         */
        private boolean isNetworkAvailable() {
            NetworkInfo info = mConnMan.getActiveNetworkInfo();
            return ((info == null || info.isConnected() == false) ? false : true);
        }
        
        // Tipos de conexiones
        //TYPE_BLUETOOTH
        //TYPE_DUMMY
        //TYPE_ETHERNET
        //TYPE_MOBILE
        //TYPE_MOBILE_DUN
        //TYPE_MOBILE_HIPRI
        //TYPE_MOBILE_MMS
        //TYPE_MOBILE_SUPL
        //TYPE_WIFI
        //TYPE_WIMAX

        private void envConnectMessage(boolean PuertoOn) { 
             
        	// With no active network, it reports lost connectivity. With a network and PuertoOn
        	// true, it names the network type; with PuertoOn false, it reports a server port
        	// failure.
        	int mpuerto = PuertoOn == true? 1:0;
                      
        	NetworkInfo info = mConnMan.getActiveNetworkInfo();
            
        	// Example: after an IOException on Wi-Fi, info is non-null and mpuerto is 0, so the
        	// port-error branch runs.
        	if (info != null) {
        		
        		if (mpuerto == 1){
        		
        		String mensaje = "";
        		switch (info.getType()) 
        		{
        			
        			case ConnectivityManager.TYPE_MOBILE:
        			{
        				mensaje = "Conexión movil iniciada";
        				break;
        			}
        			case ConnectivityManager.TYPE_WIFI:
        			{
        				mensaje = "Conexión wifi iniciada";
        				break;
        			}
        			case ConnectivityManager.TYPE_WIMAX:
        			{
        				mensaje = "Conexión wimax iniciada";
        				break;
        			}
        			default:
        			{
        				mensaje = "Conexión de datos iniciada";
        				break;
        			}
        		}
        		
        		if (mensaje.compareTo("")!=0){
        			log("SERVCOM: " + mensaje);
        			classmessage.Displayar(mensaje); 
        		}
        		
        	} else {
        		
        		// Besides the error text, it stores essolicitarnuevaip = "1" and builds a
        		// Comunicacion with the service as context.
        		log("SERVCOM: Error de conexión de puerto");               
                classmessage.Displayar("Error de conexión al servidor. Verifique que el puerto de conexión esta habilitado");
                
                mPrefs.edit().putString("essolicitarnuevaip", "1").commit();
                
                new Comunicacion(ServComunicacion.this);
        						
        	  }
        			
        	} else {
        		log("SERVCOM: Conexión perdida. Debe de activar algun servicio de datos");
        	   	classmessage.Displayar("Conexión perdida.Debe de activar algun servicio de datos"); 
    		}
        }
        
        /**
         * Connects with a 20000 ms timeout, then blocks on reads until end of stream or an
         * exception. The finally block always cleans up and decides whether to schedule a
         * reconnect.
         */
        protected Object doInBackground(Object... ingnored) {

        	Socket s = mSocket;
            long startTime = System.currentTimeMillis();
            
            try {
            	
            	System.out.println("SERVCOM: DoInBack");
                // An unreachable host or a timeout throws IOException here, so keep-alives and the
                // notification are never started for that attempt.
                s.connect(new InetSocketAddress(mHost,mPort),20000);
                log("SERVCOM: Connection established to " + s.getInetAddress() + ":" + mPort);  
                
                // The keep-alive alarm and the notification start only after a successful connect;
                // the finally block undoes both.
                startKeepAlives();
                
                showNotification();
                
                envConnectMessage(true);
                	
                InputStream in = s.getInputStream();
                // out is assigned only here, so sendSolicitDatosCel and sendAcepServ show the
                // no-network message until the connect has succeeded.
                out = s.getOutputStream();
                
                classmessage.Displayar("conexion establecida");
                                
                log("SERVCOM: Cargando datos desde servcomunicacion");
                // The first request after connecting sends the device id in an M|1| frame.
                sendSolicitDatosCel();  
                                  	
                String buffer="";
                    
                int n = 0;  
                byte[] b = new byte[4096];
                
                // read returns -1 when the server closes the stream, which ends the loop. Each
                // chunk of up to 4096 bytes is decoded with the default charset and parsed on its
                // own as one message.
                while ((n = in.read(b)) >= 0) {  
                	buffer = "";
                	buffer += (new String(b, 0, n)); //M|111|1231
                      
                	 if (buffer.compareTo("")!=0)                   
                        AnalizarMensaje(buffer);
                    
                    System.out.println("SERVCOM: en espera....");                     
                   
                } // cuando retorna -1
                              
                // After an abort, read usually throws instead of returning -1, so this log marks a
                // close by the server.
                if (mAbort == false ){
                	log("SERVCOM: Server closed connection unexpectedly.");
                }
               
            } catch (IOException ex) {
            	
            	 log("SERVCOM: Unexpected I/O error: " + ex.getMessage());
               
            	 // Passing false reports either lost connectivity or a port error, depending on
            	 // whether a network is still active.
            	 envConnectMessage(false);
            	 
            }
            
            finally {
            	
            	// Runs on every exit path: normal end, I/O error or abort.
            	stopKeepAlives();
               
                hideNotification();                
                                
                // An aborted thread was already replaced or stopped by its caller, so it must
                // neither clear mConnection nor schedule a reconnect.
                if (mAbort == true) {	
                	log("SERVCOM: Connection aborted, shutting down.");
                	
                } else {
                	
                	try {
                		s.close();
                	} catch (IOException ex) {
                		System.out.println("SERVCOM: Error de cearrar socket: " + ex.getMessage());
                	}
                	
                	// Locks the same monitor as the service's synchronized methods, so this cannot
                	// interleave with start, stop or reconnectIfNecessary.
                	synchronized (ServComunicacion.this) {          	            		
                		mConnection = null; 
	                } 

                	// Without a network, no alarm is set; the connectivity receiver reconnects
                	// once a network returns.
                	if (isNetworkAvailable()) {
                		System.out.println("SERVCOM: Reconectando....");
                		scheduleReconnect(startTime);
                	} 
                }                                
            }
            
            return null;
        }
        
        
        
        /**
         * The first field of the chunk selects the message type (0, 1, 2, 3 or 999). Any parse
         * error is caught at the end and logged, and that chunk is dropped.
         */
        private void AnalizarMensaje(String buffer) {
        	try {
        		
        		System.out.println("SERVCOM: " + buffer);
        	
        	String[] ArrayDatos = functions.splitString(buffer,2,"|");
        	
        	// A chunk whose first field is empty is ignored.
        	if (ArrayDatos[0].compareTo("")!=0) {
        		
        	switch (Integer.parseInt(ArrayDatos[0]))
        	{
        	
        	case 1: 
            {
        		// Unit status: the second field is stored as an int, and an empty field stores 4.
        		// The ASIGESTUNID broadcast tells listeners to read it.
        		mPrefs.edit().putInt("estunidad",ArrayDatos[1].compareTo("")==0 ? 4 : Integer.parseInt(ArrayDatos[1])).commit();   		
        		Intent sendestunidad = new Intent("brilavan.proyectos.ASIGESTUNID");
        		sendBroadcast(sendestunidad);
        		break;
        	}
        	
        	 
			case 0:
            {
				// Everything after the first pipe is parsed again. Example: for 0|1|x, datos is
				// 1|x, so the subcode is 1 and its next field goes to errorini.
				String datos = buffer.substring(buffer.indexOf("|") + 1);
                
                String[] ArrayDatos2 = functions.splitString(datos,15,"|");
                
                switch (Integer.parseInt(ArrayDatos2[0]))
                {
                    // 1 - Rechazar activación
                    case 0:
                    {
                        log("SERVCOM: registrando datos celular socket");
                        
                        log("SERVCOM: fin de registro de datos celular socket");                      
                        break;
                    }
                    // Subcodes 1 to 3 share one path: the text is saved as errorini, and FINERROR
                    // is broadcast for listeners to close.
                    case 1:
                    case 2:
                    case 3:
                    {
                    	
                    	mPrefs.edit().putString("errorini", ArrayDatos2[1]).commit();
                        Intent cerrartodo = new Intent(ACTION_FIN_ERROR);
                        sendBroadcast(cerrartodo);
                                    
                        log("SERVCOM: activacion rechazada");
                        break;
                    }                    
                }
                break;                
             }            
            // Text message: stored with the receive time, flagged as new in preferences, shown,
            // signalled by a sound and broadcast.
            case 2:        	 
        		{
        			String mensaje = ArrayDatos[1].toString();
        			
        			Calendar myCalendar = Calendar.getInstance();
        			Date fechaSys= new Date(System.currentTimeMillis());
        				myCalendar.setTime(fechaSys);
        			
        			String anio  = String.valueOf(myCalendar.get(Calendar.YEAR));
        			String mes =  String.valueOf(myCalendar.get(Calendar.MONTH) + 1); // 0 = Enero, 1 = Febrero, etc.
        			String dia = String.valueOf(myCalendar.get(Calendar.DAY_OF_MONTH));       			 
        			String hora = String.valueOf(myCalendar.get(Calendar.HOUR_OF_DAY));
        			String minuto = String.valueOf(myCalendar.get(Calendar.MINUTE));
        			String segundo = String.valueOf(myCalendar.get(Calendar.SECOND));
        			
        			// Fields are not zero-padded, so minute 7 is written as 7, not 07.
        			String fechaSysStr = "" + dia + "/" + mes + "/" + anio + " " + hora + ":" + minuto + ":" + segundo;
        			
        			ListaSMS.Insert(fechaSysStr, mensaje);
        			mPrefs.edit().putBoolean("mensajenuevo", true).commit();
        			
        			classmessage.Displayar(mensaje);
        			
        			// The player releases itself when the sound completes. Any failure in creating
        			// or playing the sound is swallowed, so the broadcast below still goes out.
        			try {
        				
        				MediaPlayer sonido = MediaPlayer.create(ServComunicacion.this, R.raw.sms);
        				sonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        					public void onCompletion(MediaPlayer mp) {
        						mp.release();
        					}
        				});
        				sonido.start();
        							
        			} catch (Exception e){     		 			
        			}
        			
        			// Sent after the message is stored and mensajenuevo is set, so receivers see
        			// the new entry.
        			Intent mensajes = new Intent(ACTION_MENSAJE_SMS);
        			sendBroadcast(mensajes);
        			break;        			   
        		} //End 2* 
        		
        	// Alert: the second field selects the text. Ids 2, 4, 5, 6 and 10 also set
        	// cargarservicio, and unknown ids leave the text empty but still open the alert
        	// screen.
        	case 3:     								 
				{
					int idalerta =  Integer.parseInt(ArrayDatos[1]);
					
					String msgalerta = "";
					
					switch (idalerta)
	                {
	                    case 1:
	                    {                        	
	                    	msgalerta = "Nuevo servicio pendiente";                   	
	                        break;
	                    }
	                    case 2:
	                    {	                        	
	                    	msgalerta = "Datos servicio modififcado";
	                    	mPrefs.edit().putBoolean("cargarservicio", true).commit();	                        	
	                        break;
	                    }
	                    case 3:  
	                    {	                        	 
	                    	 msgalerta = "Servicio pendiente anulado";
	                        break;
	                    }
	                    case 4: 
	                    {
	                    	 msgalerta = "Servicio anulado";
	                    	 mPrefs.edit().putBoolean("cargarservicio", true).commit();
	                    	 break;	 
	                    }
	                    case 5:
	                    {
	                    	
	                    	 msgalerta = "Servicio finalizado";
	                    	 mPrefs.edit().putBoolean("cargarservicio", true).commit();
	                    	 break;
	                    }
	                    case 6:
	                    {
	                    	
	                    	msgalerta = "Servicio finalizado por el operador";
	                    	mPrefs.edit().putBoolean("cargarservicio", true).commit();
	                    	break;
	                    }
	                    case 10:
	                    {
	                       
	                    	msgalerta = "Actualizacion de pantalla";
	                    	mPrefs.edit().putBoolean("cargarservicio", true).commit();
	                    	break;
	                        
	                    }
	                    case 12:
                        {
                           
	                    	msgalerta = "Asistencia habilitada"; 
                        	
                            break;
                        }
	                    case 13:
                        {                           
	                    	msgalerta = "Fin de turno"; 
                        	
                            break;
                        }
	                    case 14:
                        {
                        	msgalerta = "Usuario/a contactado por base"; 
                            
                            break;
                        }
	                    case 15:
                        {
                        	msgalerta = "Nuevo servicio disponible";
                            
                            break;
                        }                	                  
	                }
					
	                // cargarmenu is set for every alert id, known or not.
	                mPrefs.edit().putBoolean("cargarmenu", true).commit();
			        			        
					// Form de alerta
	                	System.out.println("Mostrando form alerta!");
						// The intent is built once per connection and reused, with only its
						// mensajealerta extra replaced each time. NEW_TASK is needed to start an
						// activity from a service context.
						if (FormAlerta == null)   	 { 
							FormAlerta = new Intent(ServComunicacion.this,AlertServicio.class); 
			    	      	FormAlerta.setFlags(Intent.FLAG_FROM_BACKGROUND);
			    	      	FormAlerta.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    	      	FormAlerta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}			        	
			       
			        	FormAlerta.putExtra("mensajealerta", msgalerta);
			    		startActivity(FormAlerta);    	
						
					    break;
				}
				
				// Server error: the second field is shown, saved as menserror and announced with
				// an MSJERROR broadcast.
				case 999:
				{					
					
					classmessage.Displayar(ArrayDatos[1]);
					mPrefs.edit().putString("menserror", ArrayDatos[1]).commit();
	                Intent actmanserv = new Intent("brilavan.proyectos.MSJERROR");
	                sendBroadcast(actmanserv);
	                
					break;
				}
        		
        	} //end switch
        	
        } //end ifArray[0]
        	
        	
		} catch (Exception e) {
			// Reached by a non-numeric code, a missing field or any other runtime error in the
			// cases above.
			System.out.println("SERVCOM: Error AnalizarMensaje -> " + e.getMessage());
		}
            
	}//end func
        
        
        //PARA KEEPALIVE 
        public void sendKeepAlive() throws IOException {
        	
        	// getOutputStream throws IOException on a socket that is not connected or is closed;
        	// keepAlive catches it.
        	Socket s = mSocket;
            OutputStream out = s.getOutputStream();
                                    
            Date d = new Date();
           
            out.write(("SERVCOM: alive " + d.toString() + "\n").getBytes());
            log("SERVCOM: Keep-alive sent.");
        }
        
        /**
         * Reads the device id from TelephonyManager and sends it as M|1|<id> with no line
         * terminator. A null or empty id, or no stream yet, shows the no-network message instead.
         */
        public void sendSolicitDatosCel() throws IOException {
        	
        	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            String IMEI = telephonyManager.getDeviceId();
            
            log("SERVCOM: Solicitando datos celular: "+IMEI);
            
           // out is null until doInBackground has connected, so a request made earlier is not
           // sent.
           if ((out != null ) && (IMEI != null) && (IMEI.compareTo("") !=0 )) {
        	   
        	   log("SERVCOM: enviando -> M|1|" + IMEI);
               out.write(("M|1|"+IMEI).getBytes()); //solicita datos de centra
           } else
        	   classmessage.Displayar("no existe conexion a la red");
        }
        
        /**
         * Writes the fixed frame M|2|8 and then stores confirmserv = 1; if the write throws, the
         * preference is not set.
         */
        public void sendAcepServ() throws IOException {
        	  if (out != null) {
        		  out.write(("M|2|8").getBytes());
        		  mPrefs.edit().putInt("confirmserv", 1).commit();
        	  } else
              classmessage.Displayar("no existe conexion a la red");
        }
        
              
        /**
         * Stops the thread from another thread; each shutdown and close failure is ignored, so
         * later steps still run.
         */
        public void abort() {
            log("SERVCOM: Hilo abortando.");
            // Set before the socket is shut down, so the blocked read's exception leads the
            // finally block into the abort branch.
            mAbort = true;
            try {
            	// Esto fuerza un SocketException en el hilo bloqueado.
                mSocket.shutdownOutput();
            } catch (IOException ex) {
            }
            try {
            	
                mSocket.shutdownInput();            //  el hilo debe de leer de forma sincronica
            } catch (IOException ex) {
            }
            // Closing the socket makes the blocked read in doInBackground throw, which ends the
            // loop.
            try {
                mSocket.close();
            } catch (IOException ex)  {}
            // cancel(true) also interrupts the worker thread and leads to onCancelled instead of
            // onPostExecute.
            cancel(true);
        }
        
        /**
         * Runs on the main thread after cancel(true); it only logs.
         */
        @Override
        protected void onCancelled(){
        	super.onCancelled();
        	System.out.println("SERVCOM: Hilo serv comunicacion cerrado");
        }       
    }
    
    /**
     * Ongoing notification that the user cannot clear; tapping it opens DevMainIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
     */
    private void showNotification() {
    	Notification n = new Notification();
    	// para evitar que elimine manualmente
        n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        n.icon = R.drawable.connected_icon;
        n.when = System.currentTimeMillis();         
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, DevMainIntent(),
              PendingIntent.FLAG_UPDATE_CURRENT);
        
        n.setLatestEventInfo(this, "Contumov connectado",
                "Conectado al servidor", contentIntent);

        // Posting with NOTIF_CONNECTED replaces any earlier connection notification.
        mNotifMan.notify(NOTIF_CONNECTED, n);
    }

    /**
     * Cancelling an id that is not shown does nothing, so this is safe to call from both onCreate
     * and the finally block.
     */
    private void hideNotification() {
    	System.out.println("SERVCOM: hidenotif");
        mNotifMan.cancel(NOTIF_CONNECTED);
    }
	
}
