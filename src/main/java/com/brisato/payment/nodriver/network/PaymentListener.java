/*
 * Callbacks a payment session reports into. Account, order, payment and registration results each
 * carry an int result code, alongside loaded orders, received codes, account updates and errors.
 */
package com.brisato.payment.nodriver.network;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentOrder;

import java.util.List;
import java.util.Map;

public interface PaymentListener {
	/*
	 * 获取账户信息结果回调
	 */
	public void onAccountResult(int code,BrisatoAccount accountInfo);
	
	/*
	 * 获取订单信息结果回调
	 */
	public void onOrderResult(int code,PaymentOrder orderInfo);
	
	/*
	 * 获取订单付款结果回调
	 */
	public void onOrderPayResult(int code,String result,PaymentOrder order,Map params);
	
	/*
	 * 账号金额: 账号状态请求失败
	 */
	public void onRegisterResult(int code,BrisatoAccount accountInfo);
	
	/**
	 * Delivers the loaded orders without a result code.
	 */
	public void onOrdersLoaded(List<PaymentOrder> orderInfo);
	
	public String getPackageName();
	
	public void onCodeReceived(int code);
	
	public void onAccountUpdate(BrisatoAccount accountInfo);
	/*
	 * 错误回调
	 */
	public void onError(int code);
}
