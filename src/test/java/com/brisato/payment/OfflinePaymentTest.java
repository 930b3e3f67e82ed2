/*
 * Drives the SDK end to end under Robolectric. setUp registers it from a plain Activity, and each
 * test then starts purchases, logins, listings or state checks and polls the results list, which
 * the listener methods at the bottom append to. Purchases are confirmed by polling PaymentServer's
 * last order id, and PaymentServer.markPaid switches an order's outcome from 101 to 100. The Unity
 * tests call UnityPlayerNativeActivity.pay instead and read UnityPlayer.messages and the latest
 * toast.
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

import com.brisato.payment.nodriver.network.ListenerHub;
import com.caltelio.brisato.R;
import com.caltelio.brisato.UnityPlayerNativeActivity;
import com.caltelio.brisato.host.BrisatoTestRunner;
import com.caltelio.brisato.host.PaymentServer;
import com.caltelio.brisato.host.Start;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The offline payment path against the payment server stand-in: the SDK's jobs as a game calls
 * them from an Activity, and the app's purchase as Unity calls it. This test is every listener.
 */
@RunWith(BrisatoTestRunner.class)
public class OfflinePaymentTest implements OnPaymentResultListener, OnLoginProcessListener,
		OnRegisterProcessListener, OnOrderListListener {

	private Activity game;
	private PaymentApi sdk;
	/**
	 * Controllers of the screens built by submit, kept so tearDown can destroy them and no screen
	 * outlives its test.
	 */
	private List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	// What the listeners were told, e.g. "pay <orderId> 101", "login 0 <username>".
	private List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Start.prepare();
		// UnityPlayer.messages is static, so it is cleared here; otherwise sentToUnity would also
		// see messages from earlier tests.
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = BrisatoPayment.getPaymentService();
		// The two-argument form returns whether registration succeeded, and every test below
		// depends on it.
		assertTrue(sdk.registerService("KEY", game));
	}

	@After
	public void tearDown() {
		// Each screen is taken through pause, stop and destroy in lifecycle order before the
		// service is unregistered.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		sdk.unregisterService();
	}

	@Test
	public void purchaseOfUnpaidOrderEndsIn101() throws Exception {
		// This is the longest wait of the pay tests, because an order never marked paid must still
		// reach state 101.
		await("pay " + buy("coins").getOrderId() + " 101", 15000);
	}

	@Test
	public void purchaseMarkedPaidEndsIn100() throws Exception {
		PaymentOrder order = buy("gems");
		// Marking the order paid on the server is the only difference from the test above, and it
		// turns the outcome into 100.
		PaymentServer.markPaid(order.getOrderId());
		await("pay " + order.getOrderId() + " 100", 8000);
	}

	@Test
	public void accountAnswersAfterLoginAndLogoutGives30() throws Exception {
		register("omar02");
		assertEquals("omar02", sdk.getCurrentAccount().getUsername());
		assertTrue(sdk.isCurrentAccountLogin());
		assertTrue(sdk.getUserToken().length() > 0);
		sdk.logout(this);
		// The last result is read because register has already added its own register and login
		// lines.
		assertEquals("logout 30", results.get(results.size() - 1));
		assertNull(sdk.getCurrentAccount());
		assertNull(sdk.getUserToken());
	}

	@Test
	public void orderListHoldsOrdersMade() throws Exception {
		String first = buy("coins").getOrderId();
		String second = buy("gems").getOrderId();
		sdk.requestOrderList(this);
		// onReceiveOrderList adds every order of one list in a single call, so once the first id
		// has arrived, the second can be checked at once.
		await("listed " + first, 5000);
		assertTrue(results.contains("listed " + second));
	}

	@Test
	public void checkPaymentStateReportsOrderState() throws Exception {
		String orderId = buy("coins").getOrderId();
		sdk.checkPaymentState(orderId, this);
		// Before markPaid the check reports 104, and after it 100; both arrive through
		// onPaymentStateUpdate, so each line is awaited separately.
		await("pay " + orderId + " 104", 5000);
		PaymentServer.markPaid(orderId);
		sdk.checkPaymentState(orderId, this);
		await("pay " + orderId + " 100", 5000);
	}

	@Test
	public void queryBalanceAnswersForThatOrder() throws Exception {
		String orderId = buy("coins").getOrderId();
		String plain = buy("gems").getOrderId();
		sdk.submitOrderExtras(orderId, 3, 25, Collections.singletonMap("level", "2"));
		// submitOrderExtras does not wait for the server, so the test polls until the server holds
		// the extras before it queries.
		assertTrue(Start.await(() -> PaymentServer.extrasOf(orderId) != null, 5000));
		// Worked values: the order with extras gives the 25 submitted, an order without extras
		// gives 0, and an unknown id gives -1.
		assertEquals(25.0, sdk.queryBalance(orderId, 0), 0);
		assertEquals(0.0, sdk.queryBalance(plain, 0), 0);
		assertEquals(-1.0, sdk.queryBalance("no-such-order", 0), 0);
	}

	@Test
	public void unityPayOfUnpaidOrderSendsFailureAndToast() throws Exception {
		String orderId = unityPay(Start.launch(), "coins");
		// In the message, the 1 after the order id marks failure; the prefix match ignores
		// whatever follows the last &.
		assertTrue(Start.await(() -> sentToUnity("StoreEventHandler onPayResult coins&" + orderId + "&1&"), 15000));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unityPayMarkedPaidSendsSuccess() throws Exception {
		String orderId = unityPay(Start.launch(), "gems");
		PaymentServer.markPaid(orderId);
		// Here the field after the order id is 0, which marks success.
		assertTrue(Start.await(() -> sentToUnity("StoreEventHandler onPayResult gems&" + orderId + "&0&"), 8000));
	}

	@Test
	public void unityPayOfUnknownProductStartsNothing() throws Exception {
		UnityPlayerNativeActivity app = Start.launch();
		String before = PaymentServer.lastOrderId();
		app.pay("gold", "Gold", "cp3");
		// This relies on Start.await returning false at timeout: for the unknown product "gold",
		// no new order reaches the server within one second.
		assertFalse(Start.await(() -> !Objects.equals(before, PaymentServer.lastOrderId()), 1000));
		assertFalse(sentToUnity("StoreEventHandler"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Starts a purchase as a game does; returns the order once the server holds it.
	 */
	private PaymentOrder buy(String productId) throws InterruptedException {
		PaymentOrder order = new PaymentOrder();
		order.setProductId(productId);
		order.setProductName(productId);
		order.setPaymentPrice(60);
		// startPaymentProcess returns 0 when it accepts the order, and the order id is then set on
		// the same object.
		assertEquals(0, sdk.startPaymentProcess(order, this));
		// Waiting until the server holds the id lets callers act on the order at once, for example
		// with markPaid.
		assertTrue(Start.await(() -> order.getOrderId().equals(PaymentServer.lastOrderId()), 5000));
		return order;
	}

	/**
	 * Calls pay as Unity does; returns the id of the order the app made.
	 */
	private static String unityPay(UnityPlayerNativeActivity app, String productId) throws InterruptedException {
		String before = PaymentServer.lastOrderId();
		app.pay(productId, productId, "cp1");
		// pay returns no id, so the new order is found by comparing the server's last id with the
		// one before the call.
		assertTrue(Start.await(() -> !Objects.equals(before, PaymentServer.lastOrderId()), 5000));
		return PaymentServer.lastOrderId();
	}

	/**
	 * Registers through the screen the SDK opens; then lets the login (0) that a registration also
	 * reports pass while no login listener is set.
	 */
	private void register(String username) throws InterruptedException {
		sdk.startRegister(this);
		submit(UserRegisterActivity.class, username, "secret");
		await("register 10 " + username, 5000);
		// First the ListenerHub handler's looper is drained, then the main looper, so the
		// follow-up login is delivered here and not during a later step.
		shadowOf(ListenerHub.getInstance(game).getHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills in and submits the screen that the SDK opened from the game.
	 */
	private Activity submit(Class<? extends Activity> type, String username, String pwd) {
		// getNextStartedActivity takes the intent that the SDK started from game, and the
		// assertion fails if it opened another screen.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen is built from that intent so that it receives whatever extras the SDK set.
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		((EditText) screen.get().findViewById(R.id.brisato_username)).setText(username);
		((EditText) screen.get().findViewById(R.id.brisato_password)).setText(pwd);
		screen.get().findViewById(R.id.brisato_submit).performClick();
		return screen.get();
	}

	private void await(String result, long timeoutMillis) throws InterruptedException {
		// The failure message lists all results, so a timeout shows what did arrive.
		assertTrue(result + " in " + results, Start.await(() -> results.contains(result), timeoutMillis));
	}

	private static boolean sentToUnity(String prefix) {
		return UnityPlayer.messages.stream().anyMatch(message -> message.startsWith(prefix));
	}

	public void onPaymentStateUpdate(String paymentKey, int state, PaymentOrder order) {
		// Results are keyed by order id, so two orders in one test can be told apart.
		results.add("pay " + order.getOrderId() + " " + state);
	}

	public void onLoginRes(BrisatoAccount account, int resultCode) {
		// A null account is written as the word null.
		results.add("login " + resultCode + " " + (account != null ? account.getUsername() : null));
	}

	public void onLogoutRes(BrisatoAccount account, int resultCode) {
		results.add("logout " + resultCode);
	}

	public void onRegisterRes(BrisatoAccount account, int resultCode) {
		results.add("register " + resultCode + " " + (account != null ? account.getUsername() : null));
	}

	public void onReceiveOrderList(List<PaymentOrder> orders) {
		for (PaymentOrder order : orders)
			results.add("listed " + order.getOrderId());
	}
}
