package com.brisato.payment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brisato.payment.nodriver.network.ListenerHub;
import com.brisato.payment.nodriver.network.PaymentListener;
import com.caltelio.brisato.R;

import java.util.List;
import java.util.Map;

/**
 * The login screen: sends the username and password of the game's client to the offline hub,
 * closes with RESULT_OK on success and shows the failure code otherwise.
 */
public class UserLoginActivity extends Activity implements PaymentListener {

	/**
	 * The payment client of the game, from the "client" extra.
	 */
	protected PaymentClient client;

	/**
	 * The hub the request went to, or null while nothing is sent.
	 */
	protected ListenerHub hub;

	private EditText usernameText;
	private EditText passwordText;
	private TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		client = getIntent().getParcelableExtra("client");
		usernameText = findViewById(R.id.brisato_username);
		passwordText = findViewById(R.id.brisato_password);
		messageText = findViewById(R.id.brisato_message);
		findViewById(R.id.brisato_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * The layout of this screen.
	 */
	protected int getLayoutId() {
		return R.layout.brisato_login;
	}

	/**
	 * Sends the request, or shows a message when the username or password is empty.
	 */
	private void submit() {
		String username = usernameText.getText().toString();
		String pwd = passwordText.getText().toString();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
			messageText.setText(R.string.brisato_empty);
			return;
		}
		messageText.setText("");
		hub = ListenerHub.getInstance(this);
		hub.addListener(this, getClass().getName());
		send(username, pwd);
	}

	/**
	 * Sends the login request to the hub.
	 */
	protected void send(String username, String pwd) {
		hub.login(client, username, pwd);
	}

	/**
	 * On the UI thread: closes with RESULT_OK when code is the success code, else shows the code.
	 */
	protected void showResult(final int code, final int successCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (code == successCode) {
					setResult(RESULT_OK);
					finish();
				} else {
					messageText.setText(getString(R.string.brisato_failed, code));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListenerHub.setDialogShowing(true);
	}

	@Override
	protected void onPause() {
		ListenerHub.setDialogShowing(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (hub != null) {
			hub.removeListener(getClass().getName());
		}
		super.onDestroy();
	}

	@Override
	public void onAccountResult(int code, BrisatoAccount accountInfo) {
		showResult(code, 0);
	}

	@Override
	public void onOrderResult(int code, PaymentOrder orderInfo) {
	}

	@Override
	public void onOrderPayResult(int code, String result, PaymentOrder order, Map params) {
	}

	@Override
	public void onRegisterResult(int code, BrisatoAccount accountInfo) {
	}

	@Override
	public void onOrdersLoaded(List<PaymentOrder> orderInfo) {
	}

	@Override
	public void onCodeReceived(int code) {
	}

	@Override
	public void onAccountUpdate(BrisatoAccount accountInfo) {
	}

	@Override
	public void onError(int code) {
	}
}
