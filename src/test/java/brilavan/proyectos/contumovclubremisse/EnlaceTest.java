package brilavan.proyectos.contumovclubremisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.ServidorContumov;

/** Jobs 23 to 27: the server link, the alert, the messages, the GPS positions and their sending. */
public class EnlaceTest extends PruebaApp {

	/**
	 * One shadow for each MediaPlayer the app creates, collected by the create listener set in
	 * observar.
	 */
	private final List<ShadowMediaPlayer> sonidos = new ArrayList<>();
	private final ByteArrayOutputStream impreso = new ByteArrayOutputStream();
	private PrintStream salida;
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Accumulated across calls, so each adelantar measures alarms against the full shift so far,
	 * not just its own step.
	 */
	private long adelanto;   // how far the device's clock is ahead of the real one

	@Before
	public void observar() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		ShadowMediaPlayer.setCreateListener((p, s) -> sonidos.add(s));
		salida = System.out;   // what the stand-in prints is kept too
		// Every byte goes both to the real console and to the buffer. Autoflush is on and write is
		// synchronized, because the app's background threads print too.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				salida.write(b);
				impreso.write(b);
			}
		}, true));
	}

	@After
	public void restaurar() {
		// Without this restore, later test classes would keep writing through this test's tee.
		System.setOut(salida);
	}

	/** Lets time pass on the device: its clocks, and the alarms (all of the app's are RTC) due by then. */
	private void adelantar(Duration d) {
		adelanto += d.toMillis();
		// Runs looper tasks scheduled within d before alarms are fired, so timers posted by the
		// app advance too.
		shadowOf(Looper.getMainLooper()).idleFor(d);
		Anfitrion.dispararAlarmas(adelanto);
	}

	private boolean imprimio(String texto) {
		// Up to 10 s of real time, serving the app the whole while.
		return Anfitrion.esperar(() -> impreso.toString().contains(texto), 10000);
	}

	private boolean sono(int sonido) {
		DataSource fuente = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sonido);
		// A clip counts as played once it is started or already completed, because preparar
		// registers each sound as 500 ms long and it may finish before the check.
		return Anfitrion.esperar(() -> sonidos.stream().anyMatch(s -> fuente.equals(s.getDataSource())
				&& (s.getState() == ShadowMediaPlayer.State.STARTED || s.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)), 5000);
	}

	private boolean conectado() {
		return Anfitrion.esperar(() -> servidor.conectados().contains(Anfitrion.IMEI), 10000);
	}

	private boolean dialogo(String texto) {
		// Compares with the newest alert dialog only, so an older dialog with the same text does
		// not count.
		return Anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& mensaje(ShadowAlertDialog.getLatestAlertDialog()).equals(texto), 5000);
	}

	private Intent siguientePantalla() {
		// Peek first, so nothing is consumed while waiting. A timeout is not asserted here, and
		// the caller then gets null.
		Anfitrion.esperar(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
		return shadowOf(app).getNextStartedActivity();
	}

	private static String texto(ViewGroup fila, int i) {
		return ((TextView) fila.getChildAt(i)).getText().toString();
	}

	/** The positions the GPS service keeps, emptied first (the buffer lives on between tests). */
	private ClaseArregloGPS posicionesVacias() {
		ClaseArregloGPS gps = ServPosicionGPS.DevolverPosicionesGPS(app);
		// Needed because the buffer is static in ServPosicionGPS, so earlier tests may have left
		// positions in it.
		while (gps.NumRegistros() > 0) {
			gps.Pop();
		}
		return gps;
	}

	/** A GPS fix on the device; true once the GPS service holds n positions. */
	private boolean fijar(double lat, double lon, ClaseArregloGPS gps, int n) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Time and elapsed-realtime come from the present clocks, which LocationManager's shadow
		// may need to accept the fix as current.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Returns false after 5 s if the buffer never reaches n positions.
		return Anfitrion.esperar(() -> gps.NumRegistros() == n, 5000);
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void enlaceRecibeLoQueMandaElOperadorYSeReconecta() throws Exception {
		Main main = abrirMain();
		assertTrue(conectado());   // the stand-in knows the device by its M|1|<IMEI>
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Conectado al servidor", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());

		// "1|n" sets the unit state, "2|text" is a message, "3|id" is an alert and any other code
		// shows its text in a dialog, as the asserts after each call check.
		servidor.operar("1|7");
		assertTrue(Anfitrion.esperar(() -> prefs.getInt("estunidad", 0) == 7, 5000));
		servidor.operar("2|Reunión mañana");
		assertTrue(esperarToast("Reunión mañana"));
		assertTrue(sono(R.raw.sms));
		assertTrue(Anfitrion.esperar(() -> icono(main, R.id.ibMensaje) == R.drawable.mennuevo, 5000));
		// Cleared first, so the assert below proves the alert set the flag again.
		prefs.edit().putBoolean("cargarmenu", false).commit();
		servidor.operar("3|4");
		Intent alerta = siguientePantalla();
		assertEquals(AlertServicio.class.getName(), alerta.getComponent().getClassName());
		assertEquals("Servicio anulado", alerta.getStringExtra("mensajealerta"));
		assertTrue(prefs.getBoolean("cargarmenu", false));
		servidor.operar("999|Sin saldo");
		assertTrue(dialogo("Sin saldo"));

		ServComunicacion.AceptarServicio(app);
		assertTrue(imprimio(Anfitrion.IMEI + " acepta el servicio (M|2|8)"));
		adelantar(Duration.ofMinutes(6));
		assertTrue(imprimio(Anfitrion.IMEI + " SERVCOM: alive"));

		servidor.stop();
		// Losing the server must remove the connection notification and schedule an
		// ACTION_RECONNECT alarm.
		assertTrue(Anfitrion.esperar(() -> shadowOf(nm).size() == 0
				&& Anfitrion.alarmas().anyMatch(i -> "ACTION_RECONNECT".equals(i.getAction())), 5000));
		servidor = new ServidorContumov("stubs/datos.txt", HOST, 80, 5120);
		servidor.start();
		// Twenty seconds lets the reconnect alarm fire; connected again, the notification count is
		// back to one.
		adelantar(Duration.ofSeconds(20));
		assertTrue(conectado());
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void alertaSuenaLlenaSuBarraYSeCierra() throws Exception {
		abrirMain();
		assertTrue(conectado());
		servidor.operar("3|1");
		AlertServicio alerta = esperarPantalla(AlertServicio.class);
		assertEquals("Nuevo servicio pendiente", ((TextView) alerta.findViewById(R.id.textAlerta)).getText().toString());
		assertTrue(sono(R.raw.alarma1));
		ProgressBar barra = (ProgressBar) alerta.findViewById(R.id.progressBar1);
		// The bar's maximum of 120 steps is what the last block below pushes the counter to.
		assertEquals(120, barra.getMax());
		assertTrue(Anfitrion.esperar(() -> barra.getProgress() >= 1, 5000));
		// A touch anywhere on the alert closes it.
		alerta.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(alerta.isFinishing());

		servidor.operar("3|1");
		AlertServicio boton = esperarPantalla(AlertServicio.class);
		boton.findViewById(R.id.butAcepServ).performClick();
		assertTrue(boton.isFinishing());

		servidor.operar("3|1");
		AlertServicio fin = esperarPantalla(AlertServicio.class);
		// Reaching the end in real time would take too long, so the timer task's counter is set to
		// 120 by reflection and the alert must close itself.
		Field f = AlertServicio.class.getDeclaredField("newtimerprogres");   // the bar at its last step
		f.setAccessible(true);
		Object tarea = f.get(fin);
		Field contador = tarea.getClass().getDeclaredField("contador");
		contador.setAccessible(true);
		contador.setInt(tarea, 120);
		assertTrue(Anfitrion.esperar(fin::isFinishing, 5000));
	}

	@Test
	public void mensajesGuardadosSeListanNuevosPrimeroTrasReiniciar() {
		Main main = abrirMain();
		assertTrue(conectado());
		servidor.operar("2|Primero");
		servidor.operar("2|Segundo");
		assertTrue(esperarToast("Segundo"));

		// Closing and reopening proves the messages and the new-message flag come from storage,
		// not from memory.
		main.findViewById(R.id.ibSalir).performClick();   // the app is closed and opened again
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Anfitrion.esperar(() -> main.isFinishing() && Anfitrion.servicio(ServComunicacion.class) == null, 10000));
		Main otra = abrirMain();
		assertEquals(R.drawable.mennuevo, icono(otra, R.id.ibMensaje));
		otra.findViewById(R.id.ibMensaje).performClick();
		ListaMensajesSMS lista = esperarPantalla(ListaMensajesSMS.class);
		TableLayout tabla = (TableLayout) lista.findViewById(R.id.tablalistasms);
		// Two rows, newest first; the first column holds the date in ClaseArregloSMS's
		// day/month/year format without padding.
		assertEquals(2, tabla.getChildCount());
		assertEquals("Segundo", texto((ViewGroup) tabla.getChildAt(0), 1));
		assertEquals("Primero", texto((ViewGroup) tabla.getChildAt(1), 1));
		assertTrue(texto((ViewGroup) tabla.getChildAt(0), 0).matches("\\d+/\\d+/\\d{4} \\d+:\\d+:\\d+"));
		// Opening the list clears the new-message flag.
		assertFalse(prefs.getBoolean("mensajenuevo", true));
	}

	@Test
	public void posicionLlevaServicioYEstadosYGpsApagadoOfreceConfigurar() {
		Anfitrion.preparar("356938035643810");   // the driver with service 5006 in process, unit in service
		abrirMain();
		ClaseArregloGPS gps = posicionesVacias();
		assertTrue(fijar(-12.1, -77.03, gps, 1));
		String[] p = gps.Pop();
		// Indexes 1 and 2 are latitude and longitude; 15, 16 and 17 are the service, its state and
		// the unit state stamped at fix time.
		assertEquals("-12.1 -77.03 5006 2 2", p[1] + " " + p[2] + " " + p[15] + " " + p[16] + " " + p[17]);

		// Turning the provider off must show the settings dialog, and its positive button must
		// open the location settings screen.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTrue(dialogo("GPS deactivado. Debe ingresar a configuración y activarlo"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, siguientePantalla().getAction());
	}

	@Test
	public void posicionesLleganAlServidorYSalenDelBuffer() {
		abrirMain();
		ClaseArregloGPS gps = posicionesVacias();
		assertTrue(fijar(-12.1, -77.03, gps, 1));
		// Relies on the send alarm of ServDemonioDatos falling due within one minute of device
		// time; one pass then uploads the buffered fix.
		adelantar(Duration.ofMinutes(1));
		// Service and state print as 0 when the ids are empty, and the unit state is the default
		// 4.
		assertTrue(imprimio("posicion: " + Anfitrion.IMEI + " -12.1,-77.03 servicio 0 estado 0 unidad 4"));
		assertTrue(fijar(-12.2, -77.04, gps, 1));
		adelantar(Duration.ofMinutes(1));
		assertTrue(imprimio("posicion: " + Anfitrion.IMEI + " -12.2,-77.04 servicio 0 estado 0 unidad 4"));
		// Only an answered request leaves a position out of the buffer.
		assertTrue(Anfitrion.esperar(() -> gps.NumRegistros() == 0, 5000));
		assertEquals(2, servidor.posiciones().size());
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void rechazoDelEquipoMuestraSuMotivoYCerrarCortaElEnlace() {
		Main main = abrirMain();
		assertTrue(conectado());
		servidor.operar("0|1|Equipo bloqueado por la central");
		assertTrue(dialogo("Equipo bloqueado por la central"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(Anfitrion.esperar(() -> main.isFinishing() && servidor.conectados().isEmpty(), 10000));
	}

	/** With no address in the code the app keeps the saved one; a failed lookup of a new one does not wipe it. */
	@Test
	public void direccionGuardadaSigueSiFallaLaConsultaDeOtra() {
		// A saved host plus the request for a new address. With contumov.host empty the lookup of
		// a new address cannot succeed, and the saved host must still be used and kept.
		prefs.edit().putString("host", HOST).putString("essolicitarnuevaip", "1").commit();
		System.setProperty("contumov.host", "");
		try {
			Main main = abrirMain();
			assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).startsWith("Club Remisse SAC | Disponible - 21"));
		} finally {
			System.setProperty("contumov.host", HOST);
		}
		assertEquals(HOST, prefs.getString("host", ""));
	}

	@Test
	public void cadaAlertaTieneSuTextoYLasDelServicioPidenRecargarlo() {
		abrirMain();
		assertTrue(conectado());
		// Each entry is the alert id, then the text the alert must show; a trailing " *" marks the
		// alerts that must set cargarservicio.
		String[] alertas = { "1 Nuevo servicio pendiente", "2 Datos servicio modififcado *", "3 Servicio pendiente anulado",
				"4 Servicio anulado *", "5 Servicio finalizado *", "6 Servicio finalizado por el operador *",
				"10 Actualizacion de pantalla *", "12 Asistencia habilitada", "13 Fin de turno",
				"14 Usuario/a contactado por base", "15 Nuevo servicio disponible" };
		for (String a : alertas) {
			// Reset before each alert, so a flag left over from the previous one cannot pass for
			// this one.
			prefs.edit().putBoolean("cargarservicio", false).commit();
			String id = a.substring(0, a.indexOf(' '));
			servidor.operar("3|" + id);
			Intent alerta = siguientePantalla();
			// Rebuilds the entry from what the app did and compares it as a whole, so a wrong text
			// and a wrong flag fail alike.
			assertEquals(a, id + " " + alerta.getStringExtra("mensajealerta") + (prefs.getBoolean("cargarservicio", false) ? " *" : ""));
		}
	}

	@Test
	public void bufferDeMensajesGuardaLosCincoUltimosTambienEnLaBase() {
		ClaseArregloSMS mensajes = new ClaseArregloSMS(app);
		// A Pop on an empty buffer must not break later inserts.
		mensajes.Pop();   // nothing to take: the buffer stays usable
		for (int i = 1; i <= 7; i++) {
			mensajes.Insert("1/7/2025 10:0:" + i, "m" + i);
		}
		// A second instance reads what the first one stored in the database.
		ClaseArregloSMS leidos = new ClaseArregloSMS(app);
		for (ClaseArregloSMS a : new ClaseArregloSMS[] { mensajes, leidos }) {
			assertEquals(5, a.NumRegistros());
			// Seven inserts with room for five drop the two oldest, so index 0 is m3 and index 4
			// is m7.
			assertEquals("m3", a.getMensaje(0)[2]);
			assertEquals("m7", a.getMensaje(4)[2]);
		}
	}

	@Test
	public void bufferGpsGuardaCienYEntregaElMasAntiguoPrimero() {
		ClaseArregloGPS gps = new ClaseArregloGPS(app);
		// Pop on an empty buffer, as with the messages above.
		gps.Pop();
		for (int i = 1; i <= 101; i++) {
			gps.Insert("f" + i, "1", "" + i, "0", "0", 0f, "0", 0, "0", "0", "", "", "4");
		}
		// 101 inserts with room for 100 drop the oldest one, "1".
		assertEquals(100, gps.NumRegistros());
		// Pop yields the oldest remaining first; index 1 holds the value inserted as latitude.
		assertEquals("2", gps.Pop()[1]);
		assertEquals("3", gps.Pop()[1]);
		// 101 inserted, 1 dropped, 2 popped: 98 left.
		assertEquals(98, gps.NumRegistros());
	}
}
