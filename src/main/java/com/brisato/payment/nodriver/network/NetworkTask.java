/*
 * Performs one form-encoded HTTP POST on whichever thread calls run, then returns the outcome as a
 * Message. In that Message, what is the task id, arg1 is the HTTP or local error status, and obj
 * is the task itself; the response body is stored under SERVER_RETURN in extras. run needs a
 * handler and a DeviceStatusProvider first: without a handler the task only removes itself from
 * its NetworkManager, and without the provider it only sets isRun. doRequest also updates the
 * manager's NetworkMonitor counters, which move the active server address to the next one in a
 * ring when the success ratio drops. stopTask detaches the handler, manager and provider, so a run
 * that has not yet sent its message sends nothing.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.brisato.payment.PaymentClient;
import com.brisato.payment.gen.util.DeviceStatusProvider;
import com.brisato.payment.gen.util.GlobalSettings;
import com.brisato.payment.gen.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Runnable that posts formParams to url as a UTF-8 form, reports the outcome through handler and
 * updates the manager's monitor, which rotates server addresses.
 */
public final class NetworkTask implements Runnable {
	/**
	 * Holds the HTTP status or a local code: 900 is a protocol error, 901 a connect timeout, 902
	 * other interrupted I/O such as a read timeout, 903 other I/O failures, and -1 any other
	 * failure or a missing url or params.
	 */
	private int status = 0;
	protected String url;
	private Handler handler;
	protected int taskId = -1;
	private DeviceStatusProvider paramFilter;
	private NetworkManager manager;
	protected boolean isRun = false;
	/**
	 * A Hashtable rejects null values, so only a non-null client and a non-null response body are
	 * ever put under "CLIENT" and "SERVER_RETURN".
	 */
	private Map<String, Object> extras = new Hashtable<String, Object>();

	private Map<String, String> formParams = new HashMap<String, String>();
	private int attempts = 0;

	public NetworkTask(int id, String url, Map<String, String> map,
			PaymentClient client) {
		taskId = 1033;
		this.url = url;
		formParams = map;
	}

	/**
	 * Only this constructor stores a handler, which run needs before it reports anything. A null
	 * client leaves "CLIENT" absent, so getClient returns null.
	 */
	public NetworkTask(int id, String url, Handler handler,
			Map<String, String> map, PaymentClient client) {
		this.url = url;
		this.handler = handler;
		formParams = map;
		taskId = id;
		if (client != null)
			extras.put("CLIENT", client);
	}

