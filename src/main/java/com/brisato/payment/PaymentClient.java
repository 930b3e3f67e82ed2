/*
 * Identifies the paying game and crosses processes as a Parcelable. ListenerHub sends its key and
 * package name with each request that names a client.
 */
package com.brisato.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The game that pays: its payment key, package name and signature.
 */
public class PaymentClient implements Parcelable {

	private String key;
	private String packageName;
	private String signature;

	public PaymentClient() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * There is no getter, so the signature is only carried through the parcel.
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three strings are written in this order, and createFromParcel must read them in the
		// same order. Any of them may be null.
		dest.writeString(key);
		dest.writeString(packageName);
		dest.writeString(signature);
	}

	public static final Parcelable.Creator<PaymentClient> CREATOR = new Parcelable.Creator<PaymentClient>() {
		@Override
		public PaymentClient createFromParcel(Parcel source) {
			PaymentClient client = new PaymentClient();
			client.key = source.readString();
			client.packageName = source.readString();
			client.signature = source.readString();
			return client;
		}

		@Override
		public PaymentClient[] newArray(int size) {
			return new PaymentClient[size];
		}
	};
}
