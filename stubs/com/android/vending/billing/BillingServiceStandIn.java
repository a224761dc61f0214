// Stand-in for the Play Store's in-app billing service (bound for the intent
// com.android.vending.billing.InAppBillingService.BIND). It answers "unpaid": no purchases, and a purchase
// cannot be started (BILLING_UNAVAILABLE). Only a test may register a paid subscription (setPaidForTest).
package com.android.vending.billing;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;
	private static volatile String paidProductId, paidPayload;

	/** Tests only: reports an active auto-renewing subscription to productId; null productId clears it. */
	public static void setPaidForTest(String productId, String developerPayload) {
		paidProductId = productId;
		paidPayload = developerPayload;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/**
	 * Answers OK for any API version and type, whereas the Play service can report billing as
	 * unsupported.
	 */
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) { return OK; }

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) { return OK; }

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		try {
			// Every requested SKU gets a detail entry priced 0.00 USD, whereas the Play service
			// returns only SKUs defined for the app, at their store prices.
			if (skus != null) for (String sku : skus) details.add(new JSONObject().put("productId", sku).put("type", type)
					.put("price", "0.00").put("price_amount_micros", 0).put("price_currency_code", "USD")
					.put("title", sku).put("description", sku).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		String productId = paidProductId;
		if (productId != null && "subs".equals(type)) {
			try {
				data.add(new JSONObject().put("autoRenewing", true).put("orderId", "test-order").put("packageName", packageName)
						.put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", paidPayload).put("purchaseToken", "test-token-" + productId).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			items.add(productId);
			// Each purchase gets an empty signature here, whereas the Play service signs each
			// purchase's data.
			signatures.add("");
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return ITEM_NOT_OWNED; }

	@Override
	public int stub(int apiVersion, String packageName, String type) { return BILLING_UNAVAILABLE; }

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return getPurchases(apiVersion, packageName, type, continuationToken);
	}
}
