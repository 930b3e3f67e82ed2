package com.brisato.payment.nodriver.network;

import android.util.Log;

import com.brisato.payment.gen.util.Logger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckThread extends Thread {
	private NetworkMonitor monitor;

	CheckThread(NetworkMonitor networkMonitor) {
		monitor = networkMonitor;
	}

	@Override
	public final void run() {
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
				org.apache.http.impl.client.DefaultHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();
				org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(url);
				java.util.List<org.apache.http.NameValuePair> params = new java.util.ArrayList<org.apache.http.NameValuePair>();
				try {
					post.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				org.apache.http.HttpResponse res = null;
				int code = -1;
				String req = null;

				try {
					client.getParams().setIntParameter("http.socket.timeout", 5000);
					client.getParams().setIntParameter("http.connection.timeout", 5000);
					res = client.execute(post);
					code = res.getStatusLine().getStatusCode();
					org.apache.http.HttpEntity resEntity = res.getEntity();
					if (resEntity != null) {
						req = (org.apache.http.util.EntityUtils.toString(resEntity));
						if (req != null) {
							Logger.error("NetworkMonitor", "res content: " + req);
						}
					}
					if (code != 200 && code != 404 && code != 500) {
						code = -1;
					}
				} catch (org.apache.http.client.ClientProtocolException e) {
					code = 900;
				} catch (org.apache.http.conn.ConnectTimeoutException e) {
					code = 901;
				} catch (java.io.InterruptedIOException e) {
					code = 902;
				} catch (java.io.IOException e) {
					code = 903;
				} catch (Exception e) {
					code = -1;
				}
				client.getConnectionManager().shutdown();
				Logger.error("server connect res", code + "");
				if (code != 200) {
					Logger.error("NetworkMonitor", "Network Error: " + req);
					monitor.useDefaultAddress();
				} else {
					try {
						JSONObject json = new JSONObject(req);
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
						e.printStackTrace();
						monitor.useDefaultAddress();
					}
				}
				monitor.notifyListener();
			}
		}
	}
}
