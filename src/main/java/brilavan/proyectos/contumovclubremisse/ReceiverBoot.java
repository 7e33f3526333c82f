/*
 * When the broadcast arrives, starts ServComunicacion, ServDemonioDatos and ServPosicionGPS, but
 * only if the isOpenMenu preference has been stored; otherwise it does nothing.
 */
package brilavan.proyectos.contumovclubremisse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReceiverBoot extends BroadcastReceiver {
	
	public static final String TAG = "MyPreferences";//nombre de SharedPreference Manager
	private SharedPreferences mPrefs;
	
	private String ArrConfig = "1/1";//lista de configuración que se reasigna a los servicios
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		try {
			
			String textopen=mPrefs.getString("isOpenMenu", null);
		
			if (textopen != null)
			{
				System.out.println("ReceiverBoot: cargando servicios....");
				//cargar servicios
				ServComunicacion.actionStart(context);
				ServDemonioDatos.actionStart(context);
				ServPosicionGPS.actionStart(context);
				
				System.out.println("ReceiverBoot: Reasignando lista arrconfig");
				
				// The same ArrConfig value, "1/1", is handed to two services after they are
				// started. Any exception from these steps is only logged.
				ServDemonioDatos.asignarArrConfig(ArrConfig);
				ServPosicionGPS.asignarArrConfig(ArrConfig);
			}
		
		} catch (Exception e) {
			System.out.println("ReceiverBoot: "+e.getMessage());
		}
		
	}
	
}
