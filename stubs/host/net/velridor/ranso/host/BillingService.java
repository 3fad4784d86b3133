// Stand-in for the Play Store's in-app billing service (the store's side of IInAppBillingService). Prices come
// from its creator; a purchase is answered as cancelled unless a test has allowed that sku.
package net.velridor.ranso.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BillingService extends IInAppBillingService.Stub {
	private final Map<String, String> prices;
	private final Set<String> allowed = new HashSet<>();
	private Intent purchase;

	public BillingService(Map<String, String> prices) {
		this.prices = new HashMap<>(prices);
	}

	/** The host's part: View0031's bind intent connects to a new stand-in with these prices. */
	public static BillingService register(Map<String, String> prices) {
		BillingService service = new BillingService(prices);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
		return service;
	}

	/** A test's own call: the user will pay for this sku. */
	public void allow(String sku) {
		allowed.add(sku);
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				Map<String, String> item = new LinkedHashMap<>();
				item.put("productId", sku);
				item.put("type", type);
				item.put("price", prices.get(sku));
				details.add(new JSONObject(item).toString());
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (!allowed.contains(sku)) {
			// BILLING_RESPONSE_RESULT_USER_CANCELED
			result.putInt("RESPONSE_CODE", 1);
			return result;
		}
		// the store's purchase screen, which the app starts for a result
		purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, purchase,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/** The purchase screen closes paid: RESULT_OK with the purchase data goes to the activity that started it. */
	public void finishPurchase(Activity activity) {
		Map<String, String> data = new LinkedHashMap<>();
		data.put("productId", purchase.getStringExtra("sku"));
		data.put("developerPayload", purchase.getStringExtra("developerPayload"));
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", new JSONObject(data).toString()).putExtra("INAPP_DATA_SIGNATURE", "");
		Shadows.shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK, result);
	}
}
