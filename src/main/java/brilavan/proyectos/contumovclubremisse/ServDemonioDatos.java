/*
 * Runs the periodic upload of GPS positions as a started Android service. actionStart and
 * actionStop send explicit intents to this class, and onStart dispatches them by action. start()
 * sets a repeating RTC_WAKEUP alarm whose PendingIntent restarts this service with ACTION_ENVIAR.
 * Each delivery of that action, while mStarted is true, runs ClaseEnviarPosiciones on a background
 * thread. That task drains the static buffer that ServPosicionGPS fills. stop(), reached through
 * ACTION_STOP or onDestroy, cancels the same alarm and clears mStarted.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.net.URLEncoder;

/**
 * While started, takes the positions out of ServPosicionGPS's buffer every few minutes and sends
 * them to the server through ClaseComunic, one request per position. A position the server does
 * not answer goes back into the buffer for the next pass.
 */
public class ServDemonioDatos extends Service {

	/**
	 * These strings only travel on explicit intents addressed to this class, so the same values in
	 * ServPosicionGPS do not collide with them.
	 */
	private final static String ACTION_START = "ACTION_START";
	private final static String ACTION_STOP = "ACTION_STOP";
	/**
	 * Action carried by the alarm's PendingIntent; onStart turns each delivery into one upload
	 * pass.
	 */
	private static final String ACTION_ENVIAR = "ACTION_ENVIAR_DEMONIO";
	/**
	 * Doubles as the SharedPreferences file name opened in onCreate and as the Log tag.
	 */
	public static final String TAG = "MyPreferences";

	// ArrConfig "a/b": a = minutes between GPS fixes (ServPosicionGPS), b = minutes between sends
	// (this service).
	private static long MinutosEnvio = 1;

	private SharedPreferences mPrefs;
	/**
	 * Per instance: it makes a second ACTION_START a no-op, and it makes onStart ignore an
	 * ACTION_ENVIAR that arrives after stop().
	 */
	private boolean mStarted = false;

	public static void actionStart(Context ctx) {
		System.out.println("SERVDEMONIO: Intent -> ACTION_START");
		Intent i = new Intent(ctx, ServDemonioDatos.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, ServDemonioDatos.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	public static void asignarArrConfig(String ArrConfig) {
		// Takes the part after the first "/"; for "2/5" the interval becomes 5 minutes. A value
		// without "/" or with a non-numeric part throws instead. The new interval only reaches the
		// alarm at the next start(), because setRepeating fixes it.
		MinutosEnvio = Long.parseLong(ArrConfig.split("/")[1]);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A service restarted by the system can receive a null intent; that case, or an unknown
		// action, does nothing.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_STOP)) {
				stop();
				stopSelf();
			} else if (intent.getAction().equals(ACTION_START)) {
				start();
			} else if (intent.getAction().equals(ACTION_ENVIAR) && mStarted) {
				new ClaseEnviarPosiciones().execute();
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	private PendingIntent intentEnvio() {
		Intent i = new Intent();
		i.setClass(this, ServDemonioDatos.class);
		i.setAction(ACTION_ENVIAR);
		// Built the same way on every call, with request code 0, so the PendingIntent that stop()
		// cancels matches the one that start() registered.
		return PendingIntent.getService(this, 0, i, 0);
	}

	private synchronized void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first upload falls one interval from now, then repeats at that interval; with
		// MinutosEnvio 5 both values are 300000 ms.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MinutosEnvio * 60 * 1000,
				MinutosEnvio * 60 * 1000, intentEnvio());
	}

	private synchronized void stop() {
		if (mStarted) {
			mStarted = false;
			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmMgr.cancel(intentEnvio());
		}
	}

	private class ClaseEnviarPosiciones extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Same static buffer that ServPosicionGPS fills; it is null until that service has
			// started once, in which case the loop below never runs.
			ClaseArregloGPS ListaGPS = ServPosicionGPS.DevolverPosicionesGPS(ServDemonioDatos.this);
			ClaseComunic conexion = new ClaseComunic();
			// The IMEI stored in preferences, or "" if none is stored.
			String IMEI = mPrefs.getString("IMEI", "");
			while (ListaGPS != null && ListaGPS.NumRegistros() > 0) {
				String[] pos = ListaGPS.Pop();
				try {
					String urlquery = "RegPosicion.asp?IMEI=" + IMEI + "&TipoSolicitud=" + pos[0]
							+ "&Latitud=" + pos[1] + "&Longitud=" + pos[2] + "&Altitud=" + pos[3]
							+ "&VelocidProm=" + pos[4] + "&NumSatelites=" + pos[5] + "&PresLatLong=" + pos[6]
							+ "&FechaHora=" + URLEncoder.encode(pos[9], "UTF-8") + "&OrientGrad=" + pos[10]
							+ "&DifHoras=" + pos[13] + "&idServicio=" + pos[15] + "&idEstServ=" + pos[16]
							+ "&idEstUnidad=" + pos[17];
					// An empty reply counts as not delivered. The popped position goes back into
					// the buffer and the pass ends, so the remaining positions wait for the next
					// alarm instead of failing one by one.
					if (conexion.EnviarTrama(urlquery).compareTo("") == 0) {
						// Arguments are put back in Insert's parameter order, which differs from
						// the index order of the array that Pop returns.
						ListaGPS.Insert(pos[9], pos[0], pos[1], pos[2], pos[3], Float.parseFloat(pos[4]), pos[5],
								Double.parseDouble(pos[6]), pos[10], pos[13], pos[15], pos[16], pos[17]);
						break;
					}
				} catch (Exception e) {
					// The exception is only logged and the loop goes on with the next position;
					// the one in hand was already popped.
					Log.i(TAG, "SERVDEMONIO: Error de envio: " + e.getMessage());
				}
			}
			return null;
		}
	}
}
