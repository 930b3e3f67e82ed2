package com.brisato.payment;

import android.content.Context;
import android.widget.Toast;

import com.brisato.payment.gen.util.DeviceInfo;

/**
 * Tells whether the payment app is installed on the device.
 */
public class BrisatoInstallChecker {

	/**
	 * The class version that the installed payment service reports.
	 */
	int classVersion = -1;

	private Context context;

	public BrisatoInstallChecker(Context context) {
		this.context = context;
	}

	public boolean isInstalled() {
		return DeviceInfo.isExistApp(context, "com.brisato")
				|| DeviceInfo.isExistApp(context, "com.brisato.play");
	}

	/**
	 * Tells the user that the payment app is needed.
	 */
	public void promptInstall() {
		Toast.makeText(context, "Please install the Brisato payment app.", Toast.LENGTH_LONG).show();
	}
}
