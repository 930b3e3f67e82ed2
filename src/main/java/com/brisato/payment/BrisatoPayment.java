package com.brisato.payment;

/**
 * Entry point of the payment SDK.
 */
public final class BrisatoPayment {

	/**
	 * The version of this SDK.
	 */
	private static final int VERSION = 100;

	private static BrisatoPaymentServiceImpl service;

	/**
	 * Returns the one payment service, created on the first call (from the main thread).
	 */
	public static synchronized PaymentApi getPaymentService() {
		if (service == null) {
			service = new BrisatoPaymentServiceImpl();
		}
		return service;
	}

	public static int getVersion() {
		return VERSION;
	}
}
