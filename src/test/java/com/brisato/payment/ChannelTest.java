package com.brisato.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.caltelio.brisato.host.BrisatoTestRunner;
import com.cmgame.homesdk.HomeSDK;
import com.egame.tvfee.Fee;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Channels 1, 2 and 4, each from a game whose assets hold a channel config of one product,
 * "coins"; "gems" is a product the config lacks.
 */
@RunWith(BrisatoTestRunner.class)
public class ChannelTest {

	private static final String XIAOMI = "<channel type=\"1\" miAppId=\"1\" miAppKey=\"k\" miPayMode=\"0\">"
			+ "<product type=\"1\" productId=\"coins\" miProductCode=\"mi.coins\"/></channel>";
	private static final String HOME_SDK = "<channel type=\"2\"><product type=\"2\" productId=\"coins\" "
			+ "billingIndex=\"001\" propertyId=\"p1\"/></channel>";
	private static final String FEE = "<channel type=\"4\" feeAppId=\"1\" feeAppKey=\"k\" feeChannelId=\"c\">"
			+ "<product type=\"4\" productId=\"coins\" productName=\"Coins\" price=\"6\" externalCode=\"x\"/></channel>";

	/**
	 * A game whose assets are the channel config written by the test.
	 */
	public static class ChannelGame extends Activity {
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	private final PaymentApi sdk = BrisatoPayment.getPaymentService();
	/** What reaches the game: readiness, payment states, login and logout results. */
	private final List<String> answers = new ArrayList<String>();

	@After
	public void tearDown() {
		sdk.unregisterService();
		MiCommplatform.setPayResult(-18006);
		MiCommplatform.setLoginAccount(null);
		HomeSDK.setPayResult(1);
		Fee.setPaid(false);
	}

	/**
	 * Registers the SDK from a game whose channel config is the given one; returns the game.
	 */
	private Activity register(String config) throws Exception {
		File zip = File.createTempFile("channel", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/" + AssetConfigLoader.CHANNEL_CONFIG));
			out.write(config.getBytes("UTF-8"));
		}
		ChannelGame.assets = AssetManager.class.getDeclaredConstructor().newInstance();
		ReflectionHelpers.callInstanceMethod(ChannelGame.assets, "addAssetPath",
				ClassParameter.from(String.class, zip.getPath()));
		Activity game = Robolectric.buildActivity(ChannelGame.class).setup().get();
		sdk.registerService("KEY", game, ready -> answers.add("ready " + ready));
		return game;
	}

	/**
	 * Starts the purchase of the product, which must return the given code.
	 */
	private PaymentOrder pay(String productId, int code) {
		return pay(productId, null, code);
	}

	/**
	 * The same, with the bundle on the order.
	 */
	private PaymentOrder pay(String productId, Bundle bundle, int code) {
		PaymentOrder order = new PaymentOrder();
		order.setProductId(productId);
		order.setBundle(bundle);
		order.setPaymentPrice(6);
		assertEquals(code, sdk.startPaymentProcess(order, (orderId, state, o) -> answers.add("pay " + state)));
		return order;
	}

	@Test
	public void xiaomiPay() throws Exception {
		register(XIAOMI);
		pay("coins", 0);
		MiCommplatform.setPayResult(0);
		pay("coins", 0);
		pay("gems", -1);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("ready true", "pay 101", "pay 100"), answers);
	}

	@Test
	public void xiaomiAmountPayNeedsBundle() throws Exception {
		register("<channel type=\"1\" miAppId=\"1\" miAppKey=\"k\" miPayMode=\"1\">"
				+ "<product type=\"1\" productId=\"coins\" amount=\"6\"/></channel>");
		pay("coins", -1);
		pay("coins", new Bundle(), 0);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("ready true", "pay 101"), answers);
	}

	/** The game's login listener: adds login and logout results to the answers. */
	private final OnLoginProcessListener listener = new OnLoginProcessListener() {
		public void onLoginRes(BrisatoAccount account, int code) {
			answers.add("login " + code + (account == null ? "" : " " + account.getUserId() + " " + account.getUsername()));
		}

		public void onLogoutRes(BrisatoAccount account, int code) {
			answers.add("logout " + code);
		}
	};

	@Test
	public void xiaomiLoginAndLogout() throws Exception {
		register(XIAOMI);
		sdk.startLogin(listener);
		MiCommplatform.setLoginAccount(new MiAccountInfo(7, "session", "player"));
		sdk.startLogin(listener);
		sdk.logout(listener);
		assertEquals(Arrays.asList("ready true", "login 3", "login 0 7 player", "logout 30"), answers);
	}

	@Test
	public void xiaomiLogoutAfterAutoLogin() throws Exception {
		// Pay mode 0 signs in when the service registers, before any login of the game's.
		MiCommplatform.setLoginAccount(new MiAccountInfo(7, "session", "player"));
		register(XIAOMI);
		sdk.logout(listener);
		assertEquals(Arrays.asList("ready true", "logout 30"), answers);
	}

	@Test
	public void registrationWithoutListener() throws Exception {
		// The one-argument form reports readiness to nobody, and must not fail for it.
		for (String config : new String[] { XIAOMI, HOME_SDK, FEE }) {
			sdk.registerService(register(config));
		}
	}

	@Test
	public void homeSdkPay() throws Exception {
		register(HOME_SDK);
		pay("coins", 0);
		HomeSDK.setPayResult(0);
		pay("coins", 0);
		pay("gems", -1);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("ready true", "pay 101", "pay 100"), answers);
	}

	@Test
	public void feePay() throws Exception {
		register(FEE);
		PaymentOrder unpaid = pay("coins", 0);
		sdk.handleOtherPayResult(Fee.lastResult(), unpaid);
		Fee.setPaid(true);
		PaymentOrder paid = pay("coins", 0);
		Intent answer = Fee.lastResult();
		pay("gems", -1);
		assertSame(answer, Fee.lastResult());
		sdk.handleOtherPayResult(answer, paid);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("ready true", "pay 101", "pay 100"), answers);
	}
}
