/*
 * Callback told the outcome of a registration, with the account.
 */
package com.brisato.payment;

public interface OnRegisterProcessListener {
	/**
	 * resultCode: 10 registered.
	 */
	public void onRegisterRes(BrisatoAccount account, int resultCode);
}
