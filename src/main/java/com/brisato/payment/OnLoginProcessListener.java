package com.brisato.payment;

public interface OnLoginProcessListener {
	public void onLoginRes(BrisatoAccount account, int resultCode);

	/**
	 * resultCode: 30 logged out, 31 still logged in, 32 was not logged in.
	 */
	public void onLogoutRes(BrisatoAccount account, int resultCode);
}
