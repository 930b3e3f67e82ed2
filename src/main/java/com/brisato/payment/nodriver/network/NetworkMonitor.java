/*
 * Tracks which server address the client should use and tells a listener when it changes. The list
 * starts as [domain, IP]. CheckThread reads addressProvider and prefs directly, then calls
 * switchToAddress or useDefaultAddress and finally notifyListener. The default is whatever sits at
 * index 0, so after a switch the default becomes the checked address.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.os.Handler;

import com.brisato.payment.gen.util.Logger;
import com.brisato.payment.gen.util.PrefsHelper;

import java.util.LinkedList;

public final class NetworkMonitor {

	LinkedList<String> addresses = new LinkedList<String>();

	PrefsHelper prefs;

	Context mContext;

	AddressProvider addressProvider;

	long lastCheckTime = 0;

	int requestCount = 0;

	int successCount = 0;

	int minRequests = 10;

	int currentIndex = -1;

	float weight = 0.5f;

	boolean pinned = false;

	SwitchListener listener = null;
	private Handler mHandler;

	public NetworkMonitor(Context context, AddressProvider provider, String key, Handler handler, SwitchListener sl) {
		this.mContext = context;
		this.addressProvider = provider;
		this.mHandler = handler;
		this.listener = sl;
		// Prefs are namespaced by key, so monitors with different keys keep separate saved
		// addresses.
		this.prefs = new PrefsHelper(this.mContext, "network:" + key);
		addresses.add(addressProvider.getDomain());
		addresses.add(addressProvider.getIPAddress());
		currentIndex = -1;

		if (addressProvider != null) {
			addressProvider.setAvailableAddress("");
		}
	}

	final void resetCounters() {
		requestCount = 0;
		successCount = 0;
		lastCheckTime = System.currentTimeMillis();
	}

	/**
	 * With a handler the callback runs on the handler's thread; without one it runs on the calling
	 * thread, such as CheckThread.
	 */
	final void notifyListener() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onNetworkChanged();
				}
			});
		} else if (listener != null)
			listener.onNetworkChanged();
	}

	final void useDefaultAddress() {
		currentIndex = 0;
		if (addressProvider != null) {
			addressProvider.setAvailableAddress(addresses.get(currentIndex));
			if (!pinned)
				weight = 0.5f;
		}
	}

	final void switchToAddress(String address, int port) {
		if (address != null) {
			if (address.endsWith("/"))
				address = address.substring(0, address.length() - 1);
			if (!address.startsWith("http"))
				address = "http://" + address;
			address = address + ":" + port + "/";
			// The first switch prepends, growing the list from two entries to three; later
			// switches overwrite that entry, keeping domain and IP behind it.
			if (addresses.size() == 2)
				addresses.addFirst(address);
			else
				addresses.set(0, address);
			if (addressProvider != null) {
				addressProvider.setAvailableAddress(addresses.getFirst());
				currentIndex = 0;
				if (!pinned)
					weight = 0.3f;
				Logger.debug("NetworkMonitor", "SWITCH TO FIRST ADDRESS: " + addresses.getFirst());
				resetCounters();
			}
		}
	}

	public interface SwitchListener {
		public void onNetworkChanged();
	}
}
