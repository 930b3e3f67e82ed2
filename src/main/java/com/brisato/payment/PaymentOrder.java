/*
 * Describes one order as it passes between the game, the payment service and the listeners. It
 * holds ids, name and prices set by the caller, plus payRes once a result is known. As a
 * Parcelable it writes its fields in a fixed order, which createFromParcel reads back one for one,
 * including the optional Bundle.
 */
package com.brisato.payment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An order of the game: the product, its price and, once paid or failed, the result.
 */
public class PaymentOrder implements Parcelable {

	private String orderId;
	private String productId;
	private String productName;
	private double paymentPrice;
	/**
	 * Only set and parcelled; no getter reads it back.
	 */
	private double callbackPrice;
	/**
	 * No setter exists, so it stays 0 except on an order read from a parcel.
	 */
	private int payMethod = 0;
	/**
	 * -1 means no result yet. ListenerHub's toOrder also gives -1 when a reply carries no state.
	 */
	private int payRes = -1;
	/**
	 * May be null; writeBundle and readBundle carry a null through the parcel.
	 */
	private Bundle bundle;

	public PaymentOrder() {
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public double getPaymentPrice() {
		return paymentPrice;
	}

	public void setPaymentPrice(double paymentPrice) {
		this.paymentPrice = paymentPrice;
	}

	public void setCallbackPrice(double callbackPrice) {
		this.callbackPrice = callbackPrice;
	}

	public int getPayMethod() {
		return payMethod;
	}

	/**
	 * The result that PaymentSession.finish sets: 100, 101 or 104; -1 before.
	 */
	public int getPayRes() {
		return payRes;
	}

	public void setPayRes(int payRes) {
		this.payRes = payRes;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel field for field. Swapping the two doubles or the
		// two ints would be read back without error but into the wrong fields.
		dest.writeString(orderId);
		dest.writeString(productId);
		dest.writeString(productName);
		dest.writeDouble(paymentPrice);
		dest.writeDouble(callbackPrice);
		dest.writeInt(payMethod);
		dest.writeInt(payRes);
		dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<PaymentOrder> CREATOR = new Parcelable.Creator<PaymentOrder>() {
		@Override
		public PaymentOrder createFromParcel(Parcel source) {
			PaymentOrder order = new PaymentOrder();
			order.orderId = source.readString();
			order.productId = source.readString();
			order.productName = source.readString();
			order.paymentPrice = source.readDouble();
			order.callbackPrice = source.readDouble();
			order.payMethod = source.readInt();
			order.payRes = source.readInt();
			// This class's loader lets the Bundle unparcel values of the SDK's own types.
			order.bundle = source.readBundle(PaymentOrder.class.getClassLoader());
			return order;
		}

		@Override
		public PaymentOrder[] newArray(int size) {
			return new PaymentOrder[size];
		}
	};
}
