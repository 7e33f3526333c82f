/*
 * Drives ManServicio, ManServMUS, ConfServicio and the entry screens they open (RegistrarDatos,
 * RegistrarSeleccion, RegistrarTanqueo, RegistrarDocumPago) under Robolectric against the
 * ServidorContumov that PruebaApp starts. Each test first puts a service into a known state,
 * either by posting a driver's step with paso or with the server's "estado" command. It then opens
 * Main as a given phone and follows the activities the app starts. A sub-screen is taken with
 * pantallaSiguiente, and once it closes, volver pauses and resumes the owning controller. Every
 * check first waits with Anfitrion.esperar and then asserts, so a timeout fails with the expected
 * and actual values; the server's own record is read back with detalle.
 */
package brilavan.proyectos.contumovclubremisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 13 to 19: running a service and the screens it opens, against the stand-in. */
public class ServicioTest extends PruebaApp {

	/**
	 * Passed to Anfitrion.preparar in place of Anfitrion.IMEI, so Main loads as this second phone,
	 * whose service shows kilometre and fuel fields.
	 */
	static final String IMEI_KM = "356938035643810";   // driver 32, kilometre entry on, service 5006

	/**
	 * Set by menu, and read afterwards to press menu buttons; it stays null in a test that has not
	 * called menu or abrirServicio.
	 */
	private Main main;

