/*
 * Routes a game's login, account and payment calls to one of several billing back ends chosen by
 * channelType, which follows the PaymentAppInfo given to setAppInfo and falls back to 0 when
 * registerService cannot open the channel config asset. Channel 0 talks to an external payment
 * app's bound IBrisatoPaymentService when that app is installed and its signing key matches, and
 * otherwise to the process-wide ListenerHub; channels 1, 2 and 4 drive the MiCommplatform, HomeSDK
 * and Fee libraries directly. Results are wrapped in Runnable tasks posted to mHandler, which look
 * up per-order listeners in pendingListeners and also forward to the optional eventListener.
 * completedOrderIds drops repeated state reports for one order. A payment started while the app is
 * missing is parked in the pending fields until an install broadcast re-registers and the new
 * connection dispatches it. registerService must run first, from an Activity, because most calls
 * need mContext, paymentClient and a service or hub.
 */
package com.brisato.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cmgame.homesdk.Controller;
import com.cmgame.homesdk.GameInfo;
import com.cmgame.homesdk.HomeSDK;
import com.cmgame.homesdk.HomeSDKCallback;
import com.cmgame.homesdk.PayResultInfo;
import com.cmgame.homesdk.PaymentInfo;
import com.egame.tvfee.Fee;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.CursorService;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.controller.InternalController;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.payment.nodriver.network.ListenerHub;
import com.brisato.payment.nodriver.network.PaymentListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements PaymentApi for the game, OnKeyListener for the controller service and PaymentListener
 * for the hub, which is handed this instance in addListener, so one object is both the entry point
 * and the receiver of offline results.
 */
public final class BrisatoPaymentServiceImpl implements OnKeyListener, PaymentApi, PaymentListener {

	/**
	 * The local listener hub used when the payment app is not installed.
	 */
	private static ListenerHub offlineManager;
	
	/**
	 * The internal controller service.
	 */
	private IControllerInternalService mControllerService;
	
	/**
	 * The cursor controller service.
	 */
	private CursorService mCursorService;
	
	/**
	 * The connection of the payment service.
	 */
	private ServiceConnection mServiceConnection;
	
	/**
	 * The handler of main thread.
	 */
	Handler mHandler;

	/**
	 * Binder callback object given to the remote service in onServiceConnected; unregisterService
	 * detaches it and then sets this field to null.
	 */
	private ServiceCallbackStub serviceCallback = new ServiceCallbackStub();
	
	/**
	 * The payment key of the game.
	 */
	private String paymentKey;
	
	/**
	 * The payment client of the game.
	 */
	private PaymentClient paymentClient;
	
	/**
	 * The wrapper of the payment service.
	 */
	private IBrisatoPaymentService paymentService;
	
	/**
	 * The listeners of pending orders.
	 */
	private Map<String, OnPaymentResultListener> pendingListeners = new Hashtable<String, OnPaymentResultListener>();
	
	/**
	 * The pending order object.
	 */
	private Map<String, PaymentOrder> pendingOrders = new Hashtable<String, PaymentOrder>();
	
	/**
	 * The callback listener for service state.
	 */
	private BrisatoPaymentService.OnPaymentSeviceListener serviceListener;
	
	/**
	 * The callback listener for login result.
	 */
	private OnLoginProcessListener loginListener;
	
	/**
	 * The callback listener for order list result.
	 */
	private OnOrderListListener orderListListener;
	
	/**
	 * The application context.
	 */
	private Context mContext;
	
	/**
	 * The install state receiver.
	 */
	private PackageInstallReceiver installReceiver;
	
	/**
	 * The checked flag of application signature  valid result.
	 */
	private boolean checkedFlag = false;
	
	/**
	 * The valid result of application signature .
	 */
	private boolean signatureValid = false;
	
	/**
	 * The enable state of the payment service.
	 */
	private boolean isEnable = false;
	
	/**
	 * The enable state of the payment service which reported by the remote service.
	 */
	private boolean isServiceEnable = false;
	
	/**
	 * The pending payment order object that not dispatch.
	 */
	protected PaymentOrder pendingOrder;
	
	/**
	 * The pending listener that not assigned.
	 */
	protected OnPaymentResultListener pendingListener;

	/**
	 * The SDK flag of the pending order.
	 */
	protected boolean pendingFlag;
	
	/**
	 * The global VR mode state.
	 */
	private boolean isVRMode = false;
	
	/**
	 * Whether to initialize the controller service automatically.
	 */
	private boolean autoInitConn = true;
	
	/**
	 * The connection state of controller service.
	 */
	private boolean connectingFlag = false;
	
	/**
	 * The lock state for controller service.
	 */
	private boolean controllerLocked = false;
	
	/**
	 * The flag of global configuration loaded.
	 */
	private boolean configLoaded = false;
	
	/**
	 * The VR mode of the pending order.
	 */
	protected boolean vrPending = false;
	
	/**
	 * Read after the service connects: when it is non-null, it receives any positive class version
	 * that the service reports.
	 */
	private BrisatoInstallChecker installChecker = null;
	
	/**
	 * The ratio of VR mid span.
	 */
	private float vrMidSpan = -1;
	
	/**
	 * Ids of orders whose state has already been forwarded, stored without any TEST prefix; a
	 * repeated report for a listed id is dropped until checkPaymentState removes it. Access is
	 * synchronized on the list itself because state callbacks can arrive on binder threads while
	 * tasks run on the handler's thread.
	 */
	private List<String> completedOrderIds = new ArrayList<String>();
	
	/**
	 * Picks the back end in nearly every public method: 0 is the payment app or ListenerHub, 1
	 * MiCommplatform, 2 HomeSDK and 4 Fee, while 3 has empty branches. It is set from
	 * PaymentAppInfo.getType in setAppInfo and forced to 0 when the channel config asset cannot be
	 * read.
	 */
	private int channelType = 0;
	
	/**
	 * Channel configuration, including the product list that the find lookups scan; each lookup
	 * returns its empty result when this is null or its type does not match the channel that
	 * lookup serves.
	 */
	private PaymentAppInfo appInfo;
	
	/**
	 * Session id from a successful MiCommplatform login; getUserToken returns it on channel 1, and
	 * a failed login clears it.
	 */
	private String userToken;
	
	/**
	 * Created once by initHomeSdk and used for channel 2 payments; it stays null on the other
	 * channels.
	 */
	private HomeSDK homeSdk;
	
	// The account object
	BrisatoAccount loginAccount;
	
	/**
	 * Optional listener for every kind of result; the tasks that call it run on the handler's
	 * thread, and where a per-call listener exists that listener is called first.
	 */
	private PaymentApi.PaymentEventListener eventListener;
	
	/**
	 * Listener for the current registration attempt; RegisterResultTask calls it once and then
	 * clears it.
	 */
	private OnRegisterProcessListener registerListener;
	
	/**
	 * Controller key that toggles the on-screen cursor in onControllerKeyDown; a value of 0 or
	 * below turns the toggle off.
	 */
	private int mMouseStartKey = KeyEvent.KEYCODE_BUTTON_START;
	
