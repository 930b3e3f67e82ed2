package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.BrisatoPayment;
import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.DeviceIdProvider;
import com.brisato.payment.gen.util.DeviceInfo;
import com.brisato.payment.gen.util.DeviceStatusProvider;
import com.brisato.payment.gen.util.Logger;
import com.brisato.payment.gen.util.UserSessionStore;
import com.brisato.payment.nodriver.session.DeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监听中心
 *  Serves the payment SDK when the payment app is not installed: sends each request to the payment
 *  server as a NetworkTask, reads its reply on the hub's own handler thread and reports the result
 *  to the listeners through EventDispatcher. Replies are JSON whose "code" is 0 on success.
 */
public final class ListenerHub {

	// Task ids; 1 and 2 are PollThread's poll and end messages on the same handler.
	private static final int TASK_LOGIN = 1001;
	private static final int TASK_REGISTER = 1002;
	private static final int TASK_BIND = 1003;
	private static final int TASK_CREATE_ORDER = 1010;
	private static final int TASK_POLL_STATE = 1011;
	private static final int TASK_CHECK_STATE = 1012;
	private static final int TASK_ORDER_LIST = 1013;
	private static final int TASK_BALANCE = 1014;
	private static final int TASK_PAYMENT_EVENT = 1015;
	private static final int TASK_ORDER_EXTRAS = 1016;
	// Sent without the device parameters, which need a registered device.
	static final int TASK_DEVICE_REG = 1049;

	private static ListenerHub instance;

	private static volatile boolean dialogShowing = false;

	private Context context;
	private HandlerThread thread;
	private Handler handler;
	private volatile NetworkManager manager;
	private EventDispatcher dispatcher;

	private Map<String, PaymentListener> listeners = new ConcurrentHashMap<String, PaymentListener>();
	// Orders sent and not yet created by the server, then the sessions watching created ones.
	private Map<String, PaymentOrder> pendingOrders = new ConcurrentHashMap<String, PaymentOrder>();
	private Map<String, PaymentSession> sessions = new ConcurrentHashMap<String, PaymentSession>();

	// Whether the account kept by UserSessionStore has logged in with this hub.
	private volatile boolean loggedIn = false;

	private ListenerHub(Context context) {
		this.context = context;
	}

	public static synchronized ListenerHub getInstance(Context context) {
		if (instance == null)
			instance = new ListenerHub(context);
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Starts the hub's handler thread, attaches it to EventDispatcher and registers the device
	 * with the server when it is not registered yet.
	 */
	public void start() {
		if (thread != null)
			return;
		thread = new HandlerThread("ListenerHub");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onMessage(msg);
			}
		};
		manager = new NetworkManager(context);
		dispatcher = EventDispatcher.getInstance(context);
		dispatcher.attachHub(this);

