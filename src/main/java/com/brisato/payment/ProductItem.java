/*
 * Holds one product element of the channel config as AssetConfigLoader reads it. Text attributes
 * stay strings, price among them, while type and amount are numbers that default to 0 when absent.
 */
package com.brisato.payment;

/**
 * A product of the channel config; type is the channel it is sold on.
 */
public class ProductItem {

	private int type;
	private String productId;
	private String productName;
	/**
	 * Kept as the raw attribute text, for example "6", so a caller must parse it. A missing
	 * attribute gives an empty string here, not null, as getAttribute returns for any absent
	 * attribute.
	 */
	private String price;
	private int amount;
	private String miProductCode;
	private String billingIndex;
	private String propertyId;
	private String externalCode;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getMiProductCode() {
		return miProductCode;
	}

	public void setMiProductCode(String miProductCode) {
		this.miProductCode = miProductCode;
	}

	public String getBillingIndex() {
		return billingIndex;
	}

	public void setBillingIndex(String billingIndex) {
		this.billingIndex = billingIndex;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public String getExternalCode() {
		return externalCode;
	}

	public void setExternalCode(String externalCode) {
		this.externalCode = externalCode;
	}
}