	/**
	 * Constructor
	 */
	public BrisatoPaymentServiceImpl() {
		// Create a handler of main thread
		mHandler = new Handler() {
			// new Handler() without a Looper argument binds to the Looper of the thread running
			// the constructor, so the instance must be created on a thread that has one, normally
			// the main thread; every task posted to mHandler then runs there.
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message 32 drops the parked order together with the install receiver; message 33
				// retries the parked order with its stored SDK flag and VR mode.
				if (msg.what == 32) {
					// Reset pending order
					resetPendingOrder();
				} else if (msg.what == 33) {
					dispatchPayment(pendingOrder, pendingListener, 
							pendingFlag, vrPending);
				}
			}
		};
		channelType = 0;
		connectingFlag = false;
	}

	/**
	 * Verify the signature of the installed payment app.
	 */
	private void verifySignature() {
		// Checks the com.brisato package first and tries com.brisato.play only when getSignature
		// returns null, which happens when the first package is not installed. Callers only log a
		// false result and carry on.
		try {
			// Get signature
			String signature = getSignature("com.brisato");
			// Fall back to the second payment app package.
			if (signature == null) {
				signature = getSignature("com.brisato.play");
				if (signature == null) {
					signatureValid = false;
					return;
				}
			}
			
			String text = "SIGNATURE: " + signature;
			// If signature valid
			if (isPaymentSignature(signature)) {
				// Set checked result to true.
				signatureValid = true;
			} else {
				// Set checked result to false.
				signatureValid = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Set checked result to false.
			signatureValid = false;
		}
	}
	
	/**
	 * Whether the given MD5 signature belongs to the payment app.
	 */
	private static boolean isPaymentSignature(String signature) {
		// Compares the MD5 text from getSignature with two accepted values; a null signature, as
		// returned for an uninstalled package, never matches.
		return signature != null && (signature.equals("922169d4a8d08ca1b6a7d392bbdd6863") || 
				signature.equals("413e35df915ee8544609b85cab6fb4d8"));
	}
	
	/**
	 * Whether the given package is signed by the payment app's certificate.
	 */
	private boolean isPaymentPackage(String packageName) {
		// Used by queryServiceIntent to filter candidate services; any exception while reading the
		// package, such as an empty signature array, counts as no match.
		try {
			return isPaymentSignature(getSignature(packageName));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Initialize the payment client.
	 * 
	 * @throws PaymentException
	 */
	private void initPaymentClient() throws PaymentException {
		// Initialize the payment client 
		if (mContext != null) {
			// Get package name of current game.
			String packageName = mContext.getPackageName();
			// Get the game key from the resources.
			String gameKey = null;
			
			// Find the key resource id
			int authId = mContext.getResources().getIdentifier("brisato_payment_key", "string", packageName);
			// getIdentifier returns 0 when the game has no string resource named
			// brisato_payment_key, which leaves gameKey null and leads to the PaymentException
			// below.
			if (authId > 0) {
				gameKey = mContext.getResources().getString(authId);
			}
			
			// Verify the game key
			if (gameKey == null) {
				// Invalid game key
				throw new PaymentException("Invalid payment key! please check your resource which must have " +
						"brisato_payment_key");
			}
			
			// Get signature
			String signature = null;
			// When mContext is null, nothing is built and no exception is thrown, so paymentClient
			// can stay null and dispatchPayment later returns 112.
			try {
				// The game's own signing-key digest is stored next to the key and the package
				// name; paymentClient is passed to every pay, login, order and account call that
				// takes it.
				signature = getSignature(packageName);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PaymentException("Get signature failed");
			} 
			
			// Fill the payment client
			paymentClient = new PaymentClient();
			// Store payment key of current game.
			paymentClient.setKey(gameKey);
			// Store package name of current game.
			paymentClient.setPackageName(packageName);
			// Store signature of game package.
			paymentClient.setSignature(signature);
		}
	}
	
	/**
	 * Whether the payment app is missing; if so, the local listener hub is created.
	 */
	private boolean isOfflineMode() {
		// Offline means that BrisatoInstallChecker does not find the payment app; the check runs
		// fresh on every call and never prompts. As a side effect the shared hub is created the
		// first time it is needed, but only when mContext is set.
		boolean offline = false;
		if (!checkBrisatoInstalled(mContext, false)) {
			if (offlineManager == null && mContext != null) {
				offlineManager = ListenerHub.getInstance(mContext);
			}
			offline = true;
		}
		return offline;
	}
	
	/**
	 * Channel 4 payment. It needs an Activity and a type-4 product entry with both a name and a
	 * price, otherwise it returns -1. On success the order gets a fresh UUID that also serves as
	 * the Fee transaction code, and the order and listener are stored under that id so that the
	 * PaymentStateTask posted by handleOtherPayResult can find the listener.
	 */
	private int startFeePayment(final PaymentOrder paymentOrder,
			OnPaymentResultListener listener) {
		if (!(mContext instanceof Activity)) {
			return -1;
		} else if (TextUtils.isEmpty(findFeeName(paymentOrder.getProductId())) || 
				TextUtils.isEmpty(findFeePrice(paymentOrder.getProductId())) ||
				appInfo == null || appInfo.getType() != 4) {
			return -1;
		} else {
			// Generate unique order id.
			paymentOrder.setOrderId(UUID.randomUUID().toString());
			// Initialize payment properties
			String appId = appInfo.getFeeAppId();
			String appKey = appInfo.getFeeAppKey();
			String productName = findFeeName(paymentOrder.getProductId());
			String productPrice = findFeePrice(paymentOrder.getProductId());
			String channelId = appInfo.getFeeChannelId();
			String externalTranscode = "";
			// Retrieve external code
			if (appInfo != null && appInfo.getType() == 4) {
				ProductItem item = null;
				List<ProductItem> productItems = appInfo.getProducts();
				if (productItems != null && productItems.size() > 0) {
					// Parse product list
					for (ProductItem productItem : productItems) {
						if (productItem.getType() == 4 &&
								productItem.getProductId().equals(paymentOrder.getProductId())) {
							item = productItem;
							break;
						}
					}
				}
				if (item != null) {
					externalTranscode = item.getExternalCode();
				}
			}
			// Retrieve transaction code
			String transcode = paymentOrder.getOrderId();
			Fee.pay(((Activity) mContext), appId, appKey, productName, productPrice, channelId,
					externalTranscode, transcode);
			// Add into the pending listener list
			pendingListeners.put(paymentOrder.getOrderId(), listener);
			pendingOrders.put(paymentOrder.getOrderId(), paymentOrder);
			this.pendingOrder = paymentOrder;
			return 0;
		}
	}
	
	/**
	 * Start payment process
	 * 
	 * @param paymentOrder
	 * @param listener
	 * @param withSdk 
	 * @param vrMode
	 * @return
	 */
	private int dispatchPayment(final PaymentOrder paymentOrder,
			OnPaymentResultListener listener, boolean withSdk,
			boolean vrMode) {
		// code starts at 111. That value is returned when neither the bound service nor the hub is
		// available for the current mode, and also when the last remote attempt throws.
		int code = 111;
		// A negative price or pay method is rejected with 110 before any service is touched; a
		// price of 0 passes.
		if (paymentOrder == null || 
				paymentOrder.getPaymentPrice() < 0 ||
				paymentOrder.getPayMethod() < 0) {
			// Invalid parameters.
			return 110;
		}
		
		boolean isInvalid;
		// The offline state is evaluated here and again before the pay chain, and each evaluation
		// creates the hub if it is needed.
		if (!isOfflineMode()) {
			// Service is connecting
			isInvalid = paymentService == null;
		} else {
			isInvalid = offlineManager == null;
		}
		
		if (isInvalid) {
			return code;
		}
		
		// 112 means no paymentClient exists, which is the case when client setup failed or ran
		// without a context.
		if (paymentClient == null) {
			// to retrieve client info, check that context.
			return 112;
		}
		
		// Set random order id.
		paymentOrder.setOrderId(UUID.randomUUID().toString());
		
		// item 1: for login
		Bundle data = new Bundle();
		// The bundle carries isBack=false plus the VR flags. VRMidSpan is sent only in VR mode,
		// and it is -1 unless setPayVRMidSpan has accepted a ratio.
		data.putBoolean("isBack", false);
		
		// item 2: for VR mode
		if (isVRMode || vrMode) {
			data.putBoolean("isVRMode", true);
			
			data.putFloat("VRMidSpan", vrMidSpan);
		} else {
			data.putBoolean("isVRMode", false);
		}
		
		// Try the bundle API first, then the SDK, then the web page.
		if (isOfflineMode()) {
			// try to start payment process through the local API.
			if (offlineManager == null) {
				return -1;
			}
			// Each attempt returns 1 when it took the order, and otherwise the next route is
			// tried: bundle, then SDK, then web. The web result is kept whatever it is. Example:
			// bundle returns 0 and SDK returns 1, so code becomes 1 and the order is recorded and
			// reported as 0.
			code = offlineManager.payWithBundle(paymentClient, paymentOrder, data);
			if (code != 1) {
				code = offlineManager.payWithSdk(withSdk, paymentClient, paymentOrder);
				if (code != 1) {
					code = offlineManager.payWithWeb(paymentClient, paymentOrder, withSdk);
				}
			}
		} else {
			int result;
			try {
				// try to start payment process through the payment service.
				result = paymentService.payWithBundle(paymentClient, paymentOrder, data);
			} catch (RemoteException e) {
				e.printStackTrace();
				// A failed bundle call is treated like a refusal (-1), so the SDK route is still
				// tried.
				result = -1;
			}
			if (result != 1) {
				try {
					// If the SDK call throws, result keeps the bundle value, which is not 1, so
					// the web route follows.
					result = paymentService.payWithSdk(withSdk, paymentClient, paymentOrder);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (result != 1) {
					try {
						// If the web call throws, the method returns the initial 111 without
						// recording the order.
						code = paymentService.payWithWeb(paymentClient, paymentOrder, withSdk);
					} catch (RemoteException e) {
						e.printStackTrace();
						return code;
					}
				} else {
					code = result;
				}
			} else {
				code = result;
			}
		}
		
		// Both 0 and 1 count as started: the listener and order are stored under the new UUID for
		// PaymentStateTask to find, and the caller sees 0. Any other code is returned unchanged
		// and nothing is stored.
		if (code == 0 || code == 1) {
			// add pending order into the list.
			pendingListeners.put(paymentOrder.getOrderId(), listener);
			pendingOrders.put(paymentOrder.getOrderId(), paymentOrder);
			code = 0;
		}
		
		return code;
	}

	/**
	 * Extract the public key of signature returned by system API
	 * 
	 * @param certRaw
	 *            the system signature
	 * @return the public key of signature
	 */
	private static String extractPublicKey(byte[] certRaw) {
		// Builds a text form of the certificate key's modulus from PublicKey.toString(). It takes
		// the part after the first modulus label, drops its first character, cuts at the word
		// public, and strips literal backslash-n sequences and commas. If the text has no modulus
		// label, the whole toString result is returned; a certificate parse failure yields null.
		String pubPem = null;
		if (certRaw == null) {
			return null;
		}
		try {
			// Get certificate factory
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			// Generate certificate object
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(certRaw));
			PublicKey pubKey = cert.getPublicKey();
			// Convert key to text
			pubPem = pubKey.toString();
			// Keep only the modulus text.
			String[] pubArray = pubPem.split("modulus");
			if (pubArray.length > 1) {
				pubPem = pubArray[1].replace("\\n", "");
				pubPem = pubPem.substring(1).trim();
				pubArray = pubPem.split("public");
				pubPem = pubArray[0];
				// Remove CRLF
				pubPem = pubPem.replace("\\n", "").replace(",", "").trim();
			}
		} catch (CertificateException e) {
			e.printStackTrace();
			e.toString();
			// Set result to null.
			pubPem = null;
		}
		return pubPem;
	}
	
	/**
	 * Creates the shared hub only when none exists yet and the payment app is missing; with the
	 * app installed it does nothing and leaves the bound service in charge. It runs after each
	 * account result and before login and register, so those paths find a hub whenever the app is
	 * absent.
	 */
	private void ensureDriver(Context context) {
		if (context == null) {
			return;
		}
		if (offlineManager == null) {
			boolean installed = checkBrisatoInstalled(context, false);
			if (!installed) {
				offlineManager = ListenerHub.getInstance(context);
			}
		}
	}
	
	/**
	 * Runs only from an Activity context. The result goes to the login listener when one is given
	 * and otherwise to the register listener, for which success is code 10 instead of 0. Result
	 * ids other than those listed produce no callback.
	 */
	private void loginViaMiSdk(final OnLoginProcessListener loginListener,
			final OnRegisterProcessListener registerListener) {
		if (!(mContext instanceof Activity)) {
			return;
		}
		MiCommplatform.getInstance().miLogin(((Activity) mContext),
				new com.xiaomi.gamecenter.sdk.OnLoginProcessListener() {
					@Override
					public final void finishLoginProcess(int resultId,
							MiAccountInfo accountInfo) {
						// The three listed failure ids clear the cached account and token and
						// report 3.
						switch (resultId) {
						case -18006:
						case -102:
						case -12:
							loginAccount = null;
							userToken = null;
							if (loginListener != null) {
								loginListener.onLoginRes(null, 3);
							} else if (registerListener != null) {
								registerListener.onRegisterRes(null, 3);
							}
							break;
						case 0:
							// On success the uid is narrowed to int for BrisatoAccount, the
							// session id becomes both the access token and userToken, and the
							// login time is set to now.
							long uid = accountInfo.getUid();
							String sessionId = accountInfo.getSessionId();
							// Save to cache
							loginAccount = new BrisatoAccount();
							loginAccount.setUserId((int) uid);
							loginAccount.setUsername(accountInfo.getNikename());
							loginAccount.setLogin(true);
							loginAccount.setAccessToken(sessionId);
							loginAccount.setLoginTime(System.currentTimeMillis());
							userToken = sessionId;
							// Callback process result
							if (loginListener != null) {
								loginListener.onLoginRes(loginAccount, 0);
							} else if (registerListener != null) {
								registerListener.onRegisterRes(loginAccount, 10);
							}
							break;
						}
					}
				});
	}
	
	/**
	 * Offline registration using the resource key. It needs an Activity; it resets any earlier
	 * connection or hub, attaches this instance to the hub under the Activity's local class name,
	 * starts the hub and then builds paymentClient. The service listener hears false for a
	 * non-Activity context or a missing key and true once the hub runs, and isServiceEnable
	 * mirrors what it hears.
	 */
	private boolean initWithActivity(Context context,
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		boolean res;
		
		if (context != null) {
			// Store context object
			this.mContext = context;
			if (listener != null) {
				this.serviceListener = listener;
			}
			if (!(this.mContext instanceof Activity)) {
				if (this.serviceListener != null) {
					this.serviceListener.onPaymentServiceReady(false);
				}
				isServiceEnable = false;
				res = false;
			} else {
				// In offline mode unregisterService closes the shared hub and clears it, so
				// ensureDriver below builds a new one before it is used.
				if (mServiceConnection != null || offlineManager != null) {
					// Un-registration the connection of the payment service.
					unregisterService();
				}
				
				// Ensure driver
				ensureDriver(this.mContext);
				
				// Attach to listener hub
				offlineManager.addListener(this, ((Activity) context).getLocalClassName());
				// Assign context to the listener hub
				offlineManager.setContext(context);
				offlineManager.start();
				
				// Initialize null object.
				try {
					// Initialization the payment client.
					initPaymentClient();
				} catch (PaymentException e) {
					e.printStackTrace();
					Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
					if (this.serviceListener != null) {
						serviceListener.onPaymentServiceReady(false);
					}
					this.isServiceEnable = false;
					return false;
				}
				
				if (offlineManager != null) {
					if (this.serviceListener != null) {
						serviceListener.onPaymentServiceReady(true);
					}
					isServiceEnable = true;
					res = true;
				} else {
					if (this.serviceListener != null) {
						this.serviceListener.onPaymentServiceReady(false);
					}
					isServiceEnable = false;
					res = false;
				}
			}
		} else {
			// A null context reports false; the log line is written only when a listener is
			// present.
			if (this.serviceListener != null) {
				this.serviceListener.onPaymentServiceReady(false);
				// LOG
				Log.e("BrisatoPaymentServiceImpl", "Acme Pay SDK only support Activity!");
			}
			isServiceEnable = false;
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Static install check used by the mode logic; a null context counts as not installed. With
	 * autoInstall set, the checker is asked to prompt an install, but this call still returns
	 * false.
	 */
	static boolean checkBrisatoInstalled(Context context, boolean autoInstall) {
		if (context == null) {
			Log.e("BrisatoPaymentServiceImpl", "why give a null context?");
			return false;
		}
		boolean result = true;
		BrisatoInstallChecker checker = new BrisatoInstallChecker(context);
		if (!checker.isInstalled()) {
			// Auto install
			if (autoInstall) {
				checker.promptInstall();
			}
			result = false;
		}
		return result;
	}

	/**
	 * Initialize the client of payment service.
	 * 
	 * @param key: the payment key of the game.
	 * @return If the object has been prepared, return true; otherwise, return false.
	 */
	private boolean initWithKey(String key, Context context, 
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		// If context is NULL, we need to stop this action.
		if (context != null) {
			// Store context object
			this.mContext = context;
			// Online registration with an explicit key. A non-Activity context reports false to
			// the listener, but the later failures here return false without calling it; success
			// is reported by PaymentServiceConnection once the bind completes.
			if (!(this.mContext instanceof Activity)) {
				if (listener != null) {
					listener.onPaymentServiceReady(false);
				}
				return false;
			} else {
				// Verify signature of the payment app
				verifySignature();
				// A mismatch is only logged. The install receiver is registered next so that a
				// later install of the payment app triggers re-registration, and paymentKey is
				// kept for that re-registration.
				if (!signatureValid) {
					Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
				}

				// Register to receive the installation state
				registerInstallReceiver();
				
				// Store authentication id
				this.paymentKey = key;
				
				// Initialize null object.
				try {
					// Register to the payment service.
					setupClient(key);
				} catch (PaymentException e) {
					e.printStackTrace();
					Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
					return false;
				}

				// Store payment service listener if not NULL
				if (listener != null) {
					this.serviceListener = listener;
				}

				// Binding happens only while no service is connected. A leftover connection object
				// without a service means an earlier bind is pending or has dropped, so it is
				// unbound before a new one is made.
				if (paymentService == null) {
					if (mServiceConnection != null) {
						// Un-registration the connection of the payment
						// service.
						unregisterService();
					}
					
					// Create binder connection.
					mServiceConnection = new PaymentServiceConnection();
					// Initialize intent and bind to the remote service.
					Intent intent = queryServiceIntent(null);
					// queryServiceIntent returns null when no installed service passes the
					// signature filter; registration then fails without notifying the listener.
					if (intent == null) {
						// Never bound, so there is nothing to unbind.
						mServiceConnection = null;
						return false;
					}
					// BIND_AUTO_CREATE starts the remote service if needed. true here only means
					// the bind was accepted; the ready callback comes later from
					// onServiceConnected.
					boolean ret = mContext.bindService(intent, mServiceConnection,
							Context.BIND_AUTO_CREATE);
					if (!ret) {
						Log.e("BrisatoPaymentServiceImpl", "BIND PAYMENT SERVICE FAILED!");
						return false;
					}
				}
				return true;
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "Payment Context is NULL");
			return false;
		}
	}

	/**
	 * Start the payment process.
	 * 
	 * @param listener
	 *            a listener for the order's status change
	 * @return the status code
	 */
	private int startPayment(PaymentOrder paymentOrder,
			OnPaymentResultListener listener,
			boolean withSdk,
			boolean vrMode) {
		// Channel 0 only. When the app is installed, the check is repeated with the install prompt
		// enabled. If that check reports the app missing, the order is parked in the pending
		// fields, the install receiver is armed and 111 is returned, and onServiceConnected
		// dispatches the parked order after a later registration. Otherwise any parked order is
		// dropped and the new one goes straight to dispatchPayment.
		if (!isOfflineMode()) {
			// Check that whether or not the payment app is installed.
			boolean result = checkBrisatoInstalled(mContext, true);
			// If not installed.
			if (!result) {
				// Cache the order until the app is installed.
				this.pendingOrder = paymentOrder;
				this.pendingListener = listener;
				this.pendingFlag = false;
				this.vrPending = vrMode;

				// Register to system installation event.
				registerInstallReceiver();
				return 111;
			}
			
			// Reset pending order
			resetPendingOrder();
		}

		// Dispatch the payment process.
		int code = dispatchPayment(paymentOrder, listener, false, vrMode);
		return code;
	}
	
	/**
	 * Sets up the controller service when loadConfigFile succeeds. Setup is skipped when
	 * lockController(true) was called earlier or when auto_init_conn is not 1. This instance
	 * becomes the key listener, which drives the cursor toggle in onControllerKeyDown.
	 */
	@SuppressWarnings("deprecation")
	private void initControllerService(Context context) {
		if (context != null) {
			// Load configuration file
			boolean result = loadConfigFile(context);
			if (!result || controllerLocked) {
				return;
			}

			if (!autoInitConn) {
				return;
			}

			// Create the internal controller service.
			mControllerService = (IControllerInternalService) InternalController.getControllerService(
					context, true);

			// Disable auto guide
			mControllerService.setAutoGameGuide(false);
			// Disable auto driver check
			mControllerService.setAutoDriverCheck(false);
			// Disable full screen mode
			mControllerService.setEnableFullScreenMode(false);
			// Set controller callback.
			mControllerService.setKeyListener(this);
			// Enable touch game.
			mControllerService.setEnableTouchGame(true);
			// Retrieve cursor service.
			mCursorService = mControllerService.getCursorService();

			// A registration failure is only printed; the controller and cursor fields stay set.
			try {
				// Register controller service for receive events.
				mControllerService.register();
			} catch (ControllerServiceException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Online registration using the resource key. It follows the same steps as initWithKey but
	 * uses initPaymentClient and stores no paymentKey, so the install receiver re-registers
	 * through the resource-key path. Unlike initWithActivity, a non-Activity context is only
	 * logged and the listener is not called.
	 */
	private boolean bindBrisatoService(Context context,
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		boolean res;
		
		if (context != null) {
			// Store context object
			this.mContext = context;
			if (!(this.mContext instanceof Activity)) {
				// LOG
				Log.e("BrisatoPaymentServiceImpl", "Acme Pay SDK only support Activity!");
				res = false;
			} else {
				// Verify signature of the payment app
				verifySignature();
				if (!signatureValid) {
					Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
				}

				// Register to receive the installation state
				registerInstallReceiver();
				
				// Initialize null object.
				try {
					// Register to the payment service.
					initPaymentClient();
				} catch (PaymentException e) {
					e.printStackTrace();
					Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
					return false;
				}

				// Store payment service listener if not NULL
				if (listener != null) {
					this.serviceListener = listener;
				}

				// Create binder connection.
				if (paymentService == null) {
					if (mServiceConnection != null) {
						// Un-registration the connection of the payment
						// service.
						unregisterService();
					}
					
					mServiceConnection = new PaymentServiceConnection();
					// Initialize intent and bind to the remote service.
					Intent intent = queryServiceIntent(null);
					if (intent == null) {
						// Never bound, so there is nothing to unbind.
						mServiceConnection = null;
						return false;
					}
					boolean result = mContext.bindService(intent,
							mServiceConnection, Context.BIND_AUTO_CREATE);
					if (!result) {
						Log.e("BrisatoPaymentServiceImpl", "BIND PAYMENT SERVICE FAILED!");
						return false;
					}
				}
				res = true;
			}
		} else {
			// LOG
			Log.e("BrisatoPaymentServiceImpl", "Payment Context is NULL");
			res = false;
		}

		return res;
	}
	
	/**
	 * Offline counterpart of initWithKey. The hub setup is the same as in initWithActivity, but
	 * the client takes the caller's key through setupClient instead of the string resource. The
	 * listener is stored before the context check, so it also hears the false result for a
	 * non-Activity context.
	 */
	private boolean initDriverWithKey(String key, Context context, 
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		boolean res;
		
		if (context != null) {
			// Store context object
			if (listener != null) {
				serviceListener = listener;
			}
			
			this.mContext = context;
			if (!(this.mContext instanceof Activity)) {
				if (this.serviceListener != null) {
					this.serviceListener.onPaymentServiceReady(false);
				}
				isServiceEnable = false;
				res = false;
			} else {
				if (mServiceConnection != null || offlineManager != null) {
					// Un-registration the connection of the payment service.
					unregisterService();
				}
				
				// Ensure driver
				ensureDriver(this.mContext);
				
				// Attach to listener hub
				offlineManager.addListener(this, ((Activity) context).getLocalClassName());
				// Assign context to the listener hub
				offlineManager.setContext(context);
				offlineManager.start();
				
				// Initialize null object.
				try {
					// Initialization the payment client.
					setupClient(key);
				} catch (PaymentException e) {
					e.printStackTrace();
					Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
					if (this.serviceListener != null) {
						this.serviceListener.onPaymentServiceReady(false);
					}
					isServiceEnable = false;
					return false;
				}
				
				if (offlineManager != null) {
					if (this.serviceListener != null) {
						this.serviceListener.onPaymentServiceReady(true);
					}
					isServiceEnable = true;
					res = true;
				} else {
					if (this.serviceListener != null) {
						this.serviceListener.onPaymentServiceReady(false);
					}
					isServiceEnable = false;
					res = false;
				}
			}
		} else {
			if (this.serviceListener != null) {
				this.serviceListener.onPaymentServiceReady(false);
				// LOG
				Log.e("BrisatoPaymentServiceImpl", "Acme Pay SDK only support Activity!");
			}
			isServiceEnable = false;
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Load the channel configuration of the app from the assets.
	 */
	private boolean loadAssetConfig(Context context) {
		// Opens the channel config asset and passes it with this instance to AssetConfigLoader. It
		// returns false only when an IOException escapes, and registerService turns that into
		// channel 0.
		AssetManager manager = context.getAssets();
		boolean result = false;
		try {
			AssetConfigLoader.loadAppInfo(manager.open(AssetConfigLoader.CHANNEL_CONFIG), this);
			result = true;
		} catch (IOException e) {
			
		}
		
		return result;
	}
	
	/**
	 * Register with the key from the app resources.
	 * 
	 * @param context
	 * @param listener
	 * @return
	 */
	private boolean registerWithContext(Context context, 
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		// initialize controller service
		initControllerService(context);
		
		boolean res;
		// The controller service was set up above whatever payment path follows.
		// ensureOfflineDriver now picks the hub when the payment app is missing and the bound
		// service otherwise.
		boolean useDriver = ensureOfflineDriver(context);
		if (useDriver) {
			res = initWithActivity(context, listener);
		} else {
			res = bindBrisatoService(context, listener);
		}
		return res;
	}
	
	/**
	 * Register with the given key.
	 * 
	 * @param key
	 * @param context
	 * @param listener
	 * @return
	 */
	private boolean registerWithKey(String key, Context context, 
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		// initialize controller service
		initControllerService(context);
		
		boolean res = false;
		// Same choice as registerWithContext, but both branches use the caller's key instead of
		// the string resource.
		boolean useDriver = ensureOfflineDriver(context);
		if (useDriver) {
			res = initDriverWithKey(key, context, listener);
		} else {
			res = initWithKey(key, context, listener);
		}
		return res;
	}
	
	/**
	 * Load configuration file.
	 * 
	 * @param context
	 * @return
	 */
	private boolean loadConfigFile(Context context) {
		// Whether or not to load the asset file?
		if (!configLoaded) {

			// Reads key=value lines from the SDK config asset on the first call only; later calls
			// return true without reading. The recognized keys are auto_init_conn and vr_mode,
			// each true only for the integer 1.
			AssetManager manager = context.getAssets();
			boolean result = true;
            // The flag is set before the asset is opened, so a missing asset returns false once
            // and later calls return true without another attempt.
            configLoaded = true;
			
			InputStream is;
			try {
				is = manager.open(AssetConfigLoader.SDK_CONFIG);
			} catch (IOException e) {
				return false;
			}
			
			if (is != null) {
				// The read process.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				String[] lineArgs;
				String key;
				String value;
				try {
					// Read each line of configuration file.
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						// The line is split on every '=' and only the first two parts count:
						// 'vr_mode = 1' gives key vr_mode and value 1, and 'a=b=c' gives value b.
						// Lines without '=' or with an empty value are skipped.
						lineArgs = line.split("=");
						if (lineArgs.length >= 2) {
							key = lineArgs[0].trim();
							value = lineArgs[1].trim();
							if (value.length() != 0) {
								// A non-numeric value throws NumberFormatException, which ends the
								// loop in the catch below with result false; settings read before
								// that line stay applied.
								if (key.equals("auto_init_conn")) {
									// Fetch the controller service init
									// behavior.
									int valueInt = Integer.parseInt(value);
									autoInitConn = valueInt == 1;
								} else if (key.equals("vr_mode")) {
									int valueInt = Integer.parseInt(value);
									isVRMode = valueInt == 1;
								}
							}
						}
					}	
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				} finally {
					// Reader and stream are closed in separate try blocks, so a failure on one
					// still lets the other close be attempted.
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
			} else {
				result = false;
			}
			
			return result;
		}
		
		return true;
	}
	
	/**
	 * Channel 1 setup. It needs an Activity and appInfo, from which the Mi app id and key are
	 * taken. Readiness true is reported right after Init, and when the Mi pay mode is 0 a login
	 * starts at once with a callback that ignores its result. Any missing prerequisite reports
	 * false.
	 */
	private boolean initMiSdk(Context context, 
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		if (context != null) {
			this.mContext = context;
			if (context instanceof Activity) {
				MiAppInfo appInfo = new MiAppInfo();
				if (this.appInfo != null) {
					appInfo.setAppId(this.appInfo.getMiAppId());
					appInfo.setAppKey(this.appInfo.getMiAppKey());
					// MiCommplatform init
					MiCommplatform.Init(mContext, appInfo);
					if (listener != null) {
						listener.onPaymentServiceReady(true);
					}
					// Auto login
					if (getMiPayMode() == 0) {
						MiCommplatform.getInstance().miLogin(((Activity) context), 
								new com.xiaomi.gamecenter.sdk.OnLoginProcessListener() {
							@Override
							public final void finishLoginProcess(int resultId,
									MiAccountInfo accountInfo) {
								
							}
						});	
					}
					return true;
				}
			}
		}
		if (listener != null) {
			listener.onPaymentServiceReady(false);
		}
		return false;
	}
	
	/**
	 * Channel 4 needs no service, so readiness depends only on the context being an Activity.
	 */
	private boolean initActivityOnly(Context context, 
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		if (context != null) {
			this.mContext = context;
			if (context instanceof Activity) {
				if (listener != null) {
					listener.onPaymentServiceReady(true);
				}
				return true;
			}
		}
		if (listener != null) {
			listener.onPaymentServiceReady(false);
		}
		return false;
	}
	
	/**
	 * Channel 2 setup. It creates the HomeSDK instance once, with controller id -1 and a callback
	 * whose only active method is onPayResult, then starts billing and controller discovery. When
	 * homeSdk already exists or the context is not an Activity, control reaches the false report.
	 */
	private boolean initHomeSdk(Context context,
			final BrisatoPaymentService.OnPaymentSeviceListener listener) {
		if (context != null) {
			this.mContext = context;
			GameInfo gameInfo = new GameInfo();
			gameInfo.setGameCtrlId(-1);
			if (homeSdk == null && context instanceof Activity) {
				homeSdk = HomeSDK.getInstance(gameInfo, new HomeSDKCallback() {
					@Override
					public void onAskToJoin(Controller controller) {
						
					}

					@Override
					public void onCtrlKeyEvent(Controller controller, KeyEvent event) {
						
					}

					@Override
					public void onCtrlMotionEvent(Controller controller, MotionEvent event) {
						
					}

					@Override
					public void onCtrlSensorEvent(Controller controller, int sensorType, float[] values) {
						
					}

					@Override
					public void onCtrlUpdate(Controller controller) {
						
					}

					@Override
					public void onDataRecv(Controller controller, byte[] data) {
						
					}

					@Override
					public void onDisComplete(List<Controller> controllerList) {
						
					}

					@Override
					public void onGameEnd() {
						
					}

					@Override
					public void onGameHelpOpen(boolean open) {
						
					}

					@Override
					public void onGameStart() {
						
					}

					@Override
					public void onIsAniming(boolean anim) {
						
					}

					@Override
					public void onLogout(Controller controller) {
						
					}
					
					@Override
					public void onOffline(Controller controller) {
						
					}
					
					// The cp parameter carries the order id set in startPaymentProcess, so it keys
					// pendingOrders directly. Pay results 0, 1 and 2 are posted as states 100, 101
					// and 104; other results or unknown ids produce no update.
					@Override
					public void onPayResult(PayResultInfo result) {
						PaymentOrder paymentOrder = null;
						if (pendingOrders.containsKey(result.getCpParam())) {
							paymentOrder = pendingOrders.get(result.getCpParam());
						}
						if (paymentOrder != null) {
							switch (result.getPayResult()) {
							case 0:
								if (mHandler != null) {
									mHandler.post(new PaymentStateTask(paymentOrder.getOrderId(), 
											paymentOrder, 100));
								}
								break;
							case 1:
								if (mHandler != null) {
									mHandler.post(new PaymentStateTask(paymentOrder.getOrderId(), 
											paymentOrder, 101));
								}
								break;
							case 2:
								if (mHandler != null) {
									mHandler.post(new PaymentStateTask(paymentOrder.getOrderId(), 
											paymentOrder, 104));
								}
								break;
							}
						}
					}
					
				}, context);
				// Initialize game billing
				homeSdk.initGameBilling(((Activity) context));
				// Discover controllers
				homeSdk.discoverCtrls(context);
				if (listener != null) {
					listener.onPaymentServiceReady(true);
				}
				return true;
			}
		}
		if (listener != null) {
			listener.onPaymentServiceReady(false);
		}
		return false;
	}
	
	/**
	 * Find market product code.
	 * 
	 * @param productId
	 * @return
	 */
	private String findMiProductCode(String productId) {
		// Returns the Mi product code of the first type-1 product with this id, or null when
		// appInfo is absent, is not channel 1, or has no match.
		String res = null;
		// Check that the app info belongs to this channel.
		if (appInfo == null || appInfo.getType() != 1) {
			return res;
		}
		
		List<ProductItem> items = appInfo.getProducts();
		ProductItem targetItem = null;
		if (items != null && items.size() > 0) {
			for (ProductItem item : items) {
				if (item.getType() == 1 &&
						item.getProductId().equals(productId)) {
					targetItem = item;
					break;
				}
			}
		}
		
		if (targetItem != null) {
			res = targetItem.getMiProductCode();
		}
		
		return res;
	}
	
	/**
	 * Find market pay amount.
	 * 
	 * @param productId
	 * @return
	 */
	private int findMiAmount(String productId) {
		// Returns the amount of the first type-1 product with this id, or -1 when there is no
		// channel-1 configuration or no match; startPaymentProcess rejects amounts of 0 or below.
		int res = -1;
		// Check that the app info belongs to this channel.
		if (appInfo == null || appInfo.getType() != 1) {
			return res;
		}
		
		List<ProductItem> items = appInfo.getProducts();
		ProductItem targetItem = null;
		if (items != null && items.size() > 0) {
			for (ProductItem item : items) {
				if (item.getType() == 1 &&
						item.getProductId().equals(productId)) {
					targetItem = item;
					break;
				}
			}
		}
		
		if (targetItem != null) {
			res = targetItem.getAmount();
		}
		
		return res;
	}
	
	/**
	 * Get service index from product item.
	 * 
	 * @param productId
	 * @return
	 */
	private String findBillingIndex(String productId) {
		// Returns the billing index of the first type-2 product with this id, or an empty string
		// when nothing matches, which makes the channel 2 payment return -1.
		String res = "";
		// Check that the app info belongs to this channel.
		if (appInfo == null || appInfo.getType() != 2) {
			return res;
		}
		
		List<ProductItem> items = appInfo.getProducts();
		ProductItem targetItem = null;
		if (items != null && items.size() > 0) {
			for (ProductItem item : items) {
				if (item.getType() == 2 &&
						item.getProductId().equals(productId)) {
					targetItem = item;
					break;
				}
			}
		}
		
		if (targetItem != null) {
			res = targetItem.getBillingIndex();
		}
		
		return res;
	}
	
	/**
	 * Get property id from product item.
	 * 
	 * @param productId
	 * @return
	 */
	private String findPropertyId(String productId) {
		// Returns the property id of the first type-2 product with this id, or an empty string
		// when nothing matches; the channel 2 payment needs both this and the billing index.
		String res = "";
		// Check that the app info belongs to this channel.
		if (appInfo == null || appInfo.getType() != 2) {
			return res;
		}
		
		List<ProductItem> items = appInfo.getProducts();
		ProductItem targetItem = null;
		if (items != null && items.size() > 0) {
			for (ProductItem item : items) {
				if (item.getType() == 2 &&
						item.getProductId().equals(productId)) {
					targetItem = item;
					break;
				}
			}
		}
		
		if (targetItem != null) {
			res = targetItem.getPropertyId();
		}
		
		return res;
	}
	
	/**
	 * 
	 * @param productId
	 * @return
	 */
	private String findFeeName(String productId) {
		// Returns the product name of the first type-4 product with this id, or an empty string
		// when nothing matches, which makes startFeePayment return -1.
		String res = "";
		// Check that the app info belongs to this channel.
		if (appInfo == null || appInfo.getType() != 4) {
			return res;
		}
		
		List<ProductItem> items = appInfo.getProducts();
		ProductItem targetItem = null;
		if (items != null && items.size() > 0) {
			for (ProductItem item : items) {
				if (item.getType() == 4 &&
						item.getProductId().equals(productId)) {
					targetItem = item;
					break;
				}
			}
		}
		
		if (targetItem != null) {
			res = targetItem.getProductName();
		}
		
		return res;
	}
	
	/**
	 * 
	 * @param productId
	 * @return
	 */
	private String findFeePrice(String productId) {
		// Returns the price text of the first type-4 product with this id, or an empty string when
		// nothing matches; startFeePayment needs both name and price.
		String res = "";
		// Check that the app info belongs to this channel.
		if (appInfo == null || appInfo.getType() != 4) {
			return res;
		}
		
		List<ProductItem> items = appInfo.getProducts();
		ProductItem targetItem = null;
		if (items != null && items.size() > 0) {
			for (ProductItem item : items) {
				if (item.getType() == 4 &&
						item.getProductId().equals(productId)) {
					targetItem = item;
					break;
				}
			}
		}
		
		if (targetItem != null) {
			res = targetItem.getPrice();
		}
		
		return res;
	}
	
	/**
	 * Query all service that process action 'com.brisato.payment.service' in
	 * each app.
	 * 
	 * @param key
	 * @return
	 */
	private Intent queryServiceIntent(String key) {
		// Lists every service that answers the payment action and keeps those with a class name
		// whose package passes the signature check. It returns an intent for the first one kept,
		// or null when none qualifies.
		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent("com.brisato.payment.service");
		List<ResolveInfo> infos = pm.queryIntentServices(intent, 0);
		List<Intent> useInts = new ArrayList<Intent>();
		if (infos != null && infos.size() > 0) {
			for (ResolveInfo resInfo : infos) {
				if (resInfo != null && resInfo.serviceInfo != null && 
						!TextUtils.isEmpty(resInfo.serviceInfo.name) &&
						isPaymentPackage(resInfo.serviceInfo.packageName)) {
					// An explicit component is set because Android requires explicit intents for
					// bindService; the component's package is also put in a packageName extra.
					Intent tmpInt = new Intent("com.brisato.payment.service");
					ComponentName name = new ComponentName(
							resInfo.serviceInfo.packageName, resInfo.serviceInfo.name);
					tmpInt.setComponent(name);
					tmpInt.putExtra("packageName", resInfo.serviceInfo.packageName);
					useInts.add(tmpInt);
				}
			}
		}
		return useInts.size() > 0 ? useInts.get(0) : null;
	}
	
	/**
	 * Get MD5 signature of the given package.
	 * 
	 * @param packageName
	 * @return
	 */
	private String getSignature(String packageName) {
		// Returns an MD5 of the text extractPublicKey builds from the first signing certificate:
		// an empty string without a context, and null when the package is not installed. An empty
		// signatures array throws, and every caller wraps this call in a try.
		if (mContext == null) {
			return "";
		}
		// Get target package information.
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		// Get signature X509
		Signature[] signs = packInfo.signatures;
		String signatrueX509 = extractPublicKey(signs[0].toByteArray());
		// Get MD5 encoding text of signature
		String md5 = HashUtils.md5(signatrueX509);
		return md5;
	}
	
	/**
	 * Setup the client of payment.
	 * 
	 * @param key
	 */
	private void setupClient(String key) throws PaymentException {
		// Builds the same client as initPaymentClient but with the caller's key; without a context
		// nothing is built and no exception is raised.
		if (mContext != null) {
			// Get package name of current game.
			String packageName = mContext.getPackageName();
			String signature = null;
			try {
				// Get MD5 signature of package.
				signature = getSignature(packageName);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PaymentException("Get signature failed");
			}
			// Fill the payment client information.
			paymentClient = new PaymentClient();
			// Set payment key.
			paymentClient.setKey(key);
			// Set package name.
			paymentClient.setPackageName(packageName);
			// Set signature.
			paymentClient.setSignature(signature);
		}
	}
	
	/**
	 * Reset pending order
	 */
	private void resetPendingOrder() {
		// Clears every parked field and also unregisters the install receiver, which stops
		// re-registration on a later install of the payment app.
		this.pendingListener = null;
		this.pendingOrder = null;
		this.pendingFlag = false;
		this.vrPending = false;

		// To un-register Receiver.
		unregisterInstallReceiver();
	}
	
	/**
	 * Gives -1 when appInfo is absent or not channel 1, so neither pay-mode branch in
	 * startPaymentProcess applies.
	 */
	private int getMiPayMode() {
		int res = -1;
		if (appInfo != null && appInfo.getType() == 1) {
			res = appInfo.getMiPayMode();
		}
		return res;
	}
	
	/**
	 * Register to receive the event of package installed.
	 */
	private void registerInstallReceiver() {
		// Registered at most once until unregisterInstallReceiver clears the field.
		// ACTION_PACKAGE_ADDED with the package scheme delivers data strings such as
		// package:com.brisato, which the receiver compares.
		if (installReceiver == null) {
			installReceiver = new PackageInstallReceiver();
			// Initialize intent filter.
			IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addDataScheme("package");
			// Register to the system.
			mContext.registerReceiver(installReceiver, intentFilter);
		}
	}

	/**
	 * To un-register event of package installed.
	 */
	private void unregisterInstallReceiver() {
		// The field is cleared even without a context, so the next register call creates a fresh
		// receiver.
		if (installReceiver != null) {
			if (mContext != null) {
				mContext.unregisterReceiver(installReceiver);
			}
			installReceiver = null;
		}
	}
	
	@Override
	public final void onAccountResult(int resultCode, BrisatoAccount account) {
		// A success code counts only for a logged-in account with a positive id and a username of
		// at least four characters; otherwise it becomes 3. Example: user id 12 named abc gives 3.
		// Non-zero codes pass through unchanged.
		if (resultCode == 0 && 
				account != null &&
				account.getUserId() > 0 &&
				account.getUsername() != null &&
				account.getUsername().length() > 3 && 
				account.isLogin()) {
			resultCode = 0;
		} else if (resultCode == 0) {
			Log.e("BrisatoPaymentServiceImpl", "STATE IS ZERO BUT ACCOUNT IS NOT VALID: " + account);
			resultCode = 3;
		}
		// The result is posted to the handler's thread, where LoginResultTask uses and clears the
		// one-shot login listener.
		if (mHandler != null) {
			mHandler.post(new LoginResultTask(account, resultCode));
		}
		// Ensure driver
		ensureDriver(mContext);
	}

	@Override
	public final void onOrderResult(int stateCode, PaymentOrder order) {
		if (order == null) {
			return ;
		}
		
		// The dedup key drops a TEST prefix plus one more character, so TEST_42 and 42 count as
		// the same order. The first report for an id is forwarded; repeats are dropped until
		// checkPaymentState clears the id.
		String orderId = order.getOrderId();
		if (orderId.startsWith("TEST")) {
			orderId = orderId.substring(5);
		}
		synchronized (completedOrderIds) {
			if (completedOrderIds.contains(orderId)) {
				return;
			}
			completedOrderIds.add(orderId);
		}
		if (mHandler != null) {
			if (order != null) {
				// The task gets the unstripped id and strips it itself, rewriting the order
				// object's id.
				mHandler.post(new PaymentStateTask(order.getOrderId(), order, stateCode));
			}
		}
	}

	@Override
	public final void onOrderPayResult(int actionResult, String resultText, 
			PaymentOrder order, Map extras) {
		// Activity results go only to eventListener; no per-order listener is involved.
		if (mHandler != null) {
			mHandler.post(new ActivityResultTask(actionResult, resultText, extras, order));
		}
	}

	@Override
	public final void bindAccount(BrisatoAccount account, String pwd) {
		// Channel 0 only: the remote call needs a connected and enabled service, and the account
		// is sent as a Bundle. Other channels only log.
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null && isServiceEnable) {
					try {
						paymentService.bindAccount(account.getBundle(), pwd);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					offlineManager.bindAccount(account, pwd);
				}
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	/**
	 * A null info leaves channelType unchanged.
	 */
	public void setAppInfo(PaymentAppInfo appInfo) {
		this.appInfo = appInfo;
		if (this.appInfo != null) {
			channelType = appInfo.getType();
		}
	}

	@Override
	public void setEventListener(PaymentApi.PaymentEventListener listener) {
		eventListener = listener;
	}

	@Override
	public void notifyPaymentEvent(String orderId, int groupId, int eventId) {
		// Forwarded only on channel 0; the remote route needs an enabled service, and the offline
		// route needs a hub.
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null && isServiceEnable) {
					try {
						paymentService.notifyPaymentEvent(orderId, groupId, eventId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					offlineManager.notifyPaymentEvent(orderId, groupId, eventId);
				}
			} 
		} else {
			// LOG
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	@Override
	public final void submitOrderExtras(String orderId,
			int externalTransId, int extCoins, Map extras) {
		// Unlike most of the forwarders here, this remote call needs only a bound service, not
		// isServiceEnable.
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null) {
					try {
						paymentService.submitOrderExtras(paymentClient,
								orderId, externalTransId,
								extCoins, extras);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					offlineManager.submitOrderExtras(paymentClient,
							orderId, externalTransId,
							extCoins, extras);
				}
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	public void startLogin(String username, String pwd,
			OnLoginProcessListener listener) {
		// The listener is stored before the call, so the asynchronous result, arriving through
		// onLoginRes, onLoginBundle or onAccountResult, reaches it via LoginResultTask.
		if (channelType == 0) {
			try {
				loginListener = listener;
				if (!isOfflineMode()) {
					if (paymentService != null) {
						paymentService.login(paymentClient, username, pwd);
					}
				} else {
					offlineManager.login(paymentClient, username, pwd);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	public void startRegister(String username, String pwd,
			OnRegisterProcessListener listener) {
		// The listener is stored first, so the result, arriving through onRegisterRes,
		// onRegisterBundle or onRegisterResult, reaches it via RegisterResultTask.
		if (channelType == 0) {
			registerListener = listener;
			try {
				if (!isOfflineMode()) {
					if (paymentService != null) {
						paymentService.register(paymentClient, username, pwd);
					}
				} else {
					if (offlineManager != null) {
						offlineManager.register(paymentClient, username, pwd);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	@Override
	public final double queryBalance(String orderId, int channelId) {
		// Returns -1 when the channel is not 0, when no enabled service or hub is available, or
		// when the remote call fails.
		double res = -1;
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null && isServiceEnable) {
					try {
						res = paymentService.queryBalance(orderId, channelId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					res = offlineManager.queryBalance(orderId, channelId);
				}
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
		return res;
	}

	@Override
	public final void onRegisterResult(int resultCode, BrisatoAccount account) {
		// Success with a valid account (positive id, username of four or more characters) is
		// reported as 10; login state is not checked here. A 0 with an invalid account stays 0.
		if (resultCode == 0 && 
				account != null && 
				account.getUserId() > 0 &&
				account.getUsername() != null &&
				account.getUsername().length() > 3) {
			resultCode = 10;
		}
		if (mHandler != null) {
			mHandler.post(new RegisterResultTask(account, resultCode));
		}
		// Ensure driver
		ensureDriver(mContext);
	}

	@Override
	public final void onOrdersLoaded(List<PaymentOrder> orders) {
		// OrderListTask copies the list when it is built, before the task is posted.
		if (mHandler != null) {
			mHandler.post(new OrderListTask(orders));
		}
	}

	@Override
	public final void lockController(boolean lock) {
		// Read only by initControllerService, so it has to be set before registerService to stop
		// controller setup.
		controllerLocked = lock;
	}

	@Override
	public final void onCodeReceived(int state) {
		if (mHandler != null) {
			mHandler.post(new ControllerStateTask(state));
		}
	}

	@Override
	public final boolean checkBrisatoInstall(Context context,
			boolean autoInstall) {
		// Gives true for channels other than 0 after logging, and on channel 0 when the app is
		// installed; a null context gives false.
		if (channelType == 0) {
			if (context == null) {
				return false;
			}
			BrisatoInstallChecker checker = new BrisatoInstallChecker(context);
			if (!checker.isInstalled()) {
				// Auto install
				if (autoInstall) {
					checker.promptInstall();
				}
				return false;
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
		return true;
	}

	@Override
	public final void checkPaymentState(String orderId,
			OnPaymentResultListener listener) {
		// Removes the order's stripped id from completedOrderIds so the coming state report is
		// forwarded even if one was seen before. It then stores the listener under the id as given
		// and asks the service or hub.
		if (channelType == 0) {
			try {
				String shortId = orderId.startsWith("TEST") ? orderId.substring(5) : orderId;
				synchronized (completedOrderIds) {
					completedOrderIds.remove(shortId);
				}
				pendingListeners.put(orderId, listener);
				if (!isOfflineMode()) {
					if (paymentService != null) {
						paymentService.checkPaymentState(paymentClient, orderId);
					}
				} else {
					if (offlineManager != null) {
						offlineManager.checkPaymentState(paymentClient, orderId);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	@Override
	public final void onError(int errorCode) {
		if (mHandler != null) {
			mHandler.post(new ErrorCodeTask(errorCode));
		}
	}

	/**
	 * Returns true when the payment app is missing and creates the hub when a context allows;
	 * registerWithContext and registerWithKey use the result to choose between the hub and the
	 * bound service.
	 */
	public final boolean ensureOfflineDriver(Context context) {
		boolean useDriver = false;
		boolean isInstalled = checkBrisatoInstalled(context, false);
		if (!isInstalled) {
			useDriver = true;
			if (offlineManager == null && context != null) {
				offlineManager = ListenerHub.getInstance(context);
			}
		}
		return useDriver;
	}

	@Override
	public BrisatoAccount getCurrentAccount() {
		BrisatoAccount res = null;
		// Channel 0 asks the service or hub, channel 1 returns the account cached by the Mi login,
		// and other channels give null.
		if (channelType == 0) {
			try {
				if (!isOfflineMode()) {
					if (paymentService != null) {
						// Older peers get the direct account call and newer ones the Bundle form.
						// SDK version 95 with service version 210 takes the Bundle path; service
						// version 150, or SDK version 90, takes the direct call.
						if (paymentService.getSdkVersionCode() <= 90 || 
								paymentService.getServiceVersion() < 200) {
							res = paymentService.getCurrentAccount();
						} else {
							Bundle bundle = paymentService.getCurrentAccountBundle();
							if (bundle != null) {
								res = new BrisatoAccount(bundle);
							}
						}
					}
				} else {
					if (offlineManager != null) {
						res = offlineManager.getCurrentAccount();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (channelType == 1) {
			res = loginAccount;
		}
		return res;
	}

	@Override
	public String getPackageName() {
		return mContext == null ? null : mContext.getPackageName();
	}

	@Override
	public int getServiceVersion() {
		// Returns -1 unless channel 0 has an enabled service or a hub; offline, the hub's static
		// version is reported.
		int version = -1;
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null && isServiceEnable) {
					// Invoke remote API
					try {
						version = paymentService.getServiceVersion();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					version = ListenerHub.getServiceVersion();
				}
			}
		}
		return version;
	}
	
	@Override
	public String getUserToken() {
		String token = null;
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null) {
					try {
						token = paymentService.getUserToken();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					token = offlineManager.getUserToken();
				}
			}
		} else if (channelType == 1) {
			token = userToken;
		}
		
		return token;
	}

	@Override
	public void handleOtherPayResult(Intent data, PaymentOrder order) {
		// Channel 4 result path: the caller passes the result Intent and the order. The boolean
		// isPay extra selects state 100 when true and 101 otherwise, including when the extra is
		// absent.
		if (channelType == 4 && data != null) {
			boolean isPay = data.getBooleanExtra("isPay", false);
			if(isPay){
				if (order != null && mHandler != null) {
					mHandler.post(new PaymentStateTask(order.getOrderId(), order, 100));
				}
			}else{
				if (order != null && mHandler != null) {
					mHandler.post(new PaymentStateTask(order.getOrderId(), order, 101));
				}
			}
		}
	}

	@Override
	public boolean isCurrentAccountLogin() {
		boolean res = false;
		if (channelType == 0) {
			try {
				if (isOfflineMode()) {
					if (offlineManager != null) {
						res = offlineManager.isCurrentAccountLogin();
					}
				} else {
					if (paymentService != null) {
						res = paymentService.isCurrentAccountLogin();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// LOG
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
		return res;
	}

	@Override
	public final boolean isDialogShowing() {
		boolean res = false;
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null && isServiceEnable) {
					try {
						res = paymentService.isDialogShowing();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					res = ListenerHub.isDialogShowing();
				}
			}
		} else {
			// LOG
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
		return res;
	}

	@Override
	public boolean isServiceEnable() {
		return this.isServiceEnable;
	}

	@Override
	public int getSdkVersionCode() {
		int res = -1;
		if (channelType == 0) {
			if (!isOfflineMode()) {
				if (paymentService != null && isServiceEnable) {
					try {
						res = paymentService.getSdkVersionCode();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					res = offlineManager.getSdkVersionCode();
				}
			}
		}
		return res;
	}

	@Override
	public void loadLibrary() {
		// Only channel 2 loads the native library; a missing library is caught as
		// UnsatisfiedLinkError and printed.
		if (channelType == 2) {
			try {
				System.loadLibrary("megjb");
			} catch (Exception | UnsatisfiedLinkError ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void logout(final OnLoginProcessListener listener) {
		if (channelType == 0) {
			// Channel 0 compares login state before and after the request: 32 when nobody was
			// logged in, 30 when the account is logged out afterwards, 31 when it still shows as
			// logged in. The listener must be non-null on this path.
			boolean hasLogin = false;
			// Check current state for login
			BrisatoAccount account = getCurrentAccount();
			if (account != null && account.isLogin()) {
				hasLogin = true;
			}
			// Has logged in
			if (hasLogin) {
				if (!isOfflineMode()) {
					if (paymentService != null && isServiceEnable) {
						try {
							// Send logout request.
							paymentService.logout();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} else {
					if (offlineManager != null) {
						offlineManager.logout();
					} else {
						// Offline without a hub, the method returns without calling the listener.
						return;
					}
				}

				// Check current state for login
				account = getCurrentAccount();
				if (account != null && account.isLogin()) {
					listener.onLogoutRes(account, 31);
				} else {
					listener.onLogoutRes(account, 30);
				}
			} else {
				listener.onLogoutRes(account, 32);
			}
		} else if (channelType == 1) {
			// Mi logout: the three listed failure ids report 31 with the cached account, and -104
			// marks the cached account logged out and reports 30; other ids are ignored.
			MiCommplatform.getInstance().miLogout(new com.xiaomi.gamecenter.sdk.OnLoginProcessListener() {
				@Override
				public final void finishLoginProcess(int resultType, MiAccountInfo accountInfo) {
					if (listener != null) {
						switch(resultType) {
						case -18006:
						case -103:
						case -12:
							listener.onLogoutRes(loginAccount, 31);
							break;
						case -104:
							if (loginAccount != null) {
								loginAccount.setLogin(false);
							}
							listener.onLogoutRes(loginAccount, 30);
							break;
						}
					}
				}
			});
		} else if (channelType == 2) {
			
		}
	}

	@Override
	public final void onAccountUpdate(BrisatoAccount account) {
		if (mHandler != null) {
			mHandler.post(new AccountUpdateTask(account));
		}
		// Ensure driver
		ensureDriver(mContext);
	}
	
	@Override
	public void onControllerKeyDown(int controllerId, int keyCode, ControllerKeyEvent event) {
		// Pressing the configured key hides a visible cursor, or creates one from the arrow asset
		// bitmap when a context is held; other keys are ignored.
		if (mMouseStartKey > 0 && keyCode == mMouseStartKey && mCursorService != null) {
			if (mCursorService.isCursorShow()) {
				mCursorService.hideCursor();
			} else {
				if (mContext != null) {
					// Show the arrow cursor from the assets
					mCursorService.createCursor(PaymentAppInfo.loadAssetBitmap("arrow", mContext));
				}
			}
		}
	}

	@Override
	public void onControllerKeyUp(int controllerId, int keyCode, ControllerKeyEvent event) {
		
	}

	@Override
	public boolean registerService(Context context) {
		return this.registerService(context, null);
	}
	
	@Override
	public boolean registerService(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
		// Loads the channel config, then runs the channel's own setup. Channel 3 has no setup and
		// returns false, and an unlisted type also returns false.
		boolean res = false;

		boolean readRes = this.loadAssetConfig(context);
		if (!readRes) {
			// Fall back to the default channel.
			this.channelType = 0;
		}
		
		if (channelType == 0) {
			res = registerWithContext(context, listener);
		} else if (channelType == 1) {
			res = initMiSdk(context, listener);
		} else if (channelType == 2) {
			res = initHomeSdk(context, listener);
		} else if (channelType == 3) {

		} else if (channelType == 4) {
			res = initActivityOnly(context, listener);
		}
		
		return res;
	}

	@Override
	public boolean registerService(String key, Context context) {
		return this.registerService(key, context, null);
	}
	
	@Override
	public boolean registerService(String key, Context context,
			BrisatoPaymentService.OnPaymentSeviceListener listener) {
		boolean res = false;
		
		// Keyed variant: only the channel 0 path uses the key, and the other channels ignore it.
		boolean readRes = this.loadAssetConfig(context);
		if (!readRes) {
			// Fall back to the default channel.
			this.channelType = 0;
		}
		
		if (channelType == 0) {
			res = registerWithKey(key, context, listener);
		} else if (channelType == 1) {
			res = initMiSdk(context, listener);
		} else if (channelType == 2) {
			res = initHomeSdk(context, listener);
		} else if (channelType == 3) {

		} else if (channelType == 4) {
			res = initActivityOnly(context, listener);
		}
		
		return res;
	}

	@Override
	public void requestOrderList(OnOrderListListener listener) {
		// The listener is kept for OrderListTask; the list comes back through onReceiveOrderList
		// or onOrdersLoaded.
		if (channelType == 0) {
			try {
				this.orderListListener = listener;
				if (isOfflineMode()) {
					if (offlineManager != null) {
						offlineManager.requestOrderList(paymentClient);
					}
				} else {
					if (paymentService != null) {
						paymentService.requestOrderList(paymentClient);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// LOG
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	@Override
	public void setEnable(boolean enable) {
		// isEnable is the value that ServiceCallbackStub.isEnable reports to the remote service;
		// the controller service is updated too when it exists.
		this.isEnable = enable;
		if (mControllerService != null) {
			mControllerService.setEnable(enable);
		}
	}

	@Override
	public void setPayVRMidSpan(float ratio) {
		if (channelType == 0) {
			// Only ratios strictly between 0 and 0.5 are accepted: 0.25 is stored, while 0 and 0.5
			// keep the previous value.
			if (ratio > 0 && ratio < 0.5) {
				vrMidSpan = ratio;
			}
		} else {
			// LOG
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	@Override
	public void setPaymentServiceListener(BrisatoPaymentService.OnPaymentSeviceListener listener) {
		serviceListener = listener;
	}

	@Override
	public void setVRMode(boolean vrMode) {
		if (channelType == 0) {
			// Global VR flag. startPaymentProcess passes it on, and dispatchPayment combines it
			// with the per-call flag, so either one turns VR on.
			this.isVRMode = vrMode;
		} else {
			// LOG
			Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
		}
	}

	@Override
	public void startLogin(OnLoginProcessListener listener) {
		this.startLogin(listener, true, 0);
	}

	@Override
	public void startLogin(OnLoginProcessListener listener, boolean disAuto) {
		this.startLogin(listener, disAuto, 0);
	}

	@Override
	public void startLogin(OnLoginProcessListener listener, boolean disAuto,
			int requestCode) {
		// Channel 0 opens UserLoginActivity with paymentClient unless disAuto is set and an
		// account is already logged in, in which case the listener hears 0 at once. A request code
		// of 0 or less becomes 0. The activity starts only from an Activity context, but the
		// listener is stored either way.
		if (channelType == 0) {
			// Ensure driver
			ensureDriver(mContext);

			// Without either a service or a hub nothing can be queried, so the call returns
			// without notifying the listener.
			if (paymentService == null && offlineManager == null) {
				return;
			}
			BrisatoAccount account = getCurrentAccount();
			if (disAuto && account != null && account.isLogin()) {
				if (listener != null) {
					listener.onLoginRes(account, 0);
				}
				return;
			}
			this.loginListener = listener;
			// Start login dialog
			Intent intent = new Intent(this.mContext, UserLoginActivity.class);
			intent.putExtra("client", this.paymentClient);
			if (mContext instanceof Activity) {
				if (requestCode <= 0) {
					// Standard mode.
					requestCode = 0;
				}
				((Activity) mContext).startActivityForResult(intent, requestCode);
			}
		} else if (channelType == 1) {
			loginViaMiSdk(listener, null);
		} else if (channelType == 2) {
			
		}
	}

	@Override
	public int startPaymentProcess(final PaymentOrder paymentOrder,
			final OnPaymentResultListener listener) {
		// Returns 0 when the order was handed off, -1 for unsupported channels or missing
		// prerequisites, and dispatchPayment's codes on channel 0.
		int res = -1;
		if (channelType == 0) {
			res = startPayment(paymentOrder, listener, false, this.isVRMode);
		} else if (channelType == 1) {
			// On channel 1 the UUID order id is assigned before the appInfo check, so a rejected
			// call still changes the order's id.
			if (!(mContext instanceof Activity)) {
				return res;
			} else {
				// Create
				paymentOrder.setOrderId(UUID.randomUUID().toString());
				if (appInfo == null || 
						appInfo.getType() != 1) {
					return res;
				} else {
					MiBuyInfo miBuyInfo = new MiBuyInfo();
					miBuyInfo.setCpOrderId(paymentOrder.getOrderId());

					// Pay mode 0 buys one unit of the configured product code; pay mode 1 charges
					// the configured amount and also needs the order bundle. Any other mode sets
					// neither.
					if (getMiPayMode() == 0) {
						if (TextUtils.isEmpty(findMiProductCode(paymentOrder.getProductId()))) {
							return res;
						}
						miBuyInfo.setProductCode(findMiProductCode(paymentOrder.getProductId()));
						miBuyInfo.setCount(1);
					} else if (getMiPayMode() == 1) {
						if (findMiAmount(paymentOrder.getProductId()) <= 0 || paymentOrder.getBundle() == null) {
							return res;
						} else {
							miBuyInfo.setCpUserInfo("Acme");
							miBuyInfo.setAmount(findMiAmount(paymentOrder.getProductId()));
						}
					}
					
					if (paymentOrder.getBundle() != null) {
						miBuyInfo.setExtraInfo(paymentOrder.getBundle());
					}
					
					// The Mi callback maps result 0 to state 100, the next two listed ids to 101
					// and -18004 to 104. It posts through the handler so listeners run on its
					// thread, and does nothing when the caller passed no listener.
					MiCommplatform.getInstance().miUniPay(((Activity) mContext),
							miBuyInfo, new OnPayProcessListener() {
						public final void finishPayProcess(int resultCode) {
							if (listener != null) {
								switch(resultCode) {
								case 0:
									if (mHandler != null) {
										mHandler.post(new PaymentStateTask(paymentOrder.getOrderId(), 
												paymentOrder, 100));
									} else {
										listener.onPaymentStateUpdate(paymentOrder.getOrderId(), 
												100, paymentOrder);
									}
									break;
								case -18006:
								case -18003:
									if (mHandler != null) {
										mHandler.post(new PaymentStateTask(paymentOrder.getOrderId(), 
												paymentOrder, 101));
									} else {
										listener.onPaymentStateUpdate(paymentOrder.getOrderId(), 
												101, paymentOrder);
									}
									break;
								case -18004:
									if (mHandler != null) {
										mHandler.post(new PaymentStateTask(paymentOrder.getOrderId(), 
												paymentOrder, 104));
									} else {
										listener.onPaymentStateUpdate(paymentOrder.getOrderId(), 
												104, paymentOrder);
									}
									break;
								}
							}
						}
					});
					
					// Stored after the pay call starts; PaymentStateTask looks the listener up by
					// this id.
					pendingListeners.put(paymentOrder.getOrderId(), listener);
					pendingOrders.put(paymentOrder.getOrderId(), paymentOrder);
					res = 0;
				}
			}
		} else if (channelType == 2) {
			// Channel 2 needs a billing index and a property id for the product; the UUID order id
			// is sent as cpparam so that onPayResult can map the result back.
			if (mContext instanceof Activity) {
				PaymentInfo info = new PaymentInfo();
				if (TextUtils.isEmpty(findBillingIndex(paymentOrder.getProductId())) ||
						TextUtils.isEmpty(findPropertyId(paymentOrder.getProductId())) ||
						appInfo == null || appInfo.getType() != 2) {
					return res;
				}
				
				paymentOrder.setOrderId(UUID.randomUUID().toString());
				info.setBillingIndex(findBillingIndex(paymentOrder.getProductId()));
				info.setPropertyId(findPropertyId(paymentOrder.getProductId()));
				info.setCpparam(paymentOrder.getOrderId());
				info.setUseSms(appInfo.getUseSms());
				info.setIsRepeated(appInfo.getIsRepeated());
				homeSdk.pay(info, mContext);
				pendingListeners.put(paymentOrder.getOrderId(), listener);
				pendingOrders.put(paymentOrder.getOrderId(), paymentOrder);
				res = 0;
			}
		} else if (channelType == 3) {
			
		} else if (channelType == 4) {
			res = startFeePayment(paymentOrder, listener);
		}
		return res;
	}

	@Override
	public int startPaymentProcess3D(PaymentOrder paymentOrder,
			OnPaymentResultListener listener) {
		// Forces VR mode for this order on channel 0; other channels return -1.
		int res = -1;
		if (channelType == 0) {
			res = startPayment(paymentOrder, listener, false, true);
		}
		return res;
	}

	@Override
	public void startRegister(OnRegisterProcessListener listener) {
		this.startRegister(listener, 0);
	}

	@Override
	public void startRegister(OnRegisterProcessListener listener,
			int requestCode) {
		// Channel 0 opens UserRegisterActivity, but returns without action when the service is
		// online with SDK version above 90 and service version 200 or higher. A request code of 0
		// or less becomes 1, apart from login's 0. Channel 1 uses the Mi login flow with success
		// reported as 10.
		if (channelType == 0) {
			// Ensure driver
			ensureDriver(mContext);
			
			if (getSdkVersionCode() > 90 && getServiceVersion() >= 200 && !isOfflineMode()) {
				return ;
			}
			if (paymentService == null && offlineManager == null) {
				return;
			}
			this.registerListener = listener;
			// Start register dialog
			Intent intent = new Intent(this.mContext, UserRegisterActivity.class);
			intent.putExtra("client", this.paymentClient);
			if (mContext instanceof Activity) {
				if (requestCode <= 0) {
					requestCode = 1;
				}
				((Activity) mContext).startActivityForResult(intent, requestCode);
			}
		} else if (channelType == 1) {
			loginViaMiSdk(null, listener);
		} else if (channelType == 2) {
			
		}
	}

	@Override
	public void swtichAccount(OnLoginProcessListener listener) {
		// Passes disAuto false, so the login screen opens even when an account is already logged
		// in.
		this.startLogin(listener, false);
	}

	@Override
	public void unregisterService() {
		// Offline teardown detaches this Activity from the shared hub and closes it, clearing the
		// static field for every instance.
		if (isOfflineMode()) {
			if (mContext != null && mContext instanceof Activity) {
				if (paymentService == null && offlineManager != null) {
					offlineManager.removeListener(((Activity) mContext).getLocalClassName());
				}
			}
			if (offlineManager != null && paymentService == null) {
				offlineManager.close();
				offlineManager = null;
			}
		}
		
		// Full teardown happens only while connected: the callback is detached, the binding and
		// maps are released and mContext is cleared, so registerService must run again before
		// further calls.
		if (mServiceConnection != null && paymentService != null) {
			// Un-register to receive install state.
			unregisterInstallReceiver();
			// Remove callback
			try {
				paymentService.unregisterListener(serviceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Clear null
			serviceCallback = null;
			// Clear service listener
			serviceListener = null;
			// Remove connection for the payment service.
			mContext.unbindService(mServiceConnection);
			// Clear null
			mServiceConnection = null;
			// Clear map
			pendingOrders.clear();
			// Clear ids
			completedOrderIds.clear();
			mContext = null;
			
			// Clear controller service
			if (mControllerService != null && mControllerService.isServiceEnable()) {
				mControllerService.unregister();
				mControllerService = null;
			}
		} else if (mServiceConnection != null) {
			// Bound, but not connected yet or disconnected since: unbind it before a new bind.
			mContext.unbindService(mServiceConnection);
			mServiceConnection = null;
		}
	}
	
	/**
	 * Order state task; no handler consumes these updates.
	 */
	public final class OrderStateTask implements Runnable {
		private String orderId;
		private int state;
		
		public OrderStateTask(String orderId, int state) {
			this.orderId = orderId;
			this.state = state;
		}

		@Override
		public final void run() {
		}
	}
	
	/**
	 * Callback implementation
	 */
	final class ServiceCallbackStub extends IBrisatoPaymentListener.Stub {

		/**
		 * The remote service calls these methods on binder threads; each method that produces a
		 * result posts a task to mHandler so that listeners run on the handler's thread.
		 */
		@Override
		public final void onPaymentActivityResult(int actionResult, String resultText, PaymentOrder order, Map extras) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new ActivityResultTask(actionResult, resultText, extras, order));
			}
		}
		
		@Override
		public final void onAccountBundleUpdate(Bundle data) throws RemoteException {
			BrisatoAccount account = new BrisatoAccount(data);
			if (mHandler != null) {
				mHandler.post(new AccountUpdateTask(account));
			}
		}

		@Override
		public final void onAccountAuthBundle(Bundle data, int state) throws RemoteException {
			BrisatoAccount account = new BrisatoAccount(data);
			if (mHandler != null) {
				mHandler.post(new AccountAuthTask(account, state));
			}
		}
		
		@Override
		public final int getSdkVersion() throws RemoteException {
			return BrisatoPayment.getVersion();
		}

		@Override
		public final String getPackageName() throws RemoteException {
			// Returns an empty string rather than null once unregisterService has cleared
			// mContext.
			return mContext == null ? "" : mContext.getPackageName();
		}

		@Override
		public final void onVerifyEmailRes(int state) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new VerifyEmailTask(state));
			}
		}

		@Override
		public final PaymentClient getPaymentClient() throws RemoteException {
			return paymentClient;
		}
		
		@Override
		public final boolean isEnable() throws RemoteException {
			return isEnable;
		}
		
		@Override
		public final void onOrderResult(PaymentOrder order, int resultCode) throws RemoteException {
			if (order != null && mHandler != null) {
				mHandler.post(new OrderResultTask(order.getOrderId(), order, resultCode));
			}
		}
		
		@Override
		public final void onAccountAuthRes(BrisatoAccount account, int result) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new AccountAuthTask(account, result));
			}
		}
		
		@Override
		public final void onAccountUpdate(BrisatoAccount account) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new AccountUpdateTask(account));
			}
		}
		
		@Override
		public final void onPaymentStateUpdateNew(PaymentOrder order,
				int stateCode) throws RemoteException {
			// Same dedup as the outer onOrderResult, so a state reported through both routes for
			// one order is forwarded once.
			if (order != null) {
				String orderId = order.getOrderId();
				if (orderId.startsWith("TEST")) {
					orderId = orderId.substring(5);
				}
				synchronized (completedOrderIds) {
					if (completedOrderIds.contains(orderId)) {
						return;
					}
					completedOrderIds.add(orderId);
				}
				if (mHandler != null) {
					if (order != null) {
						mHandler.post(new PaymentStateTask(order.getOrderId(), order, stateCode));
					}
				}
			}
		}

		@Override
		public final void onErrorCode(int errorCode) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new ErrorCodeTask(errorCode));
			}
		}

		@Override
		public final void onLoginBundle(Bundle data, int resultCode) throws RemoteException {
			// Same validation as onAccountResult; the account is built from the bundle in every
			// case, so only its fields are checked.
			BrisatoAccount account = new BrisatoAccount(data);
			if (resultCode == 0 && 
					account.getUserId() > 0 &&
					account.getUsername() != null &&
					account.getUsername().length() > 3 &&
					account.isLogin()) {
				resultCode = 0;
			} else if (resultCode == 0) {
				Log.e("BrisatoPaymentServiceImpl", "STATE IS ZERO BUT ACCOUNT IS NOT VALID: " + account);
				resultCode = 3;
			}
			if (mHandler != null) {
				mHandler.post(new LoginResultTask(account, resultCode));
			}
		}

		@Override
		public final void onPaymentStateUpdate(String orderId, int stateCode) throws RemoteException {
			// Here the id is stripped before the lookup, so the task and pendingOrders use the
			// short id. The order can be null when none is stored under it, and PaymentStateTask
			// still notifies the listeners.
			if (orderId != null) {
				if (orderId.startsWith("TEST")) {
					orderId = orderId.substring(5);
				}
				synchronized (completedOrderIds) {
					if (completedOrderIds.contains(orderId)) {
						return;
					}
					completedOrderIds.add(orderId);
				}
				PaymentOrder order = pendingOrders.get(orderId);
				if (mHandler != null) {
					mHandler.post(new PaymentStateTask(orderId, order, stateCode));
				}
			}
		}

		@Override
		public final void onRegisterBundle(Bundle data, int resultCode) throws RemoteException {
			// Same rule as onRegisterResult: a valid account turns 0 into 10, and an invalid one
			// leaves 0 unchanged.
			BrisatoAccount account = new BrisatoAccount(data);
			if (resultCode == 0 && 
					account.getUserId() > 0 &&
					account.getUsername() != null &&
					account.getUsername().length() > 3) {
				resultCode = 10;
			}
			if (mHandler != null) {
				mHandler.post(new RegisterResultTask(account, resultCode));
			}
		}

		@Override
		public final void onLoginRes(BrisatoAccount account, int resultCode) throws RemoteException {
			// Check login result code.
			if (resultCode == 0 && 
					account != null &&
					account.getUserId() > 0 &&
					account.getUsername() != null &&
					account.getUsername().length() > 3 && 
					account.isLogin()) {
				resultCode = 0;
			} else if (resultCode == 0) {
				Log.e("BrisatoPaymentServiceImpl", "STATE IS ZERO BUT ACCOUNT IS NOT VALID: " + account);
				resultCode = 3;
			}
			if (mHandler != null) {
				mHandler.post(new LoginResultTask(account, resultCode));
			}
		}

		@Override
		public final void onRegisterRes(BrisatoAccount account, int resultCode) throws RemoteException {
			if (resultCode == 0 && 
					account != null && 
					account.getUserId() > 0 &&
					account.getUsername() != null &&
					account.getUsername().length() > 3) {
				resultCode = 10;
			}
			if (mHandler != null) {
				mHandler.post(new RegisterResultTask(account, resultCode));
			}
		}

		@Override
		public final void onReceiveOrderList(List<PaymentOrder> orderList) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new OrderListTask(orderList));
			}
		}
		
		@Override
		public final void onControllerState(int state) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new ControllerStateTask(state));
			}
		}

		@Override
		public final void onOrderStateUpdate(String orderId, int state) throws RemoteException {
			if (mHandler != null) {
				mHandler.post(new OrderStateTask(orderId, state));
			}
		}
	}
	
	/**
	 * Login result task
	 */
	public final class LoginResultTask implements Runnable {
		
		private BrisatoAccount account;
		private int resultCode;
		
		public LoginResultTask(BrisatoAccount account, int resultCode) {
			this.resultCode = resultCode;
			this.account = account;
		}

		@Override
		public final void run() {
			// The per-call login listener is one-shot: it is cleared after one result, so a later
			// login result reaches only eventListener.
			if (loginListener != null) {
				loginListener.onLoginRes(account, resultCode);
				// Clear listener
				loginListener = null;
			}
			
			if (eventListener != null) {
				eventListener.onLoginRes(account, resultCode);
			}
		}
	}
	
	/**
	 * Account auth task
	 */
	public final class AccountAuthTask implements Runnable {
		
		private BrisatoAccount account;
		private int state;
		
		public AccountAuthTask(BrisatoAccount account, int state) {
			this.account = account;
			this.state = state;
		}
		
		@Override
		public final void run() {
			if (account != null) {
				if (eventListener != null) {
					eventListener.onAccountAuthRes(state, account);
				}
			}
		}
	}
	
	/**
	 * Account update task
	 */
	public final class AccountUpdateTask implements Runnable {
		
		private BrisatoAccount account;
		
		public AccountUpdateTask(BrisatoAccount account) {
			this.account = account;
		}
		
		@Override
		public final void run() {
			if (account != null) {
				if (eventListener != null) {
					eventListener.onAccountUpdate(account);
				}
			}
		}
	}
	
	/**
	 * Order result task; no handler consumes these results.
	 */
	public final class OrderResultTask implements Runnable {
		
		private PaymentOrder order;
		private int resultCode;
		private String orderId;
		
		public OrderResultTask(String orderId, PaymentOrder order, int resultCode) {
			this.order = order;
			this.resultCode = resultCode;
			this.orderId = orderId;
			if (orderId != null && orderId.startsWith("TEST")) {
				if (this.order != null) {
					this.order.setOrderId(orderId.substring(5));
				}
				this.orderId = this.order.getOrderId();
			}
		}

		@Override
		public final void run() {
		}
	}
	
	/**
	 * Task for receive order list.
	 */
	public final class OrderListTask implements Runnable {
		
		private List<PaymentOrder> orders;
		
		public OrderListTask(List<PaymentOrder> orders) {
			// Copies the list so that later changes by the sender do not affect what the listener
			// receives; a null list becomes empty.
			this.orders = new ArrayList<PaymentOrder>();
			if (orders != null) {
				this.orders.addAll(orders);
			}
		}

		@Override
		public final void run() {
			if (orderListListener != null) {
				orderListListener.onReceiveOrderList(orders);
			}
		}
	}
	
	/**
	 * A receiver for responding to installation event
	 */
	class PackageInstallReceiver extends BroadcastReceiver {

		// Package installed event
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to the two payment app packages and only while a context is held. When
			// the checker confirms the install, registration reruns with the stored paymentKey if
			// one exists, and otherwise from resources.
			if (mContext != null) {
				String data = intent.getDataString();
				
				if ((TextUtils.equals(data, "package:com.brisato") ||
						TextUtils.equals(data, "package:com.brisato.play")) &&
						mContext != null) {
					// Check the current version.
					boolean isInstalled = checkBrisatoInstalled(
							mContext, false);
					if (isInstalled) {
						if (paymentKey == null || 
								"".equals(paymentKey)) {
							registerService(mContext);
						} else {
							registerService(paymentKey, mContext);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Payment activity result task
	 */
	public final class ActivityResultTask implements Runnable {

		private int actionCode;
		private String resultText;
		private Map extras;
		private PaymentOrder order;

		public ActivityResultTask(int actionCode, String resultText, Map extras, PaymentOrder order) {
			this.actionCode = actionCode;
			this.resultText = resultText;
			this.order = order;
			this.extras = extras;
		}

		@Override
		public final void run() {
			if (eventListener != null) {
				eventListener.onPaymentActivityRes(actionCode, resultText, extras, order);
			}
		}
	}
		
	/**
	 * Payment state task
	 */
	public final class PaymentStateTask implements Runnable {
		
		private PaymentOrder order;
		private int stateCode;
		private String orderId;
		
		public PaymentStateTask(String orderId, PaymentOrder order, int resultCode) {
			this.order = order;
			this.stateCode = resultCode;
			this.orderId = orderId;
			// A TEST-prefixed id is shortened by five characters and written back into the order,
			// so listeners get the short id in both arguments. Example: TEST_9 becomes 9.
			if (orderId != null && orderId.startsWith("TEST")) {
				if (this.order != null) {
					this.order.setOrderId(orderId.substring(5));
				}
				this.orderId = this.order.getOrderId();
			}
		}

		@Override
		public final void run() {
			if (orderId != null) {
				// The listener is looked up but not removed, so later reports for the same id
				// reach it too, subject to completedOrderIds.
				if (pendingListeners != null && pendingListeners.size() > 0) {
					OnPaymentResultListener listener = pendingListeners.get(orderId);
					if (listener != null) {
						listener.onPaymentStateUpdate(orderId, stateCode, order);
					}
				}
				
				if (eventListener != null) {
					eventListener.onPaymentStateUpdateNew(order, stateCode);
				}
			}
		}
	}
	
	/**
	 * Register task
	 */
	public final class RegisterResultTask implements Runnable {
		
		private BrisatoAccount account;
		private int resultCode;
		
		public RegisterResultTask(BrisatoAccount account, int resultCode) {
			this.resultCode = resultCode;
			this.account = account;
		}

		@Override
		public final void run() {
			// One-shot like the login listener: cleared after the first result, after which only
			// eventListener hears registrations.
			if (registerListener != null) {
				registerListener.onRegisterRes(account, resultCode);
				// Clear listener
				registerListener = null;
			}
			
			if (eventListener != null) {
				eventListener.onRegRes(account, resultCode);
			}
		}
	}
	
	/**
	 * Connection to the payment service.
	 */
	final class PaymentServiceConnection implements ServiceConnection {

		/**
		 * Runs on the main thread once the bind completes. It wraps the binder, registers the
		 * callback stub and reports readiness; a failed registration tears the connection down and
		 * reports false.
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Create the service wrapper.
			paymentService = IBrisatoPaymentService.Stub.asInterface(service);
			boolean result = true;
			try {
				// Register service callback
				paymentService.registerListener(serviceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
				// un-register payment service
				unregisterService();
				result = false;
			}

			isServiceEnable = result;
			// Report the service state
			if (serviceListener != null) {
				serviceListener.onPaymentServiceReady(result);
			}
			// Posted rather than run inline, so the parked payment starts after the ready callback
			// has returned; it is dispatched with the global isVRMode flag.
			if (isServiceEnable) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (installChecker != null) {
								int payVersion = paymentService.getClassVersion();
								if (payVersion > 0) {
									installChecker.classVersion = payVersion;
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						// Dispatch the pending payment
						if (pendingListener != null &&
								pendingOrder != null) {
							dispatchPayment(pendingOrder,
									pendingListener, 
									pendingFlag,
									isVRMode);
						}
					}
				});
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the service reference is cleared; mServiceConnection stays, so the next
			// registration unbinds it before binding again.
			paymentService = null;
		}
	}
	
	/**
	 * Error code task; no handler consumes these codes.
	 */
	public final class ErrorCodeTask implements Runnable {
		
		private int state;
		
		public ErrorCodeTask(int state) {
			this.state = state;
		}
		
		@Override
		public final void run() {
		}
	}
	
	/**
	 * Controller state task; no handler consumes these states.
	 */
	public final class ControllerStateTask implements Runnable {
		
		private int state;
		
		public ControllerStateTask(int state) {
			this.state = state;
		}
		
		@Override
		public final void run() {
		}
	}
	
	/**
	 * Verify email task
	 */
	public final class VerifyEmailTask implements Runnable {
		
		private int state;
		
		public VerifyEmailTask(int state) {
			this.state = state;
		}
		
		@Override
		public final void run() {
			if (eventListener != null) {
				eventListener.onVerifyEmailRes(state);
			}
		}
	}

}
