/*
 * Drives up to three polls of a payment session. It posts message 1 with the session to the
 * handler and sleeps 3 s between posts; once the count runs out it posts message 2.
 */
package com.brisato.payment.nodriver.network;

import android.os.Handler;
import android.os.Message;

public final class PollThread extends Thread {

	private volatile boolean isRun = false;

	private PaymentSession target;

	private Handler mHandler;

	private volatile int remaining;

	private long interval = 3 * 1000; // 3秒

	public PollThread(PaymentSession target, Handler mHandler) {
		this.target = target;
		this.remaining = 3;
		this.isRun = true;
		this.mHandler = mHandler;
		this.interval = 3000;
	}

	public final void close() {
		isRun = false;
		remaining = 0;
	}

	@Override
	public final void run() {
		while (isRun && remaining > 0) {
			if (mHandler == null) {
				return;
			}
			Message msg = Message.obtain();
			msg.what = 1; // 1 poll
			msg.obj = target;
			mHandler.sendMessage(msg);
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			remaining--;
		}
		// Skipped once closed, so close() suppresses the end message; an interrupt only cuts one
		// sleep short and still counts.
		if (mHandler != null && isRun) {
			Message msg = Message.obtain();
			msg.what = 2; // 2 end
			msg.obj = target;
			mHandler.sendMessage(msg);
		}
	}
}