	/** The blinking label animates for ever: frames must wait for the clock, as on a device. */
	@Before
	public void pausarFotogramas() {
		// JUnit runs the superclass's @Before iniciarServidor ahead of this, so the server is
		// already up here.
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void job13ManServicioMuestraElServicioYAvanzaSusEstados() {
		// Driver 31 accepts 5001 with step 7, so ManServicio opens in the accepted state that the
		// next asserts expect.
		paso("RegServicio", "31", "5001", 7);
		ActivityController<ManServicio> c = abrirServicio(Anfitrion.IMEI, ManServicio.class);
		ManServicio ms = c.get();
		assertEquals("Servicio Aceptado", texto(ms, R.id.labelManServicio));
		assertEquals("5001 20/06/2025 09:30 Minera Los Andes SAC Carlos Rojas Grupo A 25.00", textos(ms, R.id.textidServ,
				R.id.textFechHora, R.id.textCliente, R.id.textUsuario, R.id.textGrupo, R.id.textTotContado));
		assertEquals("Origen Av. Larco 345, Miraflores | Destino 1 Av. Javier Prado Este 1200, San Isidro 0.00 0.00  0 min",
				puntos(ms));
		// botones lists names in its own fixed array order, not in screen order.
		assertEquals("butunidpunt butservanulad butrechserv", botones(ms));

		ms.findViewById(6001).performClick();                      // toll of destination 1
		RegistrarDatos rd = pantallaSiguiente(RegistrarDatos.class).get();
		// guardar types the toll and waits for RegistrarDatos to finish; volver then brings
		// ManServicio back, and the points are reloaded.
		guardar(rd, "4.50");
		volver(c);
		Anfitrion.esperar(() -> puntos(ms).contains("4.50"), 10000);
		assertEquals("Origen Av. Larco 345, Miraflores | Destino 1 Av. Javier Prado Este 1200, San Isidro 4.50 0.00  0 min",
				puntos(ms));
		assertEquals("4.50", texto(ms, R.id.textPeaje));

		ms.findViewById(R.id.butunidpunt).performClick();
		// Each state button asks for confirmation, and si presses its positive button.
		si();
		esperarTexto(ms, R.id.labelManServicio, "Unidad en el punto");
		// After each step the enabled buttons shrink: three, then two, then one, then none once
		// the service is finished.
		assertEquals("butenproceso butservanulad", botones(ms));
		ms.findViewById(R.id.butenproceso).performClick();
		si();
		esperarTexto(ms, R.id.labelManServicio, "Servicio en proceso");
		assertEquals("butfinalizar", botones(ms));
		ms.findViewById(R.id.butfinalizar).performClick();
		si();
		esperarTexto(ms, R.id.labelManServicio, "**Espera de confirmación**");
		assertTrue(ms.findViewById(R.id.labelManServicio).getAnimation() != null);   // blinking
		assertEquals("", botones(ms));
		// Index 22 of the record is the service state, as the other tests show by setting it with
		// estado and reading it back here.
		assertEquals("10", detalle("5001")[22]);
	}

	@Test
	public void job14ManServMUSConEstadoDeSalidaDelPasajero() {
		// 5003 is accepted through RegServicioMSM, the page for the multi-passenger screen.
		paso("RegServicioMSM", "31", "5003", 7);
		ActivityController<ManServMUS> c = abrirServicio(Anfitrion.IMEI, ManServMUS.class);
		ManServMUS mm = c.get();
		assertEquals("5003 Hotel Miraflores Park 60.00", textos(mm, R.id.textidServ, R.id.textCliente, R.id.textTotCredito));
		ViewGroup filas = (ViewGroup) mm.findViewById(R.id.layoutListMUS);
		// The list holds three rows, and row 1 is the second passenger.
		assertEquals(3, filas.getChildCount());
		assertEquals("Maria Campos", texto(filas.getChildAt(1), R.id.labelUsuario));

		mm.findViewById(5001).performClick();                      // exit state before the start
		Anfitrion.atender();
		assertEquals("Debe registrar en proceso el servicio!", mensaje(ShadowAlertDialog.getLatestAlertDialog()));

		mm.findViewById(7001).performClick();                      // waiting minutes, through RegIngDatoMSM
		RegistrarDatos rd = pantallaSiguiente(RegistrarDatos.class).get();
		assertEquals("Tiemp espera(min):", texto(rd, R.id.labelIngDato));
		guardar(rd, "12");
		volver(c);
		Anfitrion.esperar(() -> texto(mm, R.id.textTEsp).equals("12 min."), 10000);
		assertEquals("12 min.", texto(mm, R.id.textTEsp));

		mm.findViewById(R.id.butunidpunt).performClick();
		si();
		esperarTexto(mm, R.id.labelManServicio, "Unidad en el punto");
		mm.findViewById(R.id.butenproceso).performClick();
		si();
		esperarTexto(mm, R.id.labelManServicio, "Servicio en proceso");

		// Once the service is in process, the same button opens a list dialog; the wait checks
		// getListView so that it does not take the confirmation dialog shown earlier.
		mm.findViewById(5001).performClick();
		Anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
		AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, lista.getListView().getAdapter().getCount());
		assertEquals("No se presentó", lista.getListView().getAdapter().getItem(1));
		shadowOf(lista).clickOnItem(1);
		esperarTexto(mm, 5001, "No se presentó");
		// The reply is split on a single backslash into rows and then on '|' into fields; field 4
		// of row 1 holds the exit state just chosen.
		assertEquals("No se presentó", servidor.responder("/clubremisse/javasis/DetMultDestMSM.asp", "modo=0&idservicio=5003")
				.split("\\\\")[1].split("\\|")[4]);

		mm.findViewById(R.id.butfinalizar).performClick();
		si();
		esperarTexto(mm, R.id.labelManServicio, "**Espera de confirmación**");
	}

