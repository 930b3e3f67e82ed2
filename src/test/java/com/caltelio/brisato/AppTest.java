/*
 * Tests the app's start-up and lifecycle under the Robolectric host. The launcher splash hands
 * over to UnityPlayerNativeActivity, and the splash starts the game only once even when it is left
 * or rotated. Lifecycle and input calls are tracked through the Unity player's recorded calls list
 * and the controller and payment services.
 */
package com.caltelio.brisato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.CursorService;
import com.brisato.payment.BrisatoPayment;
import com.brisato.payment.nodriver.network.ListenerHub;
import com.caltelio.brisato.host.BrisatoTestRunner;
import com.caltelio.brisato.host.Start;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(BrisatoTestRunner.class)
public class AppTest {

	@Test
	public void launcherHandsOverToTheUnityActivity() throws Exception {
		// launch prepares the server and certificate, waits for PlayLogo to finish and builds the
		// game activity from the intent it started.
		UnityPlayerNativeActivity activity = Start.launch();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.mUnityPlayer, content.getChildAt(0));
		assertEquals(2, activity.payList.size());
		assertEquals("coins", activity.payList.get(0).getId());
		assertEquals(6, activity.payList.get(0).getAmout());
		assertTrue(BrisatoPayment.getPaymentService().isServiceEnable());
		// The listener hub keys its listeners by the activity's local class name, and the payment
		// service is the one registered for the game.
		assertSame(BrisatoPayment.getPaymentService(),
				ListenerHub.getInstance(activity).getListeners().get(activity.getLocalClassName()));
		// Start-up leaves a non-empty mouse image in external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "igeekers/mouse.png").length() > 0);
	}

	@Test
	public void splashLeftOrRotatedOpensTheGameOnce() throws Exception {
		ActivityController<PlayLogo> left = Robolectric.buildActivity(PlayLogo.class).setup();
		left.get().onBackPressed();
		ActivityController<PlayLogo> rotated = Robolectric.buildActivity(PlayLogo.class).setup();
		rotated.recreate();
		assertTrue(Start.await(() -> rotated.get().isFinishing(), 5000));
		// The sleep and idle let any delayed start from the splash that was left fire. The shared
		// application shadow must then hold exactly one started activity across both splashes, so
		// the second read is null.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertNotNull(app.getNextStartedActivity());
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void lifecycleReachesUnityAndTheServices() throws Exception {
		Start.prepare();
		ActivityController<UnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		UnityPlayerNativeActivity activity = controller.get();
		List<String> calls = activity.mUnityPlayer.calls;
		CursorService cursor = activity.getControllerService().getCursorService();
		// A service of our own hands input to the device layer, which reaches the SDK's service.
		ControllerService probe = Controller.getControllerService(activity);
		probe.register();
		KeyEvent start = ControllerKeyEvent.getKeyEventInternal(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 1);

		// While paused, START sent through the probe must not change the cursor, and a gamepad key
		// falls back to the Unity player as an injected event.
		controller.pause();
		assertEquals("pause", calls.get(calls.size() - 1));
		boolean shown = cursor.isCursorShow();
		probe.handleExternalInput(start);
		assertEquals(shown, cursor.isCursorShow());
		activity.dispatchKeyEvent(ControllerKeyEvent.getKeyEventInternal(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1));
		assertEquals("injectEvent", calls.get(calls.size() - 1));

		controller.resume();
		assertEquals("resume", calls.get(calls.size() - 1));
		// After resume, the same START does toggle the cursor.
		probe.handleExternalInput(start);
		assertNotEquals(shown, cursor.isCursorShow());

		activity.onConfigurationChanged(new Configuration());
		activity.onWindowFocusChanged(true);
		assertTrue(calls.containsAll(List.of("configurationChanged", "windowFocusChanged")));

		probe.unregister();
		// Destroy must end with quit, and it must clear both the controller service and the hub's
		// handler.
		controller.pause().stop().destroy();
		assertEquals("quit", calls.get(calls.size() - 1));
		assertNull(activity.getControllerService());
		assertNull(ListenerHub.getInstance(activity).getHandler());
	}
}
