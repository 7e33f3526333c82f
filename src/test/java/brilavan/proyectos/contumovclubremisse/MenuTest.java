package brilavan.proyectos.contumovclubremisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The menu's jobs (1 to 12 and 28 of trabajos.md), each run from Main against the stand-in. */
public class MenuTest extends PruebaApp {

	/**
	 * Controller of the screen last opened with abrir; pulsar pauses it and volver resumes it, as
	 * Android does for the activity underneath.
	 */
	private ActivityController<? extends Activity> menu;

	/** Job 1: company, unit state and the buttons as the stand-in's counts and flags say. */
	@Test
	public void arranqueMuestraEmpresaEstadoYBotones() {
		Main main = abrir(Main.class);
		// With no service in process, ibManServicio is the only locked button.
		assertEquals("Club Remisse SAC | Disponible - 21\n  ibManServicio: bloqueado\n  ibListServPend: activo\n"
				+ "  ibListServMUs: activo\n  ibListServDisp: activo\n  ibServTaller: activo\n  ibParaderos: activo\n"
				+ "  ibServicioHist: activo\n  ibEstUnidad: activo\n  ibGPSmovil: activo\n  ibActDatos: activo\n"
				+ "  ibMensaje: activo\n  ibSalir: activo", Anfitrion.menu(main));
		assertEquals(R.drawable.uniddispon, icono(main, R.id.iconestunidad));
		assertEquals(R.drawable.listserviciosn, icono(main, R.id.ibListServPend));
		assertEquals(R.drawable.listservmus1, icono(main, R.id.ibListServMUs));
		assertEquals(R.drawable.listservdispn, icono(main, R.id.ibListServDisp));
		// A successful start leaves all three services running.
		assertTrue(Anfitrion.servicio(ServComunicacion.class) != null && Anfitrion.servicio(ServPosicionGPS.class) != null
				&& Anfitrion.servicio(ServDemonioDatos.class) != null);

		// A driver with a service in process: unit state, stops and workshop are locked.
		Anfitrion.preparar("356938035643810");
		main = abrir(Main.class);
		String pantalla = Anfitrion.menu(main);
		assertTrue(pantalla, pantalla.startsWith("Club Remisse SAC | En proceso - 22\n  ibManServicio: activo\n  ibListServPend: bloqueado\n"));
		assertTrue(pantalla, pantalla.contains("ibServTaller: bloqueado\n  ibParaderos: bloqueado\n  ibServicioHist: activo\n  ibEstUnidad: bloqueado"));
		assertEquals(R.drawable.servicio, icono(main, R.id.ibManServicio));
	}

	/** Job 1: an unknown IMEI, an empty phone number and a refused IMEI each close the app with their reason. */
	@Test
	public void arranqueRechazadoCierraTodo() {
		Anfitrion.preparar("111111111111111");
		Main main = abrir(Main.class);
		// cerrar presses the neutral button, which must close Main; none of the three services may
		// have been started.
		cerrar(dialogo("Equipo no registrado (111111111111111)"));
		assertTrue(main.isFinishing());
		assertNull(Anfitrion.servicio(ServComunicacion.class));
		assertNull(Anfitrion.servicio(ServPosicionGPS.class));
		assertNull(Anfitrion.servicio(ServDemonioDatos.class));

		Anfitrion.preparar("356938035643811");
		main = abrir(Main.class);
		cerrar(dialogo("No esta aprovisionado el número del equipo de celular o tablet"));
		assertTrue(main.isFinishing());

		// null makes the device refuse to read its IMEI.
		Anfitrion.preparar(null);
		main = abrir(Main.class);
		cerrar(dialogo("No esta aprovisionado el Imei del equipo de celular o tablet"));
		assertTrue(main.isFinishing());
		// Destroys the screen of the last abrir.
		menu.destroy();
	}

