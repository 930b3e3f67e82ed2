/*
 * Fans payment, order, account and status events out to every PaymentListener held by a
 * ListenerHub, by way of the hub's Handler. Each notify method wraps its arguments in one of the
 * inner Runnable tasks and posts it, so listener callbacks run on the handler's thread in posting
 * order rather than on the caller's thread. Until attachHub has run, the handler is null and every
 * notify call is dropped without notice. Most tasks walk the listener map while holding the shared
 * static lock. Each task skips null listeners and makes its callback only while the context
 * reports a package name.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.os.Handler;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 事件处理类
 *  通过 Handler 将事件分发给各监听者
 */
public final class EventDispatcher {
	
	
	/**
	 * The single instance is created by the first getInstance call, and the context passed to any
	 * later call is ignored.
	 */
	private static EventDispatcher instance;
	private Context context;
	/**
	 * Taken from the hub in attachHub and null until then, which turns every notify method into a
	 * no-op.
	 */
	private Handler handler;
	private ListenerHub listenerHub;
	/**
	 * A static monitor that the tasks hold while they walk the listener map.
	 */
	private static Object lock = new Object();

	/**
	 * 单例模式
	 * @param context
	 * @return
	 */
	public synchronized static EventDispatcher getInstance(Context context) {
		// The method is synchronized on the class, so concurrent first calls still build only one
		// instance.
		if (instance == null)
			instance = new EventDispatcher(context);
		return instance;
	}

	/**
	 * 私有构造器
	 * @param context 上下文
	 */
	private EventDispatcher(Context context) {
		this.context = context;
	}
	
	/**
	 * 分发计费结果
	 * @param result 结果
	 * @param productRmb 商品金额
	 * @param paymentOrder 订单对象
	 * @param extras 额外参数
	 */
	public void notifyOrderPayResult(int result, double productRmb,PaymentOrder paymentOrder, Map extras) {
		if (handler != null)
			handler.post(new OrderPayResultTask(result, productRmb,paymentOrder, extras));
	}
	/**
	 * 分发状态结果
	 * @param result
	 * @param paymentOrder
	 * @param extras
	 */
	public void notifyOrderEvent(PaymentOrder paymentOrder,String extras, int result) {
		if (handler != null){
			handler.post(new OrderEventTask(paymentOrder,extras, result));
		}
		
	}
	/**
	 * 分发订单
	 * @param extras
	 * @param orderList
	 */
	public void notifyOrderList(String extras, List<PaymentOrder> orderList) {
		if (handler != null)
			handler.post(new OrderListTask(extras, orderList));
	}

	public ListenerHub getListenerHub() {
		return this.listenerHub;
	}
	/**
	 * 分发更新账号
	 * @param account
	 */
	public void notifyAccountUpdate(BrisatoAccount account) {
		// Unlike the other notify methods, this one drops a null account instead of posting it.
		if (account != null && handler != null)
			handler.post(new AccountUpdateTask(account));
	}
	/**
	 * 分发账号结果
	 * @param account
	 * @param result
	 */
	public void notifyAccountEvent(BrisatoAccount account, int result) {
		if (handler != null)
			handler.post(new AccountEventTask(account, result));
	}

	/**
	 * 分发账号结果
	 * @param account
	 * @param result
	 */
	public void notifyAccountResult(BrisatoAccount account, int result) {
		if (handler != null) {
			handler.post(new AccountResultTask(account, result));

			// With result 10 and an account, an account event with code 0 is also posted. Both go
			// through the same handler, so listeners get onRegisterResult before onAccountResult.
			if ((account != null) && (result == 10))
				notifyAccountEvent(account, 0);
		}
	}

	/**
	 * 绑定监听中心，并使用其 Handler 分发任务
	 * @param hub
	 */
	public void attachHub(ListenerHub hub) {
		listenerHub = hub;
		// The hub and the handler are set together, so any task that gets posted can rely on
		// getListenerHub being non-null when it runs.
		handler = hub.getHandler();
	}

	/**
	 * 状态分发
	 * @param result
	 */
	public void notifyStateChange(int result) {
		if (handler != null)
			handler.post(new StateChangeTask(result));
	}
	
	/**
	 * 状态分发
	 * @param result
	 */
	public void notifyCodeEvent(int result) {
		if (handler != null)
			handler.post(new CodeTask(result));
	}

	/**
	 * 任务类
	 */
	public final class AccountEventTask implements Runnable {
		private int code;
		private BrisatoAccount account;

		public AccountEventTask(BrisatoAccount account,
				int code) {
			this.code = code;
			this.account = account;
		}

		public void run() {
			synchronized (lock) {
				// Listeners are called in the map's key-set order, and the map is read when the
				// task runs, not when it was posted.
				Map<String, PaymentListener> listeners = getListenerHub().getListeners();
				Set<String> tmpSet = listeners.keySet();
				for (String key : tmpSet) {
					PaymentListener listener = listeners.get(key);
					if (listener != null)
						if (context.getPackageName() != null)
							listener.onAccountResult(code, this.account);
				}
			}
		}
	}

