// The host's start: runs the app under Robolectric from its launcher, as Android would, with the
// payment server stand-in on this machine and a signing certificate for the app's package.
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.caltelio.brisato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.brisato.payment.BrisatoPayment;
import com.caltelio.brisato.PlayLogo;
import com.caltelio.brisato.UnityPlayerNativeActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(BrisatoTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		UnityPlayerNativeActivity activity = launch();
		System.out.println("Splash handed over to " + activity.getLocalClassName());
		System.out.println("Payment service ready: " + BrisatoPayment.getPaymentService().isServiceEnable());
	}

	/**
	 * Starts the payment server stand-in and gives the app's package its signing certificate, as
	 * an installed app has.
	 */
	public static void prepare() throws Exception {
		PaymentServer.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature(Files.readAllBytes(Paths.get("stubs/host/game-cert.der"))) };
	}

	/**
	 * Opens the launcher activity and, once it hands over after its 2 s, the activity it starts.
	 */
	public static UnityPlayerNativeActivity launch() throws Exception {
		prepare();
		final PlayLogo logo = Robolectric.buildActivity(PlayLogo.class).setup().get();
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return logo.isFinishing();
			}
		}, 5000);
		Intent next = shadowOf(logo).getNextStartedActivity();
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class, next).setup().get();
	}

	/**
	 * Runs the main looper until the condition holds; false when it didn't within the time.
	 */
	public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
