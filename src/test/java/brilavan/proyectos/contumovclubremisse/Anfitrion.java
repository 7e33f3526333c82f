package brilavan.proyectos.contumovclubremisse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here: Robolectric plays the Android device. This class does the host's part
 * and no more: the device gives an IMEI, grants the manifest's permissions, is online with GPS on
 * and plays the app's sounds; its due alarms go off; each Service that the app starts is created and handed that intent and the later ones; for
 * the manifest's old target AsyncTask.execute runs on the parallel pool; activities that the app
 * starts are opened. Run alone (see the README) it starts Main and prints what the app shows
 * until Main ends; tests reuse its parts.
 */
@RunWith(RobolectricTestRunner.class)
public class Anfitrion {

	public static final String IMEI = "356938035643809";

	private static final Map<Class<?>, ServiceController<? extends Service>> servicios = new HashMap<>();

	/** The device: IMEI (null = reading it is refused), permissions, network and GPS. */
	public static Application preparar(String imei) {
		Application app = RuntimeEnvironment.getApplication();
		servicios.clear();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.RECEIVE_BOOT_COMPLETED");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(imei);
		shadowOf(tm).setReadPhoneStatePermission(imei != null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		for (int sonido : new int[] { R.raw.sms, R.raw.alarma1 }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sonido),
					new ShadowMediaPlayer.MediaInfo(500, 0));
		}
		return app;
	}

	/** Android's part for one moment: runs what is due on the main thread, the due alarms and the started services. */
	@SuppressWarnings("unchecked")
	public static void atender() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		dispararAlarmas(0);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> sc = servicios.get(cls);
				if (sc == null) {
					sc = Robolectric.buildService(cls, intent).create();
					servicios.put(cls, sc);
				}
				sc.withIntent(intent).startCommand(0, 1);
				if (shadowOf(sc.get()).isStoppedBySelf()) {
					sc.destroy();
					servicios.remove(cls);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Fires the alarms that are due. Robolectric fires none by itself; an RTC alarm is due by the
	 * real clock, as on a device, plus adelanto ms when a test has moved the device's clock ahead.
	 */
	public static void dispararAlarmas(long adelanto) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() + adelanto : SystemClock.elapsedRealtime())) {
				shadowOf(am).fireAlarm(a);
			}
		}
	}

	/** The intents of the alarms that are set now. */
	public static Stream<Intent> alarmas() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getSavedIntent());
	}

	/** Serves the app, keeping the device's clock with real time, until cond holds or ms pass. */
	public static boolean esperar(BooleanSupplier cond, long ms) {
		long fin = System.currentTimeMillis() + ms;
		while (true) {
			atender();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > fin) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The service that the app started, as Android created it (null if not running). */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T servicio(Class<T> cls) {
		ServiceController<? extends Service> sc = servicios.get(cls);
		return sc == null ? null : (T) sc.get();
	}

	/** Opens the next activity that the app started, as Android would; null if none. */
	public static Activity abrirSiguiente() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends the services as Android does when the app's process goes. */
	public static void terminar() {
		for (ServiceController<? extends Service> sc : servicios.values()) {
			sc.destroy();
		}
		servicios.clear();
	}

	/** What the menu screen shows: company, unit state and each button, shown and enabled. */
	public static String menu(Activity main) {
		StringBuilder sb = new StringBuilder();
		sb.append(((TextView) main.findViewById(R.id.labelEmpresa)).getText()).append(" | ")
				.append(((TextView) main.findViewById(R.id.labestunidad)).getText());
		int[] ids = { R.id.ibManServicio, R.id.ibListServPend, R.id.ibListServMUs, R.id.ibListServDisp,
				R.id.ibServTaller, R.id.ibParaderos, R.id.ibServicioHist, R.id.ibEstUnidad, R.id.ibGPSmovil,
				R.id.ibActDatos, R.id.ibMensaje, R.id.ibSalir };
		for (int id : ids) {
			ImageButton b = (ImageButton) main.findViewById(id);
			sb.append("\n  ").append(main.getResources().getResourceEntryName(id))
					.append(b.getVisibility() == View.VISIBLE ? (b.isEnabled() ? ": activo" : ": bloqueado") : ": oculto");
		}
		return sb.toString();
	}

	/** The app in its host: starts Main and prints what it shows until Main ends. */
	@Test
	public void ejecutar() {
		preparar(System.getProperty("contumov.imei", IMEI));
		ShadowChoreographer.setPaused(true);   // frames wait for the clock, so a blinking label lets the looper idle
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		int toasts = 0, dialogos = 0;
		String pantalla = "";
		Activity arriba = null;
		while (!main.isFinishing()) {
			esperar(() -> false, 300);
			String ahora = menu(main);
			if (!ahora.equals(pantalla)) {
				System.out.println("MENU: " + ahora);
				pantalla = ahora;
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
			}
			while (ShadowDialog.getShownDialogs().size() > dialogos) {
				Dialog d = ShadowDialog.getShownDialogs().get(dialogos++);
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
					System.out.println("DIALOGO: " + shadowOf((AlertDialog) d).getMessage());
				}
			}
			if (arriba != null && arriba.isFinishing()) {   // the screen on top closed: the menu comes back
				arriba = null;
				controller.resume();
			}
			Activity abierta = abrirSiguiente();
			if (abierta != null) {
				if (arriba == null) {
					controller.pause();
				}
				arriba = abierta;
				System.out.println("PANTALLA: " + abierta.getClass().getSimpleName());
				if (abierta instanceof AlertServicio) {
					System.out.println("ALERTA: " + ((TextView) abierta.findViewById(R.id.textAlerta)).getText());
				}
			}
		}
		terminar();
	}
}
