package com.brisato.payment;

import com.caltelio.brisato.R;

/**
 * The register screen: the login screen sending a register request, whose result (10 on
 * success) comes as onRegisterResult.
 */
public class UserRegisterActivity extends UserLoginActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.brisato_register;
	}

	/**
	 * Sends the register request to the hub.
	 */
	@Override
	protected void send(String username, String pwd) {
		hub.register(client, username, pwd);
	}

	@Override
	public void onAccountResult(int code, BrisatoAccount accountInfo) {
	}

	@Override
	public void onRegisterResult(int code, BrisatoAccount accountInfo) {
		showResult(code, 10);
	}
}
