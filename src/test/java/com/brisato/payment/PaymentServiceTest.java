/*
 * Checks, against a plain Activity and UnityPlayerNativeActivity, which registrations report
 * ready, when the SDK reports a dialog as showing, and how locking the controller changes a Start
 * button press. setUp prepares the host and builds a fresh game Activity. tearDown unlocks the
 * controller before unregistering, so a lock set in one test does not reach the next.
 */
package com.brisato.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.CursorService;
import com.caltelio.brisato.UnityPlayerNativeActivity;
import com.caltelio.brisato.host.BrisatoTestRunner;
import com.caltelio.brisato.host.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK's registration on channel 0 (the offline hub) and the slips mended in
 * BrisatoPaymentServiceImpl.
 */
@RunWith(BrisatoTestRunner.class)
public class PaymentServiceTest {

	private final PaymentApi sdk = BrisatoPayment.getPaymentService();
	private Activity game;

	@Before
	public void setUp() throws Exception {
		Start.prepare();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		sdk.lockController(false);
		sdk.unregisterService();
	}

	@Test
	public void registrationIsReadyForAnActivityOnly() {
		List<Boolean> ready = new ArrayList<Boolean>();
		sdk.registerService("KEY", game, ready::add);
		sdk.registerService(game, ready::add);
		sdk.registerService(RuntimeEnvironment.getApplication(), ready::add);
		// Callbacks are recorded in call order: both the keyed and unkeyed forms report true for
		// an Activity, while an Application context reports false.
		assertEquals(Arrays.asList(true, true, false), ready);
	}

	@Test
	public void dialogShowsWhileTheLoginScreenIsResumed() {
		sdk.registerService(game, null);
		sdk.startLogin(null);
		Intent login = shadowOf(game).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		// isDialogShowing follows the login screen's resumed state: false while only its intent
		// exists, true after setup resumes it, and false again after pause.
		assertFalse(sdk.isDialogShowing());
		ActivityController<UserLoginActivity> screen = Robolectric.buildActivity(UserLoginActivity.class, login).setup();
		assertTrue(sdk.isDialogShowing());
		screen.pause();
		assertFalse(sdk.isDialogShowing());
		screen.stop().destroy();
	}

	@Test
	public void unlockedRegistrationCreatesTheControllerServiceAgain() {
		sdk.lockController(true);
		UnityPlayerNativeActivity app = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		CursorService cursor = app.getControllerService().getCursorService();
		boolean shown = cursor.isCursorShow();
		pressStart(app);
		// While the controller is locked, pressing Start leaves the cursor as it was.
		assertEquals(shown, cursor.isCursorShow());
		sdk.lockController(false);
		sdk.registerService("KEY", app, null);
		pressStart(app);
		// After unlocking and registering again, the same press changes the cursor's visibility.
		assertNotEquals(shown, cursor.isCursorShow());
		pressStart(app);
	}

	private static void pressStart(Activity activity) {
		// Only a key-down event for the Start button is dispatched.
		activity.dispatchKeyEvent(ControllerKeyEvent.getKeyEventInternal(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 1));
	}
}
