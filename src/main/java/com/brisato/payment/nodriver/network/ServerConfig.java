package com.brisato.payment.nodriver.network;

/**
 * 服务器地址
 *  The payment server's addresses. The setting "brisato.payment.server" (a Java system property
 *  holding a base URL such as "http://127.0.0.1:8080/") gives both the domain and the IP address;
 *  without it they are the local machine.
 */
public final class ServerConfig implements AddressProvider {

	/**
	 * The address that NetworkMonitor last chose; empty until it has chosen one.
	 */
	private static String availableAddress = "";

	private static String getServer() {
		String server = System.getProperty("brisato.payment.server", "http://localhost/");
		return server.endsWith("/") ? server : server + "/";
	}

	@Override
	public String getDomain() {
		return getServer();
	}

	@Override
	public String getIPAddress() {
		return getServer();
	}

	/**
	 * Its answer is {resCode, serviceAddr, servicePort}, which CheckThread reads.
	 */
	@Override
	public String getCheckUrl() {
		return getServer() + "check";
	}

	@Override
	public void setAvailableAddress(String address) {
		availableAddress = address;
	}

	/**
	 * The address to send requests to: the one chosen, else the domain.
	 */
	public static String getBaseUrl() {
		String address = availableAddress;
		return address != null && address.length() > 0 ? address : getServer();
	}
}
