/*
 * Runs one address check off the caller's thread. It POSTs an empty form to the provider's check
 * URL and reads a JSON reply. From that reply it either switches the monitor to the returned host
 * and port or falls back to the default address. Every path, including a missing provider or URL,
 * ends with exactly one notifyListener call.
 */
package com.brisato.payment.nodriver.network;

import android.util.Log;

import com.brisato.payment.gen.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class CheckThread extends Thread {
	private NetworkMonitor monitor;

	CheckThread(NetworkMonitor networkMonitor) {
		monitor = networkMonitor;
	}

	@Override
	public final void run() {
		// With no provider, or no check URL below, no request is made, but it still falls back to
		// the default address and notifies.
		if (monitor.addressProvider == null) {
			Log.e("NetworkMonitor", "WHY URL IS NULL?");
			monitor.useDefaultAddress();
			monitor.notifyListener();
		} else {
			String url = monitor.addressProvider.getCheckUrl();
			if (url == null) {
				Log.e("NetworkMonitor", "WHY CHECK URL IS NULL?");
				monitor.useDefaultAddress();
				monitor.notifyListener();
			} else {
				Logger.info("NetworkMointor", "START GET CHECK URL: " + url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				try {
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				HttpResponse res = null;
				int code = -1;
				String content = null;

				try {
					// Five-second limits apply to connecting and to each socket read; running out
					// lands in the catch blocks below.
					client.getParams().setIntParameter("http.socket.timeout", 5000);
					client.getParams().setIntParameter("http.connection.timeout", 5000);
					res = client.execute(post);
					code = res.getStatusLine().getStatusCode();
					HttpEntity resEntity = res.getEntity();
					if (resEntity != null) {
						content = EntityUtils.toString(resEntity);
						if (content != null) {
							Logger.error("NetworkMonitor", "res content: " + content);
						}
					}
					// Only 200, 404 and 500 survive as-is; any other status becomes -1, and
					// anything but 200 falls back to the default.
					if (code != 200 && code != 404 && code != 500) {
						code = -1;
					}
				} catch (ClientProtocolException e) {
					// ConnectTimeoutException extends InterruptedIOException, itself an
					// IOException, so this catch order keeps the codes distinct: protocol 900,
					// connect timeout 901, other interrupted I/O 902, other I/O 903.
					code = 900;
				} catch (ConnectTimeoutException e) {
					code = 901;
				} catch (InterruptedIOException e) {
					code = 902;
				} catch (IOException e) {
					code = 903;
				} catch (Exception e) {
					code = -1;
				}
				client.getConnectionManager().shutdown();
				Logger.error("server connect res", code + "");
				if (code != 200) {
					Logger.error("NetworkMonitor", "Network Error: " + content);
					monitor.useDefaultAddress();
				} else {
					try {
						JSONObject json = new JSONObject(content);
						int state = json.getInt("resCode");
						String serviceAddr = json.getString("serviceAddr");
						int servicePort = json.getInt("servicePort");
						if (state == 1 && serviceAddr.length() != 0 && servicePort > 0 && servicePort <= 0xFFFF) {
							if (monitor.prefs != null) {
								monitor.prefs.saveLongData("lastCheckTime", System.currentTimeMillis());
								monitor.prefs.saveStringData("lastAddress", serviceAddr);
								monitor.prefs.saveIntData("lastPort", servicePort);
							}
							monitor.switchToAddress(serviceAddr, servicePort);
						} else {
							monitor.useDefaultAddress();
						}
					} catch (JSONException e) {
						// A missing key or a non-JSON body falls back to the default address.
						e.printStackTrace();
						monitor.useDefaultAddress();
					}
				}
				monitor.notifyListener();
			}
		}
	}
}