	@Test
	public void job15RegistrarDatosGuardaElValeYMuestraElRechazo() {
		// 5002 is the service that needs a voucher, as finalizarSinElValeObligatorioSeNiega shows.
		paso("RegServicio", "31", "5002", 7);
		ActivityController<ManServicio> c = abrirServicio(Anfitrion.IMEI, ManServicio.class);
		ManServicio ms = c.get();
		ms.findViewById(R.id.buttonNumVale).performClick();
		ActivityController<RegistrarDatos> crd = pantallaSiguiente(RegistrarDatos.class);
		assertEquals("Número de vale:", texto(crd.get(), R.id.labelIngDato));
		guardar(crd.get(), "V 901");
		volver(c);
		esperarTexto(ms, R.id.buttonNumVale, "V 901");
		ms.findViewById(R.id.buttonNumVale).performClick();
		// Opening the voucher screen again fills the field with the stored value.
		assertEquals("V 901", texto(pantallaSiguiente(RegistrarDatos.class).get(), R.id.editIngDatos));   // the current voucher

		ms.findViewById(7002).performClick();                      // parking of destination 2
		RegistrarDatos rd = pantallaSiguiente(RegistrarDatos.class).get();
		assertEquals("Estacionamiento:", texto(rd, R.id.labelIngDato));
		((EditText) rd.findViewById(R.id.editIngDatos)).setText("-3");
		// The value -3 is refused with a toast and the screen stays open; guardar is not used here
		// because it asserts that the screen finishes.
		rd.findViewById(R.id.buttonGuardarDato).performClick();
		assertTrue(esperarToast("Ingrese un numero valido"));
		assertFalse(rd.isFinishing());
	}

	@Test
	public void job16RegistrarSeleccionAireSiONada() {
		paso("RegServicio", "31", "5001", 7);
		ActivityController<ManServicio> c = abrirServicio(Anfitrion.IMEI, ManServicio.class);
		ManServicio ms = c.get();
		// View 8001 opens RegistrarSeleccion with the air-conditioning label.
		ms.findViewById(8001).performClick();
		RegistrarSeleccion rs = pantallaSiguiente(RegistrarSeleccion.class).get();
		assertEquals("Aire acondicionado:", texto(rs, R.id.labelIngDato));
		rs.findViewById(R.id.radiobuttonYes).performClick();
		rs.findViewById(R.id.buttonGuardarDato).performClick();
		// Saved by hand with a radio button instead of guardar, which types into a text field.
		Anfitrion.esperar(rs::isFinishing, 10000);
		volver(c);
		// Yes gives 5.00, while No gives 0.00 further down.
		esperarTexto(ms, R.id.textAireAC, "5.00");
		assertTrue(puntos(ms).contains("Yes"));

		ms.findViewById(8001).performClick();
		rs = pantallaSiguiente(RegistrarSeleccion.class).get();
		rs.findViewById(R.id.radiobuttonNo).performClick();
		rs.findViewById(R.id.buttonGuardarDato).performClick();
		Anfitrion.esperar(rs::isFinishing, 10000);
		volver(c);
		esperarTexto(ms, R.id.textAireAC, "0.00");
	}

	@Test
	public void job17RegistrarTanqueoInicioYCulminacion() {
		// State 8 is set directly on the server, and the screen shows it as accepted.
		servidor.operar("estado 5006 8");
		ActivityController<ManServicio> c = abrirServicio(IMEI_KM, ManServicio.class);
		ManServicio ms = c.get();
		assertEquals("Servicio Aceptado", texto(ms, R.id.labelManServicio));
		// textos joins the values with spaces, so km 91544 and fuel 5/8 read as one string.
		assertEquals("91544 5/8", textos(ms, R.id.textKmIni, R.id.textTanqIni));

		ms.findViewById(R.id.butunidpunt).performClick();          // start km, then state 15
		RegistrarTanqueo rt = pantallaSiguiente(RegistrarTanqueo.class).get();
		assertEquals("Kilometraje Incial: 91544", textos(rt, R.id.labelIngDato, R.id.editIngDatos));
		// marcado gives index 5, which matches the 5/8 shown on ManServicio.
		assertEquals(5, marcado(rt));
		rt.findViewById(R.id.RadioButton7).performClick();        // another row: the fuel radios act as one group
		// The result is 7 and not 9, so ticking a radio in another row clears the previous one.
		assertEquals(7, marcado(rt));
		guardar(rt, "91550");
		volver(c);
		esperarTexto(ms, R.id.labelManServicio, "Unidad en el punto");
		// The fuel index is shown as a fraction of eighths: 7 gives 7/8.
		assertEquals("91550 7/8", textos(ms, R.id.textKmIni, R.id.textTanqIni));

		ms.findViewById(R.id.butenproceso).performClick();
		si();
		esperarTexto(ms, R.id.labelManServicio, "Servicio en proceso");
		assertEquals("butculminado", botones(ms));
		ms.findViewById(R.id.butculminado).performClick();         // end km, then state 25
		rt = pantallaSiguiente(RegistrarTanqueo.class).get();
		// The end km starts from the start value 91550, and the fuel starts from index 7.
		assertEquals("Kilometraje Final: 91550 7", textos(rt, R.id.labelIngDato, R.id.editIngDatos) + " " + marcado(rt));
		rt.findViewById(R.id.RadioButton2).performClick();
		guardar(rt, "91580");
		volver(c);
		// Reaching state 25 leaves only butfinalizar enabled, which is what this waits for.
		Anfitrion.esperar(() -> "butfinalizar".equals(botones(ms)), 10000);
		assertEquals("25", detalle("5006")[22]);
		// Index 2 is shown reduced as 1/4.
		assertEquals("91580 1/4", textos(ms, R.id.textKmFin, R.id.textTanqFin));
	}

