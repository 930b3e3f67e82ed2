package com.brisato.payment;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Names and reads the SDK's config assets.
 */
public final class AssetConfigLoader {

	/**
	 * The channel config: a root element whose attributes are the channel's settings, with a
	 * product element for each product, for example
	 * <channel type="4" feeAppId="1" feeAppKey="k" feeChannelId="c"><product type="4"
	 * productId="coins" productName="Coins" price="6" externalCode="x"/></channel>.
	 * Without it the SDK uses channel 0.
	 */
	public static final String CHANNEL_CONFIG = "brisato_channel.xml";

	/**
	 * The SDK config: key=value lines (auto_init_conn, vr_mode).
	 */
	public static final String SDK_CONFIG = "brisato_sdk.cfg";

	/**
	 * Parses the channel config and hands it to the service; a config that can't be parsed
	 * throws IOException.
	 */
	public static void loadAppInfo(InputStream in, BrisatoPaymentServiceImpl impl) throws IOException {
		PaymentAppInfo info = new PaymentAppInfo();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			info.setType(intOf(root, "type"));
			info.setMiAppId(root.getAttribute("miAppId"));
			info.setMiAppKey(root.getAttribute("miAppKey"));
			info.setMiPayMode(intOf(root, "miPayMode"));
			info.setFeeAppId(root.getAttribute("feeAppId"));
			info.setFeeAppKey(root.getAttribute("feeAppKey"));
			info.setFeeChannelId(root.getAttribute("feeChannelId"));
			info.setUseSms(Boolean.parseBoolean(root.getAttribute("useSms")));
			info.setIsRepeated(Boolean.parseBoolean(root.getAttribute("isRepeated")));
			NodeList nodes = root.getElementsByTagName("product");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				ProductItem item = new ProductItem();
				item.setType(intOf(node, "type"));
				item.setProductId(node.getAttribute("productId"));
				item.setProductName(node.getAttribute("productName"));
				item.setPrice(node.getAttribute("price"));
				item.setAmount(intOf(node, "amount"));
				item.setMiProductCode(node.getAttribute("miProductCode"));
				item.setBillingIndex(node.getAttribute("billingIndex"));
				item.setPropertyId(node.getAttribute("propertyId"));
				item.setExternalCode(node.getAttribute("externalCode"));
				info.getProducts().add(item);
			}
		} catch (Exception e) {
			throw new IOException("Invalid channel config", e);
		} finally {
			in.close();
		}
		impl.setAppInfo(info);
	}

	/**
	 * An attribute as a number; 0 when it is missing.
	 */
	private static int intOf(Element element, String name) {
		String value = element.getAttribute(name);
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}
}