	/** Job 2: the refresh button and the ACTDATOS broadcast show what changed on the stand-in. */
	@Test
	public void actualizarMuestraLosCambios() {
		Main main = abrir(Main.class);
		servidor.operar("estado 5001 8");
		main.findViewById(R.id.ibActDatos).performClick();
		esperarCarga();
		assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).startsWith("Club Remisse SAC | En proceso - 21\n  ibManServicio: activo"));
		// State 9 frees the unit; this time the ACTDATOS broadcast has to bring the change.
		servidor.operar("estado 5001 9");
		main.sendBroadcast(new Intent("brilavan.proyectos.ACTDATOS"));
		// The wait's result is ignored; the assert after it reports the menu text on failure.
		Anfitrion.esperar(() -> Anfitrion.menu(main).contains("Disponible - 21\n  ibManServicio: bloqueado"), 10000);
		assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).contains("Disponible - 21\n  ibManServicio: bloqueado"));
	}

	/** Job 3: Si tells the stand-in (comando=11) and the app closes with its services. */
	@Test
	public void salirCierraLaAplicacion() {
		Main main = abrir(Main.class);
		main.findViewById(R.id.ibSalir).performClick();
		si(dialogo("En realidad desea salir?"));
		Anfitrion.esperar(main::isFinishing, 10000);
		assertTrue(main.isFinishing());
		Anfitrion.esperar(() -> Anfitrion.servicio(ServComunicacion.class) == null, 5000);
		assertNull(Anfitrion.servicio(ServComunicacion.class));
		// No scheduled alarm may still target ServComunicacion after the exit.
		BooleanSupplier sinAlarmas = () -> Anfitrion.alarmas()
				.noneMatch(i -> i.getComponent().getClassName().equals(ServComunicacion.class.getName()));
		Anfitrion.esperar(sinAlarmas, 5000);
		assertTrue("an alarm of ServComunicacion outlived the exit", sinAlarmas.getAsBoolean());
	}

	/** Job 4: an annulled service: the dialog, the reading to the stand-in, the menu without it. */
	@Test
	public void servicioAnuladoSeLeeYSeQuita() {
		// State 8, then 4, so the service is annulled after being taken.
		servidor.operar("estado 5001 8");
		servidor.operar("estado 5001 4");
		Main main = abrir(Main.class);
		cerrar(dialogo("El Servicio fue anulado. CodSeparación: 5001"));
		Anfitrion.esperar(() -> Anfitrion.menu(main).contains("ibManServicio: bloqueado"), 10000);
		esperarCarga();
		assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).startsWith("Club Remisse SAC | Disponible - 21\n  ibManServicio: bloqueado"));
		assertTrue(campo(6).isEmpty());
	}

	/** Job 5: ibManServicio opens the screen of the service's kind; state 13 opens ConfServicio. */
	@Test
	public void pantallasPorEstado() {
		servidor.operar("estado 5003 8");
		Main main = abrir(Main.class);
		// A service in process alone must not open its screen at load.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		main.findViewById(R.id.ibManServicio).performClick();
		Intent i = siguiente();
		assertEquals(ManServMUS.class.getName(), i.getComponent().getClassName());
		assertEquals("5003", i.getStringExtra("idServicio"));
		// State 13 must open ConfServicio on refresh, without any button being pressed.
		servidor.operar("estado 5003 13");
		main.findViewById(R.id.ibActDatos).performClick();
		assertEquals(ConfServicio.class.getName(), siguiente().getComponent().getClassName());
	}

	/** Job 6: the older menu: the same load and buttons, the annulled reading and the exit. */
	@Test
	public void menuAnteriorCargaAnuladoYSalida() {
		// Main goes first, so the app's services run before the older menu opens.
		abrir(Main.class);
		servidor.operar("estado 5001 8");
		servidor.operar("estado 5001 4");
		Menu m = abrir(Menu.class);
		cerrar(dialogo("El Servicio fue anulado. CodSeparación: 5001"));
		Anfitrion.esperar(() -> Anfitrion.menu(m).contains("ibManServicio: bloqueado"), 10000);
		esperarCarga();
		assertTrue(Anfitrion.menu(m), Anfitrion.menu(m).startsWith("Club Remisse SAC | Disponible - 21\n  ibManServicio: bloqueado\n  ibListServPend: activo"));
		assertTrue(campo(6).isEmpty());
		m.findViewById(R.id.ibSalir).performClick();
		si(dialogo("En realidad desea salir?"));
		Anfitrion.esperar(m::isFinishing, 10000);
		assertTrue(m.isFinishing());
	}

	/** Job 6: the older menu, once loaded without an error, still shows the server's later refusal of the phone. */
	@Test
	public void menuAnteriorMuestraUnRechazoPosterior() {
		abrir(Main.class);
		Menu m = abrir(Menu.class);
		servidor.operar("0|1|Equipo bloqueado por la central");
		// The dialog must be showing on the older menu itself, found through its base context, and
		// not on Main underneath.
		BooleanSupplier mostrado = () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& ((ContextWrapper) d.getContext()).getBaseContext() == m && d instanceof AlertDialog
				&& "Equipo bloqueado por la central".equals(mensaje((AlertDialog) d)));
		assertTrue(Anfitrion.esperar(mostrado, 10000));
	}

	/** Job 7: the pending services; accepting the first hands it to the GPS and makes it the menu's service. */
	@Test
	public void listaServiciosAceptaElPrimero() {
		Main main = abrir(Main.class);
		ListaServicios l = pulsar(main, R.id.ibListServPend, ListaServicios.class);
		ViewGroup tabla = (ViewGroup) l.findViewById(R.id.tablalistservicios);
		assertEquals(2, tabla.getChildCount());
		TextView cliente = (TextView) tabla.getChildAt(0).findViewById(R.id.labelUsuario);
		assertEquals("Minera Los Andes SAC", cliente.getText().toString());
		// Cyan marks the first row; the second row below must not take clicks.
		assertEquals(Color.CYAN, cliente.getCurrentTextColor());
		assertFalse(tabla.getChildAt(1).isClickable());
		tabla.getChildAt(0).performClick();
		si(dialogo("Desea aceptar o rechazar el servicio?"));
		Anfitrion.esperar(l::isFinishing, 10000);
		// A fix taken after accepting must carry service 5001, its state 8 and unit state 2.
		assertEquals("5001|8|2", posicion());
		SharedPreferences prefs = l.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		assertEquals(8, prefs.getInt("estserv", 0));
		assertEquals(2, prefs.getInt("estunidad", 0));
		volver(l);
		assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).startsWith("Club Remisse SAC | En proceso - 21\n  ibManServicio: activo"));
		// Back on the menu, the service accepted opens ManServicio by itself.
		Intent i = siguiente();
		assertEquals(ManServicio.class.getName(), i.getComponent().getClassName());
		assertEquals("5001", i.getStringExtra("idServicio"));
	}

	/** Job 8: the MUS services; accepting one opens ManServMUS. */
	@Test
	public void listaServMUSAceptaElPrimero() {
		Main main = abrir(Main.class);
		ListaServMUS l = pulsar(main, R.id.ibListServMUs, ListaServMUS.class);
		ViewGroup tabla = (ViewGroup) l.findViewById(R.id.tablalistservicios);
		assertEquals(1, tabla.getChildCount());
		tabla.getChildAt(0).performClick();
		si(dialogo("Desea aceptar o rechazar el servicio?"));
		volver(l);
		assertEquals("5003", campo(6));
		Intent i = siguiente();
		assertEquals(ManServMUS.class.getName(), i.getComponent().getClassName());
		assertEquals("5003", i.getStringExtra("idServicio"));
	}

	/** Job 9: the batch services; taking the first. */
	@Test
	public void listaServDispTomaElPrimero() {
		Main main = abrir(Main.class);
		ListaServDisp l = pulsar(main, R.id.ibListServDisp, ListaServDisp.class);
		ViewGroup tabla = (ViewGroup) l.findViewById(R.id.tablalistservicios);
		assertEquals(2, tabla.getChildCount());
		tabla.getChildAt(0).performClick();
		si(dialogo("Desea aceptar el servicio?"));
		volver(l);
		assertEquals("5004", campo(6));
		assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).startsWith("Club Remisse SAC | En proceso - 21\n  ibManServicio: activo"));
	}

	/** Job 10: each row of AsigEstUnidad sends its code and the menu shows the new state. */
	@Test
	public void estadoUnidadPorFila() {
		Main main = abrir(Main.class);
		int[] filas = { R.id.SetEstOcupado, R.id.SetEstAccidente, R.id.SetEstRrefrigerio, R.id.SetEstAvTermp,
				R.id.SetEstGrifo, R.id.SetTrafico, R.id.SetServCalle, R.id.SetEstDisponible };
		String[] textos = { "Indispuesto", "Accidente", "Almuerzo", "Averia temporal", "Grifo", "En trafico",
				"Servicio calle", "Disponible" };
		// State codes in the same order as filas; campo(9) must show each code after its row is
		// pressed.
		int[] codigos = { 7, 9, 3, 6, 11, 10, 8, 4 };
		for (int i = 0; i < filas.length; i++) {
			// The screen closes after each choice, so it is opened again for every row.
			AsigEstUnidad a = pulsar(main, R.id.ibEstUnidad, AsigEstUnidad.class);
			a.findViewById(filas[i]).performClick();
			volver(a);
			assertEquals(String.valueOf(codigos[i]), campo(9));
			assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).startsWith("Club Remisse SAC | " + textos[i] + " - 21"));
		}
	}

	/** Job 10 (mode 1) from job 7: rejecting a pending service refuses it through RechServ. */
	@Test
	public void rechazarServicioPideEstado() {
		Main main = abrir(Main.class);
		ListaServicios l = pulsar(main, R.id.ibListServPend, ListaServicios.class);
		((ViewGroup) l.findViewById(R.id.tablalistservicios)).getChildAt(0).performClick();
		dialogo("Desea aceptar o rechazar el servicio?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AsigEstUnidad a = esperarPantalla(AsigEstUnidad.class);
		// In reject mode Disponible is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.SetEstDisponible).getVisibility());
		a.findViewById(R.id.SetEstRrefrigerio).performClick();
		Anfitrion.esperar(a::isFinishing, 10000);
		assertTrue(a.isFinishing());
		// 3 is the code of Almuerzo, the row pressed here.
		assertEquals("3", campo(9));
		assertEquals("1", campo(10));
	}

	/** Job 11: the stops; registering at one. */
	@Test
	public void paraderoRegistraLaUnidad() {
		Main main = abrir(Main.class);
		ListaParaderos l = pulsar(main, R.id.ibParaderos, ListaParaderos.class);
		ViewGroup tabla = (ViewGroup) l.findViewById(R.id.tablalistservicios);
		assertEquals(3, tabla.getChildCount());
		// Index 1, the second stop, is the one named in the dialog.
		tabla.getChildAt(1).performClick();
		si(dialogo("Desea registrarse en el paradero?\nParadero Javier Prado"));
		volver(l);
		assertTrue(Anfitrion.menu(main), Anfitrion.menu(main).startsWith("Club Remisse SAC | En paradero - 21"));
	}

	/** Job 12: the history; a row opens ManServicio read only. */
	@Test
	public void historialAbreServicioFinalizado() {
		Main main = abrir(Main.class);
		ListServHist l = pulsar(main, R.id.ibServicioHist, ListServHist.class);
		ViewGroup tabla = (ViewGroup) l.findViewById(R.id.tablahistservicio);
		assertEquals(2, tabla.getChildCount());
		tabla.getChildAt(0).performClick();
		ManServicio m = esperarPantalla(ManServicio.class);
		assertEquals("4002", m.getIntent().getStringExtra("idServicio"));
		esperarCarga();
		assertEquals("Servicio finalizado guardado", ((TextView) m.findViewById(R.id.labelManServicio)).getText().toString());
	}

	/** Job 28: after a reboot the services start only when the menu was open. */
	@Test
	public void arranqueDelEquipoIniciaServicios() {
		Application app = RuntimeEnvironment.getApplication();
		// Without isOpenMenu saved as "true", a reboot starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Anfitrion.atender();
		assertNull(Anfitrion.servicio(ServComunicacion.class));
		app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("isOpenMenu", "true").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Anfitrion.atender();
		assertTrue(Anfitrion.servicio(ServComunicacion.class) != null && Anfitrion.servicio(ServPosicionGPS.class) != null
				&& Anfitrion.servicio(ServDemonioDatos.class) != null);
	}

	/** With a service open the app refuses to exit or to take another service. */
	@Test
	public void conServicioAbiertoLaAppSeNiega() {
		// With 5002 in process, the exit and a new service must both be refused with the same
		// text.
		servidor.operar("estado 5002 8");
		Main main = abrir(Main.class);
		main.findViewById(R.id.ibSalir).performClick();
		cerrar(dialogo("Tiene un servicio en proceso. Finalice el servicio"));
		ListaServicios l = pulsar(main, R.id.ibListServPend, ListaServicios.class);
		((ViewGroup) l.findViewById(R.id.tablalistservicios)).getChildAt(0).performClick();
		// dialogo asserts the text itself.
		dialogo("Tiene un servicio en proceso. Finalice el servicio");
	}

	/** The stand-in's refusal: its text is shown and the screen stays. */
	@Test
	public void rechazoDelServidorMuestraSuTexto() {
		Main main = abrir(Main.class);
		ListaServicios l = pulsar(main, R.id.ibListServPend, ListaServicios.class);
		servidor.operar("estado 5001 9");
		((ViewGroup) l.findViewById(R.id.tablalistservicios)).getChildAt(0).performClick();
		si(dialogo("Desea aceptar o rechazar el servicio?"));
		assertTrue(esperarToast("El servicio ya no esta disponible"));
		assertFalse(l.isFinishing());

		// This time the refusal comes from the server after Si, so it shows as a toast and Main
		// stays open.
		servidor.operar("estado 5002 8");
		main.findViewById(R.id.ibSalir).performClick();
		si(dialogo("En realidad desea salir?"));
		assertTrue(esperarToast("Tiene un servicio en proceso. Finalice el servicio"));
		assertFalse(main.isFinishing());
	}

	/** An empty reply means no connection. */
	@Test
	public void sinServidorNoSePuedeConectar() {
		// Stopped before opening, so every request gets an empty reply.
		servidor.stop();
		abrir(Main.class);
		assertTrue(esperarToast("No se puede conectar con el servidor"));
	}

	// ---------------------------------------------------------------- helpers

	private <T extends Activity> T abrir(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls).setup();
		// Every abrir replaces the tracked controller; menu.destroy and resume then act on the
		// latest screen.
		menu = c;
		esperarCarga();
		return c.get();
	}

	/** Presses a menu button and opens the screen it starts, as Android does. */
	private <T extends Activity> T pulsar(Activity m, int boton, Class<T> cls) {
		m.findViewById(boton).performClick();
		// Paused as Android would pause the activity hidden by the new screen, so its onResume
		// runs when volver resumes it.
		menu.pause();
		T t = esperarPantalla(cls);
		esperarCarga();
		return t;
	}

	/** The screen closes itself and the menu comes back. */
	private void volver(Activity a) {
		Anfitrion.esperar(a::isFinishing, 10000);
		// Asserts after the wait, because the wait alone returns silently on timeout.
		assertTrue(a.isFinishing());
		menu.resume();
		esperarCarga();
	}

	private static boolean procesando() {
		// Only the newest dialog is checked: a loading dialog that is showing means a load is
		// still under way.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	private static void esperarCarga() {
		// Gives up after 10 s without failing; the asserts after it show what was reached.
		Anfitrion.esperar(() -> !procesando(), 10000);
	}

	/** Waits for the dialog with this text, the last one shown that is still up. */
	private static AlertDialog dialogo(String texto) {
		Anfitrion.esperar(() -> ultimo() != null && texto.equals(mensaje(ultimo())), 10000);
		AlertDialog d = ultimo();
		// Fails with the expected text against null, or against a different text, when the wait
		// timed out.
		assertEquals(texto, d == null ? null : mensaje(d));
		return d;
	}

	private static AlertDialog ultimo() {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		// Scans newest first and skips ProgressDialog, a subclass of AlertDialog, and dialogs
		// already dismissed.
		for (int i = l.size() - 1; i >= 0; i--) {
			if (l.get(i) instanceof AlertDialog && !(l.get(i) instanceof ProgressDialog) && l.get(i).isShowing()) {
				return (AlertDialog) l.get(i);
			}
		}
		return null;
	}

	private static void si(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Serves the app once, so the intents, services and main-thread work that the click caused
		// have run before the next step.
		Anfitrion.atender();
	}

	private static void cerrar(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Anfitrion.atender();
	}

	private static Intent siguiente() {
		Anfitrion.esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Service, its state and the unit state of a GPS fix that the host gives now. */
	private static String posicion() {
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(-12.1);
		fijo.setLongitude(-77.03);
		fijo.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
		Anfitrion.atender();
		// The context argument is not used, so null is passed; the buffer is the static one in
		// ServPosicionGPS.
		ClaseArregloGPS lista = ServPosicionGPS.DevolverPosicionesGPS(null);
		String[] p = null;
		// Pop yields oldest first, so after the drain p holds the newest entry, the fix just
		// simulated, and older leftovers are discarded.
		while (lista.NumRegistros() > 0) {
			p = lista.Pop();
		}
		return p[15] + "|" + p[16] + "|" + p[17];
	}

	/** A field of the stand-in's default3g reply for this phone. */
	private String campo(int i) {
		// A limit of -1 keeps trailing empty fields, so a field that is empty, as field 6 can be,
		// is still present at its index.
		return servidor.responder("/clubremisse/JavaSis/default3g.asp", "NumCelular=" + Anfitrion.IMEI).split("\\|", -1)[i];
	}
}
