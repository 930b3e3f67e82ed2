/*
 * Checked exception that carries only a message, with no cause.
 */
package com.brisato.payment;

public class PaymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public PaymentException(String message) {
		super(message);
	}
}