	@Test
	public void job18RegistrarDocumPagoYFinalizarConKmDeRetorno() {
		servidor.operar("estado 5006 25");
		ActivityController<ManServicio> c = abrirServicio(IMEI_KM, ManServicio.class);
		ManServicio ms = c.get();
		ms.findViewById(R.id.butfinalizar).performClick();         // the document is required
		Anfitrion.atender();
		assertEquals("Debe ingresar el documento de pago!", mensaje(ShadowAlertDialog.getLatestAlertDialog()));

		ms.findViewById(R.id.buttonNumDocum).performClick();
		RegistrarDocumPago rp = pantallaSiguiente(RegistrarDocumPago.class).get();
		Spinner tipo = (Spinner) rp.findViewById(R.id.idCombTipDocum), serie = (Spinner) rp.findViewById(R.id.idCombNumSerie);
		// The spinners are read only once an adapter is set, since items gives "" while it is
		// null.
		Anfitrion.esperar(() -> tipo.getAdapter() != null, 10000);
		assertEquals("FACTURA BOLETA", items(tipo));
		assertEquals("F001 F002", items(serie));
		tipo.setSelection(1);
		// Choosing BOLETA reloads the series from F001 F002 to B001 B002.
		Anfitrion.esperar(() -> items(serie).equals("B001 B002"), 10000);
		assertEquals("B001 B002", items(serie));
		serie.setSelection(1);
		// guardar writes into textNumDocum for RegistrarDocumPago and into editIngDatos elsewhere.
		guardar(rp, "000777");
		volver(c);
		esperarTexto(ms, R.id.buttonNumDocum, "000777");
		assertEquals("BOLETA B002", textos(ms, R.id.idTipDocum, R.id.idTextSerie));

		ms.findViewById(R.id.buttonNumDocum).performClick();       // the stored type and series come preselected
		rp = pantallaSiguiente(RegistrarDocumPago.class).get();
		Spinner tipo2 = (Spinner) rp.findViewById(R.id.idCombTipDocum);
		Anfitrion.esperar(() -> tipo2.getAdapter() != null, 10000);
		assertEquals("BOLETA B002 000777", tipo2.getSelectedItem() + " "
				+ ((Spinner) rp.findViewById(R.id.idCombNumSerie)).getSelectedItem() + " " + texto(rp, R.id.textNumDocum));
		// Closed without Guardar, so the stored document stays as it is.
		rp.finish();

		ms.findViewById(R.id.butfinalizar).performClick();         // return km, then state 10
		RegistrarTanqueo rt = pantallaSiguiente(RegistrarTanqueo.class).get();
		assertEquals("Kilometraje Retorno", texto(rt, R.id.labelIngDato));
		guardar(rt, "91600");
		volver(c);
		esperarTexto(ms, R.id.labelManServicio, "**Espera de confirmación**");
	}

