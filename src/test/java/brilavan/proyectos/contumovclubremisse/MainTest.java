package brilavan.proyectos.contumovclubremisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MainTest extends PruebaApp {

	@Test
	public void arranqueMuestraEmpresaEstadoYBotones() {
		Main main = abrirMain();
		String menu = Anfitrion.menu(main);
		System.out.println(menu);
		assertTrue(((TextView) main.findViewById(R.id.labestunidad)).getText().toString().startsWith("Disponible - "));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ibServTaller).getVisibility());
	}
}
