/*
 * Drives the app's workshop service screen and its client and zone search screens under
 * Robolectric, and checks what they show and store. Work that finishes in the background is
 * awaited with Anfitrion.esperar, and alert dialogs are read through ShadowAlertDialog. The helper
 * elegir fills a field, presses its search button and picks a name from the list dialog that
 * appears. The helper buscarYElegir runs a search screen and touches its single result row. The
 * helper preferencia reads back what a search screen saved in the "MyPreferences" shared
 * preferences.
 */
package brilavan.proyectos.contumovclubremisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 20 to 22: the workshop service and the client and zone searches, against the stand-in. */
public class TallerTest extends PruebaApp {

	@Test
	public void job20ServicioDeTallerRegistradoYAbiertoDesdeElMenu() {
		// The controller is kept because the menu is paused and resumed later to return to it.
		ActivityController<Main> cm = Robolectric.buildActivity(Main.class).setup();
		Main main = cm.get();
		// The workshop button is clicked only after the menu has enabled it and shown a company
		// name, so the screen opens from a loaded menu.
		Anfitrion.esperar(() -> main.findViewById(R.id.ibServTaller).isEnabled()
				&& !((TextView) main.findViewById(R.id.labelEmpresa)).getText().toString().isEmpty(), 10000);
		main.findViewById(R.id.ibServTaller).performClick();
		ActivityController<ManServTaller> ct = pantallaSiguiente(ManServTaller.class);
		ManServTaller t = ct.get();

		t.findViewById(R.id.butEnvServT).performClick();           // nothing chosen: everything missing is listed
		// The messages are joined by "\n" in the order client, origin zone, destination zone,
		// voucher.
		assertEquals("Debe de seleccionar un cliente válido\nDebe de seleccionar una zona de origen válido"
				+ "\nDebe de seleccionar una zona de destino válido\nDebe ingresar un número de vale",
				mensaje(ShadowAlertDialog.getLatestAlertDialog()));

		elegir(t, R.id.idTextCliente, R.id.imageButton01, "andes", "Minera Los Andes SAC");
		// Only the client was chosen, yet the origin and voucher fields must also hold "San
		// Isidro" and "VL-101".
		assertEquals("Minera Los Andes SAC San Isidro VL-101", texto(t, R.id.idTextCliente) + " " + texto(t, R.id.idTextOrigen)
				+ " " + texto(t, R.id.textNumVale));
		for (int tecla : new int[] { KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_O }) {    // typed keys stay with a client chosen
			// Each key goes in as a key-down event, so "r" then "o" should leave "ro" in the user
			// field.
			t.findViewById(R.id.idTextUsuario).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
		}
		assertEquals("ro", texto(t, R.id.idTextUsuario));
		elegir(t, R.id.idTextUsuario, R.id.imageButton02, "rosa", "Rosa Diaz");
		assertEquals("Rosa Diaz", texto(t, R.id.idTextUsuario));
		// recreate() rebuilds the screen as on a turn, and from here on only the new instance g is
		// used.
		ManServTaller g = ct.recreate().get();                      // turned: the chosen user stays
		elegir(g, R.id.idTextDestino, R.id.imageButton04, "aero", "Aeropuerto");
		assertEquals("Aeropuerto", texto(g, R.id.idTextDestino));

		g.findViewById(R.id.butEnvServT).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Desea registrar el servicio de taller?", mensaje(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The assertTrue that follows fails the test if the wait ended without the screen
		// finishing.
		Anfitrion.esperar(g::isFinishing, 10000);
		assertTrue(g.isFinishing());

		// Pausing and resuming the kept menu controller stands for coming back to the menu.
		cm.pause().resume();                                        // back on the menu: it opens the new service
		ManServicio ms = esperarPantalla(ManServicio.class);
		// The client text fills in after the screen opens, so it is awaited before it is compared.
		Anfitrion.esperar(() -> texto(ms, R.id.textCliente).length() > 0, 10000);
		assertEquals("Minera Los Andes SAC Rosa Diaz", texto(ms, R.id.textCliente) + " " + texto(ms, R.id.textUsuario));
		assertEquals("Servicio Aceptado", texto(ms, R.id.labelManServicio));
	}