	@Test
	public void job19ConfServicioConfirmaElCierre() throws Exception {
		paso("RegServicio", "31", "5001", 7);
		// With 5001 at state 13, opening Main leads to ConfServicio with no click on the menu.
		servidor.operar("estado 5001 13");
		menu(Anfitrion.IMEI);
		ConfServicio cs = pantallaSiguiente(ConfServicio.class).get();
		Anfitrion.esperar(() -> texto(cs, R.id.textTotContado).length() > 0, 10000);
		assertEquals("5001 25.00 0.00 0.00", textos(cs, R.id.textCodSeparacion, R.id.textTotContado, R.id.textTotCredito,
				R.id.textPeaje));
		// Both times must be non-empty; their values are not compared.
		assertTrue(texto(cs, R.id.textFechHoraIni).length() > 0 && texto(cs, R.id.textFechHoraFin).length() > 0);
		cs.findViewById(R.id.butCerrarConf).performClick();
		Anfitrion.esperar(cs::isFinishing, 10000);
		assertTrue(cs.isFinishing());
		assertEquals("14", detalle("5001")[22]);
		// Reads the private static idServicio by reflection (get(null) because it is static);
		// after the close it holds "".
		java.lang.reflect.Field f = ServPosicionGPS.class.getDeclaredField("idServicio");
		f.setAccessible(true);
		assertEquals("", f.get(null));
		// Refreshing the menu data must end with ibManServicio disabled.
		main.findViewById(R.id.ibActDatos).performClick();
		Anfitrion.esperar(() -> !main.findViewById(R.id.ibManServicio).isEnabled(), 10000);
		assertTrue(Anfitrion.menu(main).contains("ibManServicio: bloqueado"));
	}

	// ------------------------------------------------------------------ rules the jobs rest on

	@Test
	public void finalizarSinElValeObligatorioSeNiega() {
		paso("RegServicio", "31", "5002", 7);
		// At state 2 only butfinalizar is enabled, and the voucher is still empty.
		servidor.operar("estado 5002 2");
		ManServicio ms = abrirServicio(Anfitrion.IMEI, ManServicio.class).get();
		assertEquals("butfinalizar", botones(ms));
		ms.findViewById(R.id.butfinalizar).performClick();
		Anfitrion.atender();
		assertEquals("Debe ingresar el número de vale!", mensaje(ShadowAlertDialog.getLatestAlertDialog()));
		// The refusal leaves the server state at 2.
		assertEquals("2", detalle("5002")[22]);
	}

	@Test
	public void pasoRechazadoMuestraElMotivoYSinServidorNoSeConecta() {
		paso("RegServicio", "31", "5001", 7);
		ManServicio ms = abrirServicio(Anfitrion.IMEI, ManServicio.class).get();
		// The state is changed on the server after the screen has loaded, so the screen still
		// offers the step to 15.
		servidor.operar("estado 5001 2");                         // the operator moved it meanwhile
		ms.findViewById(R.id.butunidpunt).performClick();
		si();
		// The server's refusal is shown as a toast that names both states, and the label does not
		// move.
		assertTrue(esperarToast("El servicio esta en estado 2 y no puede pasar a 15"));
		assertEquals("Servicio Aceptado", texto(ms, R.id.labelManServicio));

		// With the server stopped, the same step ends in a connection toast.
		servidor.stop();
		ms.findViewById(R.id.butunidpunt).performClick();
		si();
		assertTrue(esperarToast("No se puede conectar con el servidor"));
		assertEquals("Servicio Aceptado", texto(ms, R.id.labelManServicio));
		ms.findViewById(R.id.buttonNumDocum).performClick();       // no document types to choose: Guardar still answers
		RegistrarDocumPago rp = pantallaSiguiente(RegistrarDocumPago.class).get();
		rp.findViewById(R.id.buttonGuardarDato).performClick();
		AlertDialog espera = ShadowAlertDialog.getLatestAlertDialog();
		// Waits for the dialog shown by Guardar to close, and then checks that the screen stayed
		// open.
		Anfitrion.esperar(() -> !espera.isShowing(), 10000);
		assertFalse(rp.isFinishing());
	}

