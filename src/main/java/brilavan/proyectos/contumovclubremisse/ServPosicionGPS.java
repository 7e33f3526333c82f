/*
 * Collects GPS fixes into a static ClaseArregloGPS buffer while the service is started. Screens
 * set the current service, service state and unit state through the static setters.
 * onLocationChanged stamps every fix with those values at the moment it arrives. ServDemonioDatos,
 * and the tests, read the buffer through DevolverPosicionesGPS. Because the buffer and the ids are
 * static, they outlive any service instance and are shared by everything in the process. start()
 * must run before any fix arrives, since it is the only place that creates the buffer.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Takes the GPS fixes while started and keeps each one in a ClaseArregloGPS, with the service,
 * the service state and the unit state that the screens set last. ServDemonioDatos takes them
 * out of that buffer and sends them to the server.
 */
public class ServPosicionGPS extends Service implements LocationListener {

	private final static String ACTION_START = "ACTION_START";
	private final static String ACTION_STOP = "ACTION_STOP";
	/**
	 * Broadcast whenever the GPS provider is off; EnlaceTest expects the app to answer it with a
	 * dialog offering the location settings.
	 */
	private final String ACTION_NOGPS = "brilavan.proyectos.ACTION_NOGPS";
	public static final String TAG = "MyPreferences";

	/**
	 * Empty ids mean no current service. The unit state starts as "4", the value EnlaceTest sees
	 * on fixes taken before any state is set.
	 */
	private static String idServicio = "";
	private static String idEstServ = "";
	private static String idEstUnidad = "4";
	// ArrConfig "a/b": a = minutes between GPS fixes (this service), b = minutes between sends
	// (ServDemonioDatos).
	private static long MinutosPosicion = 1;
	/**
	 * Static, so positions survive stop/start cycles and are visible to ServDemonioDatos without
	 * any binding.
	 */
	private static ClaseArregloGPS ListaGPS = null;

	private LocationManager mLocMan;
	private boolean mStarted = false;

	public static void actionStart(Context ctx) {
		System.out.println("SERVGPS: Intent -> ACTION_START");
		Intent i = new Intent(ctx, ServPosicionGPS.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, ServPosicionGPS.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	public static void setidServicio(String _idServicio, String _idEstServ) {
		idServicio = _idServicio;
		idEstServ = _idEstServ;
	}

	public static void setidEstUnidad(String _idEstUnidad) {
		idEstUnidad = _idEstUnidad;
	}

	public static void asignarArrConfig(String ArrConfig) {
		// Takes the part before the "/"; "2/5" gives 2 minutes between fixes. The new value only
		// applies at the next start(), when updates are requested.
		MinutosPosicion = Long.parseLong(ArrConfig.split("/")[0]);
	}

	public static ClaseArregloGPS DevolverPosicionesGPS(Context ctx) {
		// The context is not used; MenuTest passes null. The return value is null until start()
		// has run once.
		return ServPosicionGPS.ListaGPS;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_STOP)) {
				stop();
				stopSelf();
			} else if (intent.getAction().equals(ACTION_START)) {
				start();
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

	private synchronized void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		// Created only once, so a restart keeps every position still queued.
		if (ListaGPS == null) {
			ListaGPS = new ClaseArregloGPS(this);
		}
		try {
			// The minimum time is MinutosPosicion in ms (1 minute gives 60000), with minimum
			// distance 0, so movement is not required for a fix.
			mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, MinutosPosicion * 60 * 1000, 0, this);
			if (!mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// A provider that is already off reports itself at once, instead of waiting for a
				// change that would never come.
				onProviderDisabled(LocationManager.GPS_PROVIDER);
			}
		} catch (Exception e) {
			// For example, a SecurityException when location permission is missing ends up here.
			// mStarted stays true, so a later ACTION_START does not retry.
			Log.i(TAG, "SERVGPS: No se pudo iniciar GPS: " + e.getMessage());
		}
	}

	private synchronized void stop() {
		if (mStarted) {
			mStarted = false;
			// Stops fixes; the buffer and what it holds are left untouched.
			mLocMan.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Calendar myCalendar = Calendar.getInstance();
		myCalendar.setTime(new Date(location.getTime()));
		// Local time, unpadded, day first: a fix at 09:07:04 on 5 March 2025 becomes "5/3/2025
		// 9:7:4".
		String fechaSysStr = "" + myCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (myCalendar.get(Calendar.MONTH) + 1)
				+ "/" + myCalendar.get(Calendar.YEAR) + " " + myCalendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ myCalendar.get(Calendar.MINUTE) + ":" + myCalendar.get(Calendar.SECOND);
		// Bundle.getInt returns 0 when the key is missing; "0" is also used when the location has
		// no extras at all.
		String satelites = location.getExtras() != null ? String.valueOf(location.getExtras().getInt("satellites")) : "0";
		// Request type "1" and hour offset "0" are fixed. The last three arguments are the ids
		// current at this moment, which later sit at indexes 15, 16 and 17 of what Pop returns.
		ListaGPS.Insert(fechaSysStr, "1", String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
				String.valueOf(location.getAltitude()), location.getSpeed(), satelites, location.getAccuracy(),
				String.valueOf(location.getBearing()), "0", idServicio, idEstServ, idEstUnidad);
	}

	@Override
	public void onProviderDisabled(String provider) {
		System.out.println("SERVGPS: GPS desactivado");
		sendBroadcast(new Intent(ACTION_NOGPS));
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