		DeviceState state = DeviceStatusProvider.getDeviceState(context);
		if (state == null || state.getState() != 0) {
			send(TASK_DEVICE_REG, "device/register", params(null, "deviceId", DeviceIdProvider.getDeviceId(context),
					"model", DeviceInfo.getModelName(context), "version", String.valueOf(DeviceInfo.getAndroidVersion())), null);
		}
	}

	/**
	 * Stops the hub; getInstance then makes a new one.
	 */
	public void close() {
		synchronized (ListenerHub.class) {
			if (instance == this)
				instance = null;
		}
		if (manager != null)
			manager.close();
		manager = null;
		if (thread != null)
			thread.quit();
		listeners.clear();
		pendingOrders.clear();
		sessions.clear();
	}

	public Handler getHandler() {
		return handler;
	}

	public void addListener(PaymentListener listener, String key) {
		if (listener != null && key != null)
			listeners.put(key, listener);
	}

	public void removeListener(String key) {
		if (key != null)
			listeners.remove(key);
	}

	public Map<String, PaymentListener> getListeners() {
		return listeners;
	}

	/**
	 * Result: notifyAccountEvent with 0 and the account, or the server's code and null.
	 */
	public void login(PaymentClient client, String username, String pwd) {
		send(TASK_LOGIN, "user/login", params(client, "username", username, "password", pwd), client);
	}

	/**
	 * Result: notifyAccountResult with 10 and the account, now logged in, or the server's code and null.
	 */
	public void register(PaymentClient client, String username, String pwd) {
		send(TASK_REGISTER, "user/register", params(client, "username", username, "password", pwd), client);
	}

	/**
	 * Result: notifyAccountUpdate with the bound account.
	 */
	public void bindAccount(BrisatoAccount account, String pwd) {
		if (account != null) {
			String token = account.getAccessToken() != null ? account.getAccessToken() : getUserToken();
			send(TASK_BIND, "user/bind", params(null, "userId", String.valueOf(account.getUserId()), "token", token,
					"username", account.getUsername(), "password", pwd), null);
		}
	}

	public void logout() {
		UserSessionStore store = new UserSessionStore(context);
		store.clearAccount();
		store.clearDbAccount();
		loggedIn = false;
	}

	/**
	 * The account that UserSessionStore keeps, logged in when it logged in with this hub; null
	 * when none is kept.
	 */
	public BrisatoAccount getCurrentAccount() {
		BrisatoAccount account = new UserSessionStore(context).loadAccount();
		if (account != null) {
			account.setLogin(loggedIn);
			account.setAccessToken(getUserToken());
		}
		return account;
	}

	public String getUserToken() {
		BrisatoAccount account = new UserSessionStore(context).loadAccountFromDb();
		return account != null ? account.getAccessToken() : null;
	}

	public boolean isCurrentAccountLogin() {
		BrisatoAccount account = getCurrentAccount();
		return account != null && account.isLogin();
	}

	/**
	 * Sends the order to the server, with the VR flags of the bundle.
	 * @return 1 when the order was sent, else -1
	 */
	public int payWithBundle(PaymentClient client, PaymentOrder order, Bundle bundle) {
		boolean vrMode = bundle != null && bundle.getBoolean("isVRMode");
		float midSpan = bundle != null ? bundle.getFloat("VRMidSpan", -1) : -1;
		return sendOrder(client, order, vrMode, midSpan);
	}

	public int payWithSdk(boolean withSdk, PaymentClient client, PaymentOrder order) {
		return sendOrder(client, order, false, -1);
	}

	public int payWithWeb(PaymentClient client, PaymentOrder order, boolean withSdk) {
		return sendOrder(client, order, false, -1);
	}

	/**
	 * Result: notifyOrderEvent with the order's state, 100, 101 or 104.
	 */
	public void checkPaymentState(PaymentClient client, String orderId) {
		send(TASK_CHECK_STATE, "order/state", params(client, "orderId", orderId), client);
	}

	/**
	 * Result: notifyOrderList with the client's orders, each with its state as payRes.
	 */
	public void requestOrderList(PaymentClient client) {
		if (client != null)
			send(TASK_ORDER_LIST, "order/list", params(client), client);
	}

	/**
	 * Asks the server for the order's balance and waits for its reply, which the request's
	 * timeouts bound.
	 * @return the order's balance, -1 when the server does not answer or know the order
	 */
	public double queryBalance(String orderId, int channelId) {
		JSONObject json;
		try {
			Future<NetworkTask> reply = send(TASK_BALANCE, "order/balance",
					params(null, "orderId", orderId, "channelId", String.valueOf(channelId)), null);
			json = reply != null ? replyOf(reply.get()) : null;
		} catch (Exception e) {
			return -1;
		}
		return json != null && json.optInt("code", -1) == 0 ? json.optDouble("balance", -1) : -1;
	}

	public void notifyPaymentEvent(String orderId, int groupId, int eventId) {
		send(TASK_PAYMENT_EVENT, "order/event", params(null, "orderId", orderId, "groupId", String.valueOf(groupId),
				"eventId", String.valueOf(eventId)), null);
	}

	public void submitOrderExtras(PaymentClient client, String orderId, int externalTransId, int extCoins, Map extras) {
		send(TASK_ORDER_EXTRAS, "order/extras", params(client, "orderId", orderId,
				"externalTransId", String.valueOf(externalTransId), "extCoins", String.valueOf(extCoins),
				"extras", extras != null ? new JSONObject(extras).toString() : null), client);
	}

	public int getSdkVersionCode() {
		return BrisatoPayment.getVersion();
	}

	public static int getServiceVersion() {
		return BrisatoPayment.getVersion();
	}

	/**
	 * Whether one of the SDK's dialogs, the login and register screens, is showing.
	 */
	public static boolean isDialogShowing() {
		return dialogShowing;
	}

	public static void setDialogShowing(boolean showing) {
		dialogShowing = showing;
	}

	private int sendOrder(PaymentClient client, PaymentOrder order, boolean vrMode, float midSpan) {
		if (client == null || order == null || order.getOrderId() == null)
			return -1;
		pendingOrders.put(order.getOrderId(), order);
		boolean sent = send(TASK_CREATE_ORDER, "order/create", params(client, "orderId", order.getOrderId(),
				"productId", order.getProductId(), "productName", order.getProductName(),
				"price", String.valueOf(order.getPaymentPrice()), "payMethod", String.valueOf(order.getPayMethod()),
				"isVRMode", String.valueOf(vrMode), "VRMidSpan", String.valueOf(midSpan)), client) != null;
		if (!sent)
			pendingOrders.remove(order.getOrderId());
		return sent ? 1 : -1;
	}

	/**
	 * Hands a request to the NetworkManager.
	 * @return the task once its reply is handed on; null before start()
	 */
	private Future<NetworkTask> send(int taskId, String path, Map<String, String> params, PaymentClient client) {
		NetworkManager networkManager = manager;
		if (networkManager == null || handler == null)
			return null;
		return networkManager.execute(new NetworkTask(taskId, path, handler, params, client));
	}

	/**
	 * The client's key and package name, then the given name/value pairs; null values are left out.
	 */
	private static Map<String, String> params(PaymentClient client, String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		if (client != null) {
			if (client.getKey() != null)
				map.put("key", client.getKey());
			if (client.getPackageName() != null)
				map.put("packageName", client.getPackageName());
		}
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null)
				map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Runs on the hub's thread: PollThread's messages (1 poll, 2 end) and the replies of tasks
	 * (what = task id, arg1 = status).
	 */
	private void onMessage(Message msg) {
		if (msg.what == 1 || msg.what == 2) {
			PaymentSession session = (PaymentSession) msg.obj;
			if (session.isFinished())
				return;
			if (msg.what == 1) {
				send(TASK_POLL_STATE, "order/state", params(session.getClient(), "orderId", session.getOrder().getOrderId()),
						session.getClient());
			} else {
				// Still unpaid when the watcher ends: 101.
				session.finish(true);
				report(session);
			}
			return;
		}
		NetworkTask task = (NetworkTask) msg.obj;
		JSONObject json = replyOf(task);
		// -1 when the server did not answer.
		int code = json != null ? json.optInt("code", -1) : -1;
		switch (msg.what) {
		case TASK_DEVICE_REG:
			if (code == 0)
				new UserSessionStore(context).setRegResult(task.getServerReturn());
			break;
		case TASK_LOGIN:
			BrisatoAccount account = code == 0 ? keepAccount(json) : null;
			dispatcher.notifyAccountEvent(account, account != null ? 0 : code);
			break;
		case TASK_REGISTER:
			BrisatoAccount registered = code == 0 ? keepAccount(json) : null;
			dispatcher.notifyAccountResult(registered, registered != null ? 10 : code);
			break;
		case TASK_BIND:
			if (code == 0)
				dispatcher.notifyAccountUpdate(keepAccount(json));
			break;
		case TASK_CREATE_ORDER:
			PaymentOrder order = pendingOrders.remove(task.getOrderId());
			if (order != null) {
				PaymentSession session = new PaymentSession(task.getClient(), order);
				if (code == 0) {
					session.isVRMode = json.optBoolean("isVRMode");
					sessions.put(order.getOrderId(), session);
					session.startWatcher(handler);
				} else {
					// The server did not create the order: 101.
					session.applyResult(null, -1, -1, 3);
					report(session);
				}
			}
			break;
		case TASK_POLL_STATE:
			PaymentSession watched = sessions.get(task.getOrderId());
			if (watched != null && !watched.isFinished()) {
				// Paid 0; unpaid or no answer 1 (keeps waiting); failed or unknown order 3.
				int state = code == 0 ? json.optInt("state") : -1;
				int status = json == null || state == 104 ? 1 : state == 100 ? 0 : 3;
				double price = json != null ? json.optDouble("price", -1) : -1;
				watched.applyResult(json != null ? json.optString("productId", null) : null, price, price, status);
				if (!watched.isCancelled())
					report(watched);
			}
			break;
		case TASK_CHECK_STATE:
			PaymentOrder checked = code == 0 ? toOrder(json) : new PaymentOrder();
			if (checked.getOrderId() == null)
				checked.setOrderId(task.getOrderId());
			PaymentSession session = new PaymentSession(task.getClient(), checked);
			// The server's state; an unknown order 101, no answer 104.
			session.mapResultCode(code == 0 ? json.optInt("state") : json != null ? 101 : 104);
			session.finish(false);
			dispatcher.notifyOrderEvent(checked, null, checked.getPayRes());
			break;
		case TASK_ORDER_LIST:
			List<PaymentOrder> orders = new ArrayList<PaymentOrder>();
			JSONArray items = code == 0 ? json.optJSONArray("orders") : null;
			for (int i = 0; items != null && i < items.length(); i++) {
				orders.add(toOrder(items.optJSONObject(i)));
			}
			dispatcher.notifyOrderList(task.getClient().getPackageName(), orders);
			break;
		default:
			break;
		}
	}

	/**
	 * The task's JSON reply; null when the server did not answer with status 200 or sent no JSON.
	 */
	private static JSONObject replyOf(NetworkTask task) {
		if (task.getServerReturn() == null)
			return null;
		try {
			return new JSONObject(task.getServerReturn());
		} catch (JSONException e) {
			Logger.error("ListenerHub", "BAD REPLY: " + task.getServerReturn());
			return null;
		}
	}

	/**
	 * Reports a finished session's result (order.getPayRes()) once.
	 */
	private void report(PaymentSession session) {
		session.setFinished(true);
		PaymentOrder order = session.getOrder();
		sessions.remove(order.getOrderId());
		dispatcher.notifyOrderEvent(order, null, order.getPayRes());
	}

	/**
	 * Keeps the account of a login, register or bind reply with UserSessionStore, logged in.
	 */
	private BrisatoAccount keepAccount(JSONObject json) {
		BrisatoAccount account = new BrisatoAccount(json.optInt("userId", -1), json.optString("username", null),
				json.optString("token", null));
		account.setLogin(true);
		account.setLoginTime(System.currentTimeMillis());
		UserSessionStore store = new UserSessionStore(context);
		store.saveAccount(account);
		store.saveAccountToDb(account, null);
		loggedIn = true;
		return account;
	}

	private static PaymentOrder toOrder(JSONObject json) {
		PaymentOrder order = new PaymentOrder();
		order.setOrderId(json.optString("orderId", null));
		order.setProductId(json.optString("productId", null));
		order.setProductName(json.optString("productName", null));
		order.setPaymentPrice(json.optDouble("price", 0));
		order.setPayRes(json.optInt("state", -1));
		return order;
	}
}