	/**
	 * 任务类
	 */
	public final class AccountUpdateTask implements Runnable {
		private BrisatoAccount account;

		public AccountUpdateTask(BrisatoAccount account) {
			// The account is non-null here because notifyAccountUpdate filters out null.
			this.account = account;
		}

		public void run() {
			synchronized (lock) {
				Map<String, PaymentListener> listeners = getListenerHub().getListeners();
				Set<String> tmpSet = listeners.keySet();
				for (String key : tmpSet) {
					PaymentListener listener = listeners.get(key);
					if (listener != null)
						if (context.getPackageName() != null)
							listener.onAccountUpdate(this.account);
				}

			}
		}
	}

	/**
	 * 订单加载任务
	 */
	public final class OrderListTask implements Runnable {
		private String key;
		private List<PaymentOrder> orderList;

		public OrderListTask(String key,
				List<PaymentOrder> orderList) {
			this.orderList = orderList;
			this.key = key;
		}

		public void run() {
			// A null key drops the whole delivery. A null list is replaced by an empty one, so
			// listeners of this task never receive null.
			if (this.key != null) {
				if (this.orderList == null)
					this.orderList = new ArrayList<PaymentOrder>();
				synchronized (lock) {
					Map<String, PaymentListener> map = getListenerHub().getListeners();
					Set<String> keys = map.keySet();
					for (String str : keys) {
						PaymentListener listener = map.get(str);
						if (listener != null)
							if (context.getPackageName() != null)
								listener.onOrdersLoaded(this.orderList);
					}
				}
			}
		}
	}

	/**
	 * 分发订单结果任务
	 *
	 */
	public final class OrderPayResultTask implements Runnable {
		private int code;
		private String productRmb;
		private Map extras;
		
		private PaymentOrder order;

		public OrderPayResultTask(int code, double price,
				PaymentOrder paymentOrder,Map extras) {
			this.code = code;
			// The price reaches listeners as text through String.valueOf. For example, 6.0 becomes
			// "6.0".
			this.productRmb = String.valueOf(price);
			this.order = paymentOrder;
			this.extras = extras;
		}

		public void run() {
			Map<String, PaymentListener> listeners = getListenerHub().getListeners();
			Set<String> keys = listeners.keySet();
			for (String key : keys) {
				PaymentListener listener = listeners.get(key);
				if (listener == null)
					continue;
				if (context.getPackageName() == null){
					continue;
					
				}
				// Listeners get the code, the price string, the order and the extras map exactly
				// as they were posted.
				listener.onOrderPayResult(this.code, this.productRmb,
						this.order, this.extras);
			}
		}
	}

	/**
	 * 任务处理类
	 *
	 */
	public final class OrderEventTask implements Runnable {
		private PaymentOrder order;
		private int code;

		public OrderEventTask(PaymentOrder order,
				String extras,int code) {
			// Only the order and the code are kept, so onOrderResult receives those two values.
			this.order = order;
			this.code = code;
		}

		public void run() {
			synchronized (lock) {
				Map<String, PaymentListener> listeners = getListenerHub().getListeners();
				Set<String> keys = listeners.keySet();
				for (String key : keys) {
					PaymentListener listener = listeners.get(key);
					if (listener != null)
						if (context.getPackageName() != null)
							listener.onOrderResult(this.code, this.order);
				}
			}
		}
	}

	/**
	 * 任务类
	 *
	 */
	public final class AccountResultTask implements Runnable {
		private int code;
		private BrisatoAccount account;

		public AccountResultTask(BrisatoAccount account,
				int code) {
			this.code = code;
			this.account = account;
		}

		public void run() {
			synchronized (lock) {
				Map<String, PaymentListener> listeners = getListenerHub().getListeners();
				Set<String> keys = listeners.keySet();
				for (String key : keys) {
					PaymentListener listener = listeners.get(key);
					if (listener == null)
						continue;
					if (context.getPackageName() != null)
						listener.onRegisterResult(this.code,
								this.account);
				}
			}
		}
	}

	/**
	 * 任务类
	 *
	 */
	public final class StateChangeTask implements Runnable {
		private int code;

		public StateChangeTask(int code) {
			this.code = code;
		}

		public void run() {
			synchronized (lock) {
				Map<String, PaymentListener> listeners = getListenerHub().getListeners();
				Set<String> keys = listeners.keySet();
				for (String key : keys) {
					PaymentListener listener = listeners.get(key);
					if (listener == null)
						continue;
					if (context.getPackageName() != null)
						listener.onError(this.code);
				}
			}
		}
	}
	
	/**
	 * 任务类
	 *
	 */
	public final class CodeTask implements Runnable {
		private int code;

		public CodeTask(int code) {
			this.code = code;
		}

		public void run() {
			synchronized (lock) {
				Map<String, PaymentListener> listeners = getListenerHub().getListeners();
				Set<String> keys = listeners.keySet();
				for (String key : keys) {
					PaymentListener listener = listeners.get(key);
					if (listener == null)
						continue;
					if (context.getPackageName() != null)
						listener.onCodeReceived(this.code);
				}
			}
		}
	}
}
