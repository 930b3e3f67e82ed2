/*
 * Holds one user account of the payment service and carries it between processes. Every field goes
 * into a Bundle under its own name, and the Parcelable form is just that Bundle, so getBundle and
 * the Bundle constructor must stay in step. ListenerHub builds an account from each login,
 * register or bind reply.
 */
package com.brisato.payment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user account of the payment service.
 */
public class BrisatoAccount implements Parcelable {

	/**
	 * -1 marks an account without a user id. The Bundle constructor also falls back to it when the
	 * key is missing.
	 */
	private int userId = -1;
	private String username;
	private String accessToken;
	private boolean login;
	private long loginTime;
	private double coins;
	private boolean emailState;

	public BrisatoAccount() {
	}

	public BrisatoAccount(int userId, String username, String accessToken) {
		this.userId = userId;
		this.username = username;
		this.accessToken = accessToken;
	}

	/**
	 * Reads an account from the bundle that getBundle() writes.
	 */
	public BrisatoAccount(Bundle data) {
		// A null bundle leaves every field at its default: userId -1, username and token null,
		// both flags false, loginTime and coins 0.
		if (data != null) {
			userId = data.getInt("userId", -1);
			username = data.getString("username");
			accessToken = data.getString("accessToken");
			login = data.getBoolean("login");
			loginTime = data.getLong("loginTime");
			coins = data.getDouble("coins");
			emailState = data.getBoolean("emailState");
		}
	}

	/**
	 * Writes each field under the key the Bundle constructor reads. A key added here but not read
	 * there is lost on every trip through writeToParcel.
	 */
	public Bundle getBundle() {
		Bundle data = new Bundle();
		data.putInt("userId", userId);
		data.putString("username", username);
		data.putString("accessToken", accessToken);
		data.putBoolean("login", login);
		data.putLong("loginTime", loginTime);
		data.putDouble("coins", coins);
		data.putBoolean("emailState", emailState);
		return data;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public void setCoins(double coins) {
		this.coins = coins;
	}

	public boolean isEmailVerified() {
		return emailState;
	}

	public void setEmailState(boolean emailState) {
		this.emailState = emailState;
	}

	@Override
	public String toString() {
		return "BrisatoAccount [userId=" + userId + ", username=" + username + ", login=" + login + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole account travels as one Bundle, so createFromParcel reads exactly one Bundle
		// back.
		dest.writeBundle(getBundle());
	}

	public static final Parcelable.Creator<BrisatoAccount> CREATOR = new Parcelable.Creator<BrisatoAccount>() {
		@Override
		public BrisatoAccount createFromParcel(Parcel source) {
			// Passing this class's loader lets the Bundle unparcel its values. Keys missing from
			// the Bundle fall back to the constructor's defaults.
			return new BrisatoAccount(source.readBundle(BrisatoAccount.class.getClassLoader()));
		}

		@Override
		public BrisatoAccount[] newArray(int size) {
			return new BrisatoAccount[size];
		}
	};
}