	@Test
	public void kilometrajeRechazadoNoMueveElServicio() {
		servidor.operar("estado 5006 8");
		ManServicio ms = abrirServicio(IMEI_KM, ManServicio.class).get();
		ms.findViewById(R.id.butunidpunt).performClick();
		RegistrarTanqueo rt = pantallaSiguiente(RegistrarTanqueo.class).get();
		((EditText) rt.findViewById(R.id.editIngDatos)).setText("");
		// An empty km is refused, and the server state stays at 8.
		rt.findViewById(R.id.buttonGuardarDato).performClick();
		assertTrue(esperarToast("Ingrese el kilometraje"));
		assertFalse(rt.isFinishing());
		assertEquals("8", detalle("5006")[22]);
	}

	@Test
	public void historialSoloLecturaConElTanqueEnOctavos() {
		menu(IMEI_KM);
		main.findViewById(R.id.ibServicioHist).performClick();
		ListServHist h = pantallaSiguiente(ListServHist.class).get();
		// The history rows are built after loading, so the wait is for view 5000 to exist.
		Anfitrion.esperar(() -> h.findViewById(5000) != null, 10000);
		h.findViewById(5000).performClick();                        // 4003, a closed service of this driver
		ManServicio ms = pantallaSiguiente(ManServicio.class).get();
		esperarTexto(ms, R.id.labelManServicio, "Servicio finalizado guardado");
		// The read-only screen hides the list of state buttons.
		assertEquals(View.GONE, ms.findViewById(R.id.layoutListEstados).getVisibility());
		// Shows the previous, start and end km, each followed by its fuel level.
		assertEquals("91320 3/4 91330 3/4 91500 5/8", textos(ms, R.id.textKmAnt, R.id.textTanqAnt, R.id.textKmIni,
				R.id.textTanqIni, R.id.textKmFin, R.id.textTanqFin));
		assertFalse(ms.findViewById(R.id.buttonNumVale).isClickable());
	}

	// ------------------------------------------------------------------ helpers

	/** A driver's step on the stand-in, as the list screens send it (7 accepts a pending service). */
	private void paso(String pagina, String conductor, String id, int paso) {
		// The server answers "0" when it accepts a step; any other reply fails the test here.
		assertEquals("0", servidor.responder("/clubremisse/javasis/" + pagina + ".asp",
				"codconductor=" + conductor + "&idServicio=" + id + "&idestServ=" + paso));
	}

	/** Main as the phone with this IMEI, then ibManServicio, which opens the screen of the service's state. */
	private <T extends Activity> ActivityController<T> abrirServicio(String imei, Class<T> cls) {
		// ibManServicio opens the screen that fits the service's state, so cls must match it or
		// pantallaSiguiente fails.
		menu(imei);
		main.findViewById(R.id.ibManServicio).performClick();
		ActivityController<T> c = pantallaSiguiente(cls);
		// Waits until the service id is shown, which means the screen has loaded its data.
		Anfitrion.esperar(() -> texto(c.get(), R.id.textidServ).length() > 0, 10000);
		return c;
	}

	/** Main as the phone with this IMEI, once its first load is shown (and so every setting it keeps is written). */
	private void menu(String imei) {
		// preparar must run before the activity is built so that Main loads as this phone.
		Anfitrion.preparar(imei);
		main = abrirMain();
	}

	/** The screen comes back to the front after the one it opened has closed. */
	private static void volver(ActivityController<? extends Activity> c) {
		// Pausing and resuming runs the activity's onPause and onResume, as when it returns to the
		// front.
		c.pause().resume();
	}

