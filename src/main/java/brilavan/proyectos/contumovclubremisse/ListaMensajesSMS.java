/*
 * Shows the stored SMS messages in a two-column table, highest index first, and clears the
 * new-message flag. onResume fetches the list through ServComunicacion and then draws it. The
 * refresh button only redraws the list already held and does not fetch it again.
 */
package brilavan.proyectos.contumovclubremisse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ListaMensajesSMS extends Activity {

	public static final String TAG = "MyPreferences";
	private ImageButton butretroceder;
	private ImageButton butubicgpsmovil;
	private ImageButton butactualizdat;

	private ClaseArregloSMS arreglomensajes;
	private TableLayout tl = null;
	private ClaseMensaje classmessage = null;
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		classmessage = new ClaseMensaje(this);

		setContentView(R.layout.listasms);

		mPrefs = this.getSharedPreferences(TAG, MODE_PRIVATE);

		inicializar();

	}

	private void inicializar() {

		tl = (TableLayout) findViewById(R.id.tablalistasms);

		butretroceder = (ImageButton) findViewById(R.id.butretroceder);
		butubicgpsmovil = (ImageButton) findViewById(R.id.butgpsserv);
		butactualizdat = (ImageButton) findViewById(R.id.butactualizdat);

		butretroceder.setOnClickListener(mClicked);
		butubicgpsmovil.setOnClickListener(mClicked);
		butactualizdat.setOnClickListener(mClicked);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// If the fetch throws, the error is displayed and the previous list is drawn, which is
			// null on the first resume.
			arreglomensajes = ServComunicacion.DevolverMensajesSMS(ListaMensajesSMS.this);

		} catch (Exception e) {
			classmessage.Displayar("CargarMensajes: " + e.getMessage());
		}

		CargarMensajes();

	}

	/**
	 * Clears "mensajenuevo" even when there are no messages, so ConfServicio shows the plain
	 * message icon the next time it initializes.
	 */
	public void CargarMensajes() {

		tl.removeAllViews();

		mPrefs.edit().putBoolean("mensajenuevo", false).commit();

		if (arreglomensajes != null && arreglomensajes.NumRegistros() > 0) {
			// Walks from the last index down to 0, so the highest index is placed at the top of
			// the table.
			for (int t = arreglomensajes.NumRegistros() - 1; t >= 0; t--) {
				try {

					TableRow tr = new TableRow(this);
					tr.setId(t + 5000);
					tr.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT));

					// The colour alternates by message index: even indexes get opaque black and
					// odd ones dark grey.
					if (t % 2 == 0) {
						tr.setBackgroundColor(0xff000000);
					} else {
						tr.setBackgroundColor(0xff444444);
					}

					TextView LabelFecha = new TextView(this, null, android.R.attr.textAppearanceMedium);

					// Field 1 goes in a column 150 pixels wide; field 2 gets weight 1 so that it
					// takes the remaining width.
					LabelFecha.setText(arreglomensajes.getMensaje(t)[1]);
					LabelFecha.setWidth(150);

					tr.addView(LabelFecha);

					TextView valueMensaje = new TextView(this, null, android.R.attr.textAppearanceMedium);
					valueMensaje.setText(arreglomensajes.getMensaje(t)[2]);

					TableRow.LayoutParams LabelViewParam = new TableRow.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

					valueMensaje.setLayoutParams(LabelViewParam);

					tr.addView(valueMensaje);

					tl.addView(tr, new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

				} catch (Exception e) {
					// Any failure stops drawing, and the rows already added stay in the table.
					return;
				}
			}
		}
	}

	/**
	 * Listenner de mis Botones
	 */
	private final View.OnClickListener mClicked = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.butretroceder:
				finish();
				break;

			case R.id.butactualizdat:
				// Redraws from the list already held, without fetching it again.
				CargarMensajes();
				break;
			}

		}

	};

}
