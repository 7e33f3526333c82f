package brilavan.proyectos.contumovclubremisse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorContumov;

/**
 * Tests run the app in its host (Anfitrion) against the stand-in server on 127.0.0.2 (another
 * loopback address with -Dcontumov.prueba=..., so that two runs do not clash).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

	static final String HOST = System.getProperty("contumov.prueba", "127.0.0.2");

	static {
		System.setProperty("contumov.host", HOST);
	}

	protected ServidorContumov servidor;

	@Before
	public void iniciarServidor() throws Exception {
		servidor = new ServidorContumov("stubs/datos.txt", HOST, 80, 5120);
		servidor.start();
		Anfitrion.preparar(Anfitrion.IMEI);
	}

	@After
	public void detenerServidor() {
		Anfitrion.terminar();
		servidor.stop();
	}

	/** Starts Main as the launcher does and waits for the first load of the menu. */
	protected Main abrirMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Anfitrion.esperar(() -> ((TextView) main.findViewById(R.id.labelEmpresa)).getText().length() > 0
				|| (ShadowAlertDialog.getLatestAlertDialog() != null
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)), 10000);
		return main;
	}

	/** Waits until the app shows a toast with this text. */
	protected boolean esperarToast(String texto) {
		return Anfitrion.esperar(() -> ShadowToast.showedToast(texto), 10000);
	}

	/** Waits for the next activity that the app starts and opens it. */
	protected static <T extends Activity> T esperarPantalla(Class<T> cls) {
		return pantallaSiguiente(cls).get();
	}

	/** The same, keeping its controller to pause, resume or recreate it. */
	protected static <T extends Activity> ActivityController<T> pantallaSiguiente(Class<T> cls) {
		Anfitrion.esperar(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError("no se abrio " + cls.getSimpleName() + ": " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup();
	}

	protected static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The resource that an image on the screen was made from. */
	protected static int icono(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static String mensaje(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}
}
