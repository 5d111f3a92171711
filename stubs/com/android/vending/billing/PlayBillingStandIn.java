package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service (not rebuilt here): a binder that holds the
 * catalogue it is given (skus with prices), the purchases owned, and consumes them. Its purchase
 * screen answers as the user cancelling, unless a test's own call sets the next answer.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	// sku -> purchase token
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private int billingSupported = 0;
	private int purchaseAnswer = 1;
	private String purchasing;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	public void addSku(String sku, String price) {
		prices.put(sku, price);
	}

	public void setBillingSupported(int responseCode) {
		billingSupported = responseCode;
	}

	/** The response code that the purchase screen answers next: 0 is paid. */
	public void setPurchaseAnswer(int responseCode) {
		purchaseAnswer = responseCode;
	}

	public void own(String sku) {
		owned.put(sku, UUID.randomUUID().toString());
	}

	public boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	/**
	 * What the purchase screen opened by the last buy intent gives back: the result code, and the
	 * response in data. A paid answer owns the sku from then on.
	 */
	public int answerPurchaseScreen(Intent data) {
		int answer = purchaseAnswer;
		purchaseAnswer = 1;
		data.putExtra("RESPONSE_CODE", answer);
		if (answer != 0) {
			return Activity.RESULT_CANCELED;
		}
		own(purchasing);
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData(purchasing));
		// The signature is empty, whereas Play signs the purchase data it returns.
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return Activity.RESULT_OK;
	}

	private String purchaseData(String sku) {
		try {
			// The JSON has no orderId, purchaseTime or developerPayload, which Play's purchase
			// data carries, and the developerPayload passed to getBuyIntent is dropped.
			return new JSONObject().put("packageName", context.getPackageName()).put("productId", sku)
					.put("purchaseState", 0).put("purchaseToken", owned.get(sku)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return billingSupported;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				try {
					// Details carry only productId, type and price, without the title, description
					// or price_amount_micros fields that Play returns.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!prices.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 4);
		} else if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
		} else {
			purchasing = sku;
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The type and continuationToken are ignored: every owned sku comes back in one page with
		// no continuation token, whereas Play can page results.
		ArrayList<String> items = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : items) {
			data.add(purchaseData(sku));
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().remove(purchaseToken) ? 0 : 8;
	}
}
