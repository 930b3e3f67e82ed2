/*
 * Tests that the SDK's login and register screens work when started from a plain Robolectric
 * Activity acting as the game. Each test prepares the host, registers the payment service with
 * that activity and calls a start method on the SDK. submit then opens the screen from the intent
 * the game recorded, fills it in, clicks submit and polls the shared codes list for the listener's
 * result. Tests that need an existing account call registerUser first. It drains the follow-up
 * login event and clears codes, so that assertions see only the screen's own result.
 */
package com.brisato.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brisato.payment.nodriver.network.ListenerHub;
import com.caltelio.brisato.R;
import com.caltelio.brisato.host.BrisatoTestRunner;
import com.caltelio.brisato.host.Start;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The login and register screens, started through the SDK from a game's Activity.
 */
@RunWith(BrisatoTestRunner.class)
public class UserScreensTest {

	/** The codes the game's login and register listeners got. */
	private final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
	/**
	 * The payment server keeps users in static maps for the whole run, so each test instance needs
	 * a fresh name; otherwise a second registration would get the taken-name answer.
	 */
	private final String name = "user" + System.nanoTime();
	/**
	 * Only login results are recorded; logout results are dropped, so sdk.logout in a test adds
	 * nothing to codes.
	 */
	private final OnLoginProcessListener login = new OnLoginProcessListener() {
		public void onLoginRes(BrisatoAccount account, int resultCode) {
			// Listeners may be called off the test thread, so codes is a copy-on-write list that
			// the await loop can read while it is being written.
			codes.add(resultCode);
		}

		public void onLogoutRes(BrisatoAccount account, int resultCode) {
		}
	};
	private final OnRegisterProcessListener register = new OnRegisterProcessListener() {
		public void onRegisterRes(BrisatoAccount account, int resultCode) {
			codes.add(resultCode);
		}
	};
	private Activity game;
	private PaymentApi sdk;

	@Before
	public void setUp() throws Exception {
		Start.prepare();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = BrisatoPayment.getPaymentService();
		sdk.registerService("KEY", game, null);
	}

	@After
	public void tearDown() {
		sdk.unregisterService();
	}

	/**
	 * Registers the test's user with password "secret" (logged in after it) and lets the login
	 * event that follows a registration pass before the test goes on.
	 */
	private void registerUser() throws Exception {
		((BrisatoPaymentServiceImpl) sdk).startRegister(name, "secret", register);
		// Waits up to 5 s for the registration result before draining what follows it.
		assertTrue(Start.await(() -> !codes.isEmpty(), 5000));
		// The posted countDown runs only after every message already queued on the hub's handler,
		// including the login event that follows a registration. Idling the main looper then
		// delivers anything that event passed on, and clearing codes drops both results.
		CountDownLatch hubDone = new CountDownLatch(1);
		ListenerHub.getInstance(game).getHandler().post(hubDone::countDown);
		hubDone.await();
		shadowOf(Looper.getMainLooper()).idle();
		codes.clear();
	}

	/**
	 * Opens the screen the SDK started, which must be of the given class, fills it in and
	 * submits; with a result expected, waits for the game's listener.
	 */
	private <T extends UserLoginActivity> T submit(Class<T> screenClass, String username, String password,
			boolean answered) throws Exception {
		// This consumes the intent, so each call sees only the screen started since the last call.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(screenClass.getName(), intent.getComponent().getClassName());
		// The screen is built from the SDK's own intent, so it gets whatever extras the SDK put
		// there.
		T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		((EditText) screen.findViewById(R.id.brisato_username)).setText(username);
		((EditText) screen.findViewById(R.id.brisato_password)).setText(password);
		screen.findViewById(R.id.brisato_submit).performClick();
		// With no answer expected, the wait is cut to 1 s and must time out, which shows that
		// nothing reached the listener.
		assertEquals(answered, Start.await(() -> !codes.isEmpty(), answered ? 5000 : 1000));
		return screen;
	}

	private static String message(Activity screen) {
		return ((TextView) screen.findViewById(R.id.brisato_message)).getText().toString();
	}

	@Test
	public void loginScreenLogsInAndCloses() throws Exception {
		registerUser();
		// registerUser leaves the user logged in; logging out first means this login goes through
		// the screen.
		sdk.logout(login);
		sdk.startLogin(login);
		UserLoginActivity screen = submit(UserLoginActivity.class, name, "secret", true);
		// Exactly one code, 0, which is the login success these tests expect.
		assertEquals(Arrays.asList(0), codes);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void loginScreenStaysOpenOnWrongPassword() throws Exception {
		registerUser();
		sdk.logout(login);
		sdk.startLogin(login);
		UserLoginActivity screen = submit(UserLoginActivity.class, name, "wrong", true);
		// Any non-zero code counts as failure, and the screen shows that same code through the
		// brisato_failed format.
		int code = codes.get(0);
		assertTrue(code != 0);
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.brisato_failed, code), message(screen));
	}

	@Test
	public void emptyPasswordSendsNothing() throws Exception {
		// No account is needed, because the screen rejects the empty password before sending
		// anything.
		sdk.startLogin(login);
		UserLoginActivity screen = submit(UserLoginActivity.class, name, "", false);
		assertEquals(screen.getString(R.string.brisato_empty), message(screen));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void registerScreenRegistersAndCloses() throws Exception {
		sdk.startRegister(register);
		UserRegisterActivity screen = submit(UserRegisterActivity.class, name, "secret", true);
		// 10 is the register success code; one registration gives exactly one code.
		assertEquals(Arrays.asList(10), codes);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void registerScreenStaysOpenForTakenName() throws Exception {
		registerUser();
		sdk.startRegister(register);
		// Same name with a different password; the server refuses a taken name, and the screen
		// must stay open.
		UserRegisterActivity screen = submit(UserRegisterActivity.class, name, "other", true);
		int code = codes.get(0);
		assertTrue(code != 10);
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.brisato_failed, code), message(screen));
	}

	@Test
	public void loginWhenLoggedInAnswersAtOnce() throws Exception {
		registerUser();
		sdk.startLogin(login, true);
		// Checked with no wait, so with a logged-in user and the true flag the answer arrives
		// within the call and no screen is started.
		assertEquals(Arrays.asList(0), codes);
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
