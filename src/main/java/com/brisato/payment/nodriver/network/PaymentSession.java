/*
 * Holds the state of one payment attempt for an order: the polling watcher thread, its start time,
 * the result and notify URLs, and the outcome finally written to the order. startWatcher starts a
 * PollThread once, enters state 5 and starts the 15-second timeout clock. applyResult, when it
 * does not see a cancellation, or finish stops the watcher, enters state 4 and sets the order's
 * pay result to 100, 101 or 104. mapResultCode must run before finish for its code to count.
 * Sessions are equal when their orders are equal.
 */
package com.brisato.payment.nodriver.network;

import android.os.Handler;

import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentOrder;

/**
 * 会话类
 * 
 *
 */
public final class PaymentSession
{
	public boolean isVRMode = false;

	public float threshold = 0.004F;
	private boolean paused = false;
	// -1 until mapResultCode is called
	private int resultCode = -1;
	private PaymentOrder order;
	private int payCount;
	
	public void setState(int state) {
		this.state = state;
	}

	private int state;
	private String resultUrl;
	private String notifyUrl;
	// -1 cancel
	private int payStatus = -1;
	private PaymentClient client;
	private boolean finished;
	private long startTime;
	private PollThread watcher;
	

	/**
	 * 会话类
	 * @param client
	 * @param order
	 */
	public PaymentSession(PaymentClient client,
			PaymentOrder order)
	{
		this.client = client;
		this.order = order;
	}

	public final void setResultUrl(String resultUrl)
	{
		this.resultUrl = resultUrl;
	}

	public final void setNotifyUrl(String notifyUrl)
	{
		this.notifyUrl = notifyUrl;
	}

	public final void startWatcher(Handler handler)
	{
		if ((watcher == null) && (handler != null))
		{
			// Only the first call with a non-null handler starts a watcher; later calls are
			// ignored until finish clears it.
			watcher = new PollThread(this, handler);
			watcher.start();
			startTime = System.currentTimeMillis();
			state = 5;
		}
	}

	public final void applyResult(String productId, double cost, double paysCost, int status)
	{
		// Status 0 or 2 means paid, 1 means cancelled and anything else means failed. A
		// cancellation leaves the order untouched and the watcher running.
		if ((status == 0) || (status == 2))
		{
			payStatus = 0;
		}
		
		else if (status == 1)
			payStatus = -1;
		 else {
			payStatus = 1;
		}

		if (payStatus != -1)
		{
			if (productId != null) {
				order.setProductId(productId);
			}
			// Negative amounts are skipped, so passing -1 leaves the order's price unchanged.
			if (cost >= 0.0D) {
				order.setPaymentPrice(cost);
			}
			if (paysCost >= 0.0D) {
				order.setCallbackPrice(paysCost);
			}
			finish(false);
		}
	}

	public final String getResultUrl()
	{
		return this.resultUrl;
	}

	public final String getNotifyUrl()
	{
		return this.notifyUrl;
	}

	public final boolean isTimedOut()
	{
		boolean bool = false;
		// Only a watching session in state 5 can time out, once more than 15000 ms have passed
		// since startWatcher.
		if (state == 5)
			bool = System.currentTimeMillis() - this.startTime > 15000L;
		return bool;
	}

	public final boolean isCancelled()
	{
		return payStatus == -1;
	}

	public final PaymentClient getClient()
	{
		return this.client;
	}

	public final boolean isFinished()
	{
		return this.finished;
	}

	public final PaymentOrder getOrder()
	{
		return this.order;
	}

	public final boolean isPaused()
	{
		return this.paused;
	}

	public final int getPayCount()
	{
		return this.payCount;
	}

	public final void finish(boolean cancelled)
	{
		if (this.watcher != null)
		{
			this.watcher.close();
			this.watcher = null;
		}
		this.state = 4;
		if (cancelled)
			this.payStatus = -1;

		// The result is 104 only when resultCode is 2. Otherwise payStatus 0 gives 100, any
		// payStatus other than 1 with resultCode 0 gives 100, and everything else gives 101. For
		// example, finish(true) after mapResultCode(100) yields 100.
		int result = 104;
		if ((this.state == 4) && (this.resultCode != 2))
		{
			if (this.payStatus == 0)
			{
				result = 100;
			}
			else if ((this.payStatus != 1) && (this.resultCode == 0)) {
				result = 100;
			}
			else {
				result = 101;
			}
		}

		// The order must be non-null here, as it must be in applyResult.
		this.order.setPayRes(result);

	}

	public final void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	@Override
	public final boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (getClass() != other.getClass())
			return false;
		PaymentSession session = (PaymentSession) other;
		if (this.order == null)
		{
			if (session.order != null)
				return false;
		}
		else if (!this.order.equals(session.order))
			return false;
		return true;
	}

	public final void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public final int getState()
	{
		return this.state;
	}

	@Override
	public final int hashCode()
	{
		return 31 + (this.order == null ? 0 : this.order.hashCode());
	}

	public final void mapResultCode(int code)
	{
	// 100 maps to 0, 104 maps to 2 and any other code maps to 1; finish reads this value.
	if (code == 100)
			
			this.resultCode = 0;
		else if (code == 104)
			this.resultCode = 2;
		else
			this.resultCode = 1;
	}

	public final void setPayCount(int payCount)
	{
		this.payCount = payCount;
	}
}
