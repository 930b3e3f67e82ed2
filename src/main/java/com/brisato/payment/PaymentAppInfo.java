/*
 * Holds the channel config that AssetConfigLoader.loadAppInfo parses from the channel XML. The
 * root element's attributes become these fields, and each product element becomes a ProductItem in
 * the list. The class also loads PNG images from the app's assets.
 */
package com.brisato.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The channel config of the game: its channel type, the channel's app settings and its products.
 */
public class PaymentAppInfo {

	/**
	 * 0 when the type attribute is missing, because the loader's intOf turns an absent attribute
	 * into 0. The same holds for miPayMode.
	 */
	private int type;
	/**
	 * Created empty and never replaced. The loader fills it through getProducts, which returns
	 * this live list rather than a copy.
	 */
	private List<ProductItem> products = new ArrayList<ProductItem>();
	private String miAppId;
	private String miAppKey;
	private int miPayMode;
	private String feeAppId;
	private String feeAppKey;
	private String feeChannelId;
	/**
	 * True only when the attribute reads "true" in any letter case, since the loader uses
	 * Boolean.parseBoolean. The same holds for isRepeated.
	 */
	private boolean useSms;
	private boolean isRepeated;

	/**
	 * Loads the image "name.png" from the assets; null when there is none.
	 */
	public static Bitmap loadAssetBitmap(String name, Context context) {
		try {
			// The .png suffix is added here, so name must be given without it.
			InputStream is = context.getAssets().open(name + ".png");
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// Closed in finally, so the asset stream is released even when decoding throws.
				is.close();
			}
		} catch (IOException e) {
			// A missing asset is logged and returned as null instead of thrown. A stream that
			// cannot be decoded also gives null from decodeStream.
			e.printStackTrace();
			return null;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<ProductItem> getProducts() {
		return products;
	}

	public String getMiAppId() {
		return miAppId;
	}

	public void setMiAppId(String miAppId) {
		this.miAppId = miAppId;
	}

	public String getMiAppKey() {
		return miAppKey;
	}

	public void setMiAppKey(String miAppKey) {
		this.miAppKey = miAppKey;
	}

	public int getMiPayMode() {
		return miPayMode;
	}

	public void setMiPayMode(int miPayMode) {
		this.miPayMode = miPayMode;
	}

	public String getFeeAppId() {
		return feeAppId;
	}

	public void setFeeAppId(String feeAppId) {
		this.feeAppId = feeAppId;
	}

	public String getFeeAppKey() {
		return feeAppKey;
	}

	public void setFeeAppKey(String feeAppKey) {
		this.feeAppKey = feeAppKey;
	}

	public String getFeeChannelId() {
		return feeChannelId;
	}

	public void setFeeChannelId(String feeChannelId) {
		this.feeChannelId = feeChannelId;
	}

	public boolean getUseSms() {
		return useSms;
	}

	public void setUseSms(boolean useSms) {
		this.useSms = useSms;
	}

	public boolean getIsRepeated() {
		return isRepeated;
	}

	public void setIsRepeated(boolean isRepeated) {
		this.isRepeated = isRepeated;
	}
}
