/*
 * Supplies domain, IP and check URL; receives the chosen address.
 */
package com.brisato.payment.nodriver.network;

public interface AddressProvider {

	public String getDomain();

	public String getIPAddress();

	public String getCheckUrl();

	public void setAvailableAddress(String address);
}