	@Test
	public void job21BusqClienteGuardaElClienteElegido() {
		abrirMain();                                                     // the app's settings are in place
		BusqCliente b = Robolectric.buildActivity(BusqCliente.class).setup().get();
		String fila = buscarYElegir(b, R.id.idTextBusqCli, R.id.idButBusqCli, R.id.tablalistclientes, "banco");
		assertEquals("102 Banco del Pacifico", fila);
		// The saved value is seven "|"-separated fields, starting with the id 102 and the name
		// shown in the row.
		assertEquals("102|Banco del Pacifico|102|Z02|San Isidro|302|016117000", preferencia("DatTallerCliente"));
	}

	@Test
	public void job22BusqZonaGuardaLaZonaElegida() {
		abrirMain();
		BusqZona b = Robolectric.buildActivity(BusqZona.class).setup().get();
		String fila = buscarYElegir(b, R.id.idTextBusqZona, R.id.idButBusqZona, R.id.tablalistzonas, "sur");
		assertEquals("303 Surco", fila);
		assertEquals("303|Surco|303", preferencia("DatTallerDestino"));
	}

	@Test
	public void tallerRechazadoMuestraElMotivoYSigueAbierto() {
		abrirMain();
		ManServTaller t = Robolectric.buildActivity(ManServTaller.class).setup().get();
		((EditText) t.findViewById(R.id.idTextCliente)).setText("zzz");   // no match: no list
		t.findViewById(R.id.imageButton01).performClick();
		// "zzz" matches nothing, so the latest dialog after the click is the waiting dialog and
		// not a list.
		AlertDialog espera = ShadowAlertDialog.getLatestAlertDialog();
		Anfitrion.esperar(() -> !espera.isShowing(), 10000);
		// assertSame shows that no list dialog was opened after the waiting dialog closed.
		assertSame(espera, ShadowAlertDialog.getLatestAlertDialog());
		elegir(t, R.id.idTextCliente, R.id.imageButton01, "hotel", "Hotel Miraflores Park");
		elegir(t, R.id.idTextDestino, R.id.imageButton04, "surco", "Surco");
		servidor.operar("estado 5001 8");                          // meanwhile the operator gives the driver a service
		t.findViewById(R.id.butEnvServT).performClick();
		// This confirms the registration, which is then refused because the driver now has a
		// service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(esperarToast("Tiene un servicio en proceso. Finalice el servicio"));
		assertTrue(!t.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** Types the text, presses the field's search button and picks the match shown as "nombre". */
	private static void elegir(Activity a, int campo, int boton, String texto, String nombre) {
		((EditText) a.findViewById(campo)).setText(texto);
		// The dialog is recorded before the click so the wait can tell a new dialog from an older
		// one that is still the latest.
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(boton).performClick();
		// A non-null list view means a pick list rather than a plain message or waiting dialog.
		Anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
		AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		// The scan finds the first adapter item equal to nombre. For example, "andes" finds
		// "Minera Los Andes SAC".
		while (!nombre.equals(lista.getListView().getAdapter().getItem(i))) {
			i++;
		}
		shadowOf(lista).clickOnItem(i);
		Anfitrion.esperar(() -> nombre.equals(texto(a, campo)), 10000);
	}

	/** Searches, checks that the table holds the one match, touches it and waits for the screen to close. */
	private static String buscarYElegir(Activity a, int campo, int boton, int tabla, String texto) {
		((EditText) a.findViewById(campo)).setText(texto);
		a.findViewById(boton).performClick();
		TableLayout tl = (TableLayout) a.findViewById(tabla);
		Anfitrion.esperar(() -> tl.getChildCount() > 0, 10000);
		// The wait only ensures at least one row, so this checks that the search gave exactly one.
		assertEquals(1, tl.getChildCount());
		TableRow tr = (TableRow) tl.getChildAt(0);
		// The first two cells are joined with a space, for example "102" and "Banco del Pacifico"
		// give "102 Banco del Pacifico".
		String fila = ((TextView) tr.getChildAt(0)).getText() + " " + ((TextView) tr.getChildAt(1)).getText();
		tr.performClick();
		Anfitrion.esperar(a::isFinishing, 10000);
		assertTrue(a.isFinishing());
		return fila;
	}

	private static String preferencia(String clave) {
		// This gives null when the search screen saved nothing under the key.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString(clave, null);
	}
}