	/** Types the value, presses Guardar and waits for the screen to close. */
	private static void guardar(Activity a, String valor) {
		((EditText) a.findViewById(a instanceof RegistrarDocumPago ? R.id.textNumDocum : R.id.editIngDatos)).setText(valor);
		a.findViewById(R.id.buttonGuardarDato).performClick();
		// The wait's result is ignored; the assert that follows fails with the class name if the
		// screen stayed open.
		Anfitrion.esperar(a::isFinishing, 10000);
		assertTrue(a.getClass().getSimpleName() + " sigue abierta", a.isFinishing());
	}

	private static void esperarTexto(Activity a, int id, String texto) {
		// The assert after the wait reports the expected and actual text on a timeout.
		Anfitrion.esperar(() -> texto.equals(texto(a, id)), 10000);
		assertEquals(texto, texto(a, id));
	}

	/**
	 * View overload used for list rows; the Activity form comes from PruebaApp.
	 */
	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String textos(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// A separator is added only once the builder holds text, so an empty first value adds
			// none: "" then "5" gives "5".
			sb.append(sb.length() > 0 ? " " : "").append(texto(a, id));
		}
		return sb.toString();
	}

	/** Each point of ManServicio: label, address, toll, parking, air cond., waiting. */
	private static String puntos(Activity a) {
		// Row 0 is the origin and shows only its label and address.
		ViewGroup filas = (ViewGroup) a.findViewById(R.id.layoutListDest);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < filas.getChildCount(); i++) {
			View f = filas.getChildAt(i);
			sb.append(i > 0 ? " | " : "").append(texto(f, R.id.labelDestino)).append(' ').append(texto(f, R.id.labelDireccion));
			if (i > 0) {
				// Separators are always added here, so an empty field leaves two spaces, as in
				// "0.00  0 min".
				sb.append(' ').append(texto(f, R.id.labelPeaje)).append(' ').append(texto(f, R.id.labelEstac)).append(' ')
						.append(texto(f, R.id.labelAireAc)).append(' ').append(texto(f, R.id.labelTEspera));
			}
		}
		return sb.toString();
	}

	/** The state buttons that are enabled. */
	private static String botones(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.butunidpunt, R.id.butenproceso, R.id.butculminado, R.id.butfinalizar,
				R.id.butservanulad, R.id.butrechserv }) {
			View b = a.findViewById(id);
			// Buttons that are absent, disabled or not visible are left out; each entry is the
			// id's resource name.
			if (b != null && b.isEnabled() && b.getVisibility() == View.VISIBLE) {
				sb.append(sb.length() > 0 ? " " : "").append(a.getResources().getResourceEntryName(id));
			}
		}
		return sb.toString();
	}

	/** The fuel level ticked on RegistrarTanqueo; -1 if none, 9 if more than one. */
	private static int marcado(Activity a) {
		int r = -1;
		int[] ids = { R.id.RadioButton0, R.id.RadioButton1, R.id.RadioButton2, R.id.RadioButton3, R.id.RadioButton4,
				R.id.RadioButton5, R.id.RadioButton6, R.id.RadioButton7, R.id.RadioButton8 };
		for (int i = 0; i < ids.length; i++) {
			if (((RadioButton) a.findViewById(ids[i])).isChecked()) {
				// No radio ticked gives -1, one ticked at i gives i, and any second tick turns the
				// result into 9.
				r = r < 0 ? i : 9;
			}
		}
		return r;
	}

	private static String items(Spinner s) {
		StringBuilder sb = new StringBuilder();
		// A null adapter gives "".
		for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
			sb.append(i > 0 ? " " : "").append(s.getAdapter().getItem(i));
		}
		return sb.toString();
	}

	/** Presses "Si" on the dialog shown last. */
	private static void si() {
		Anfitrion.atender();
		// Anfitrion.atender runs first so that the dialog shown last is the one the click just
		// opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The stand-in's record of a service (DetServicio modo 0). */
	private String[] detalle(String id) {
		// The limit -1 keeps trailing empty fields, so fixed indices such as 22 stay in place.
		return servidor.responder("/clubremisse/javasis/DetServicio.asp", "modo=0&idServicio=" + id).split("\\|", -1);
	}
}