	/**
	 * Returns the response body only when status is 200; any other status yields null. With a null
	 * url or formParams, status becomes -1 and no request is made.
	 */
	private String doRequest() {
		if (url != null && formParams != null) {
			if (GlobalSettings.isDebug) {
				Logger.debug("NetworkTask", "URL: " + url);
			}
			// A fresh client is created for each request, and its connection manager is shut down
			// after the call, since every Exception is caught above that point.
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Each map entry becomes one form field, in the map's iteration order.
			for (String keyStr : formParams.keySet()) {
				String val = formParams.get(keyStr);
				BasicNameValuePair pair = new BasicNameValuePair(keyStr, val);
				parameters.add(pair);
			}
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String serverReturn = null;
			try {
				// Both the read timeout and the connect timeout are 10 seconds, so a silent server
				// ends the call with status 902 or 901.
				httpClient.getParams().setIntParameter("http.socket.timeout",
						10000);
				httpClient.getParams().setIntParameter(
						"http.connection.timeout", 10000);
				HttpResponse response = httpClient.execute(httpPost);

				int responseCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					serverReturn = EntityUtils.toString(entity);
				}
				// Every response status is recorded, including errors such as 500; the body read
				// above is kept only when the status is 200.
				status = responseCode;
			} catch (ClientProtocolException e) {
				status = 900;
			} catch (ConnectTimeoutException e) {
				status = 901;
			} catch (InterruptedIOException e) {
				status = 902;
			} catch (IOException e) {
				status = 903;
			} catch (Exception e) {
				status = -1;
			}
			httpClient.getConnectionManager().shutdown();
			if (status != 200) {
				if (GlobalSettings.isDebug) {
					if (serverReturn != null)
						Logger.error("PaymentNetworkTask", "Network Error: "
								+ serverReturn);
				}
				serverReturn = null;
			}
			// The monitor is updated only when this task was given a manager that has a monitor.
			if (manager != null && manager.monitor != null) {
				NetworkMonitor monitor = manager.monitor;
				int result = status;

				// 403 and 404 responses are not counted
				if (result != 403 && result != 404) {
					// The ratio below is the share of successes. Example: minRequests 10 with 4
					// successes gives 0.4, which is below a weight of 0.5, so the address
					// switches.
					monitor.requestCount++;
					if (result == 200) {
						monitor.successCount++;
					}

					// switch to the next address when the success ratio falls below the threshold
					if (monitor.requestCount >= monitor.minRequests) {
						if (((float) monitor.successCount / (float) monitor.requestCount) < monitor.weight)
						{
							Logger.warn("NetworkMonitor", "CURRENT NETWORK STATUS: "
									+ monitor.successCount + "/"
									+ monitor.requestCount + " RATIO: "
									+ ((float) monitor.successCount / (float) monitor.requestCount * 100f) + "%");
							Context context = monitor.mContext;
							// Without a context, the network counts as available and the address
							// can still switch.
							boolean available = true;
							if (context != null) {
								ConnectivityManager cm = (ConnectivityManager) context
										.getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo info = cm.getActiveNetworkInfo();
								available = info != null && info.isConnected();
							}

							// With no connected network, the address stays the same and the
							// counters are left as they are.
							if (available) {
								// The addresses form a ring. For example, with three addresses and
								// currentIndex 2, the next index is (2+1)%3 = 0.
								monitor.currentIndex = (monitor.currentIndex + 1) % monitor.addresses.size();
								if (monitor.addressProvider != null) {
									monitor.addressProvider.setAvailableAddress(monitor.addresses.get(monitor.currentIndex));
									// Unless the monitor is pinned, the threshold goes back to 0.5
									// for the new address.
									if (!monitor.pinned) {
										monitor.weight = 0.5F;
									}
									Logger.info("NetworkMonitor",
											"SWITCH TO NEXT ADDRESS: " + monitor.addresses
													.get(monitor.currentIndex));
									// The counters reset only when an address provider took the
									// new address; without a provider, the index moves but the
									// counts keep growing.
									monitor.resetCounters();
								}
							}
						}
					}

					// reset the counters every five minutes
					if ((System.currentTimeMillis() - monitor.lastCheckTime) >= 300000L) {
						Logger.warn("NetworkMonitor", "CURRENT NETWORK STATUS: "
								+ monitor.successCount + "/" + monitor.requestCount);
						monitor.resetCounters();
					}
				}
			}
			return serverReturn;
		} else {
			status = -1;
		}
		return null;
	}

	/**
	 * Clearing the handler makes a running task skip sendMessage if it has not reached that point
	 * yet; a request already in flight is not interrupted.
	 */
	public void stopTask() {
		Logger.debug("PaymentNetworkTask", "Cancel Payment Net Task");
		if (manager != null) {
			manager.removeTask(this);
		}
		handler = null;
		manager = null;
		paramFilter = null;
		isRun = false;
	}

	public void setParamFilter(DeviceStatusProvider paramFilter) {
		this.paramFilter = paramFilter;
	}

	public void setManager(NetworkManager manager) {
		this.manager = manager;
	}

	public String getServerReturn() {
		if (this.extras == null)
			return null;
		return (String) this.extras.get("SERVER_RETURN");
	}

	public String getOrderId() {
		if (formParams == null)
			return null;
		return this.formParams.get("orderId");
	}

	/**
	 * Prefixes the ServerConfig base URL unless url already starts with "http". For example,
	 * "pay/query" becomes the base URL followed by "pay/query".
	 */
	public void prependBaseUrl() {
		if (url == null || !url.startsWith("http") || url.startsWith("Ni"))
			url = ServerConfig.getBaseUrl() + url;
	}

	/**
	 * Equality uses only the handler, taskId and url, the same fields as hashCode. Two tasks
	 * posting different params to the same url with the same id and handler are therefore equal,
	 * for example when the manager removes a task.
	 */
	@Override
	public final boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (getClass() != other.getClass())
			return false;
		NetworkTask task = (NetworkTask) other;
		if (this.handler == null) {
			if (task.handler != null)
				return false;
		} else if (!this.handler.equals(task.handler))
			return false;
		if (this.taskId != task.taskId)
			return false;
		if (this.url == null) {
			if (task.url != null)
				return false;
		} else if (!this.url.equals(task.url)) {
			return false;
		}
		return true;
	}

	public PaymentClient getClient() {
		if (this.extras == null) {
			return null;
		}
		return (PaymentClient) this.extras.get("CLIENT");
	}

	@Override
	public int hashCode() {
		// With a null handler, taskId 0 and a null url, the hash is 31, then 31*961 = 29791, then
		// 29791*31 = 923521.
		int handlerHash = (this.handler == null ? 0 : this.handler.hashCode()) + 31;
		int m = handlerHash * 31 * 31 + this.taskId;
		return m * 31 + (this.url == null ? 0 : this.url.hashCode());
	}

	public void run() {
        this.isRun = true;
        // With no handler there is nobody to report to, so the task only deregisters itself.
        if (this.handler == null) {
            if (this.manager != null) {
                this.manager.removeTask(this);
            }
        } else if (this.paramFilter != null) {
            // A null params map is replaced, so appendParams and doRequest always get a map to
            // work with.
            if (this.formParams == null) {
                this.formParams = new HashMap<String, String>();
            }
            
            Log.e("NetWorkTask", "TASKID "+taskId);
            if(paramFilter!=null && taskId!=ListenerHub.TASK_DEVICE_REG){
            	// The device registration's parameters are sent without appendParams.
            	this.paramFilter.appendParams(this.formParams);
            }
            long st = SystemClock.uptimeMillis();
            String resultStr = doRequest();
            long ed = SystemClock.uptimeMillis();
            if (GlobalSettings.isDebug) {
                Logger.debug("NetWorkTask", "URL: " + this.url);
                Logger.debug("NetWorkTask", "EXE TIME: " + (ed - st) + " STATUS: "
                        + this.status);
                Logger.verbose("NetWorkTask", "WEB RES: " + resultStr);
            }
            try {
                // Message.obtain takes a Message from the pool. obj carries this task, so the
                // handler can call getServerReturn, getOrderId and getClient on it.
                Message msg = Message.obtain();
                msg.what = this.taskId;
                msg.arg1 = this.status;
                msg.arg2 = 0;
                msg.obj = this;
                if (resultStr != null) {
                    // The body is stored before the message is sent, so the handler can read it
                    // when the message arrives.
                    this.extras.put("SERVER_RETURN", resultStr);
                }
                if (handler != null) {
                	handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally{
                // Deregistration and the reset of isRun happen even if building or sending the
                // message throws.
                if (this.manager != null) {
                    this.manager.removeTask(this);
                }   
                this.isRun = false;
            }
            
        }
    }
}
