package com.brisato.payment.nodriver.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisato.payment.PaymentOrder;
import com.caltelio.brisato.host.BrisatoTestRunner;
import com.caltelio.brisato.host.PaymentServer;
import com.caltelio.brisato.host.Start;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the offline hub rests on: NetworkTask's address switch and PaymentSession.finish's codes.
 */
@RunWith(BrisatoTestRunner.class)
public class NetworkRulesTest {

	@Test
	public void addressSwitchesWhenSuccessShareFallsBelowWeight() throws Exception {
		String server = PaymentServer.start();
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		NetworkManager manager = new NetworkManager(RuntimeEnvironment.getApplication());
		NetworkMonitor monitor = manager.monitor;
		try {
			// CheckThread's answer puts the server first and resets the counters.
			assertTrue(Start.await(() -> monitor.lastCheckTime > 0, 5000));
			monitor.addresses.set(1, dead);
			monitor.minRequests = 3;
			monitor.weight = 0.3f;
			assertEquals(200, send(manager, server + "check"));
			assertEquals(404, send(manager, server + "none"));
			assertEquals(903, send(manager, dead));
			// 404 is not counted.
			assertEquals(2, monitor.requestCount);
			// 1 success in 3 is not below 0.3: no switch, counters kept.
			send(manager, dead);
			assertEquals(0, monitor.currentIndex);
			assertEquals(3, monitor.requestCount);
			// 1 in 4 is: the next address, weight 0.5, counters reset.
			send(manager, dead);
			assertEquals(1, monitor.currentIndex);
			assertEquals(dead, ServerConfig.getBaseUrl());
			assertEquals(0.5f, monitor.weight, 0);
			assertEquals(0, monitor.requestCount);
			// From the last address it wraps round to the first.
			monitor.currentIndex = monitor.addresses.size() - 1;
			for (int i = 0; i < 3; i++)
				send(manager, dead);
			assertEquals(0, monitor.currentIndex);
			assertEquals(server, ServerConfig.getBaseUrl());
			// A checked address that ends with a slash gets the port after the host.
			monitor.switchToAddress("127.0.0.1/", 8080);
			assertEquals("http://127.0.0.1:8080/", ServerConfig.getBaseUrl());
		} finally {
			manager.close();
			new ServerConfig().setAvailableAddress("");
		}
	}

	@Test
	public void finishGivesPaidFailedOrUnknown() {
		PaymentSession paid = session(), failed = session(), cancelled = session(), unknown = session(),
				checkedPaid = session();
		paid.applyResult(null, -1, -1, 0);
		failed.applyResult(null, -1, -1, 3);
		// As the hub ends a watch on an unpaid order.
		cancelled.finish(true);
		unknown.mapResultCode(104);
		unknown.finish(false);
		checkedPaid.mapResultCode(100);
		checkedPaid.finish(false);
		assertEquals(100, paid.getOrder().getPayRes());
		assertEquals(101, failed.getOrder().getPayRes());
		assertEquals(101, cancelled.getOrder().getPayRes());
		assertEquals(104, unknown.getOrder().getPayRes());
		assertEquals(100, checkedPaid.getOrder().getPayRes());
	}

	private static PaymentSession session() {
		return new PaymentSession(null, new PaymentOrder());
	}

	/**
	 * Runs a request through the manager as the hub does; returns the status its handler got.
	 */
	private static int send(NetworkManager manager, String url) throws InterruptedException {
		int[] status = { 0 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				status[0] = msg.arg1;
			}
		};
		manager.execute(new NetworkTask(1, url, handler, new HashMap<String, String>(), null));
		assertTrue(Start.await(() -> status[0] != 0, 5000));
		return status[0];
	}
}
