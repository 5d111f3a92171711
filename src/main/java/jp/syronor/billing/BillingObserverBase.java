/*
 * Base for the market observers, holding the host activity and two preference-backed values. One
 * is the Syronor market's last download response, kept under SyronorBilling.PREFERENCE_NAME. The
 * other is a purchase ID kept in preferences named after the package. onActivityResult and
 * onResume do nothing here, so an observer overrides only the ones its market uses.
 */
package jp.syronor.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * What every market observer shares: the host activity, the last download response of the
 * Syronor market, and the purchase ID that the inquiry mail carries.
 */
public abstract class BillingObserverBase implements ISyronorBillingObserver {
	protected static final String TAG = "SyronorBillingObserver";

	protected SyronorBillingBaseActivity activity;

	public BillingObserverBase(SyronorBillingBaseActivity activity) {
		this.activity = activity;
	}

	protected String getDlResponse() {
		SharedPreferences pref = activity.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns "" until a response has been saved.
		return pref.getString("DL_RESPONSE", "");
	}

	protected void saveDlResponse(String dlResponse) {
		SharedPreferences pref = activity.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so a read right after sees the new value.
		pref.edit().putString("DL_RESPONSE", dlResponse).commit();
	}

	/**
	 * Made once and kept under the package's own preferences, where SendMail reads it.
	 */
	public static String getPurchaseID(Context context) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String purchaseId = pref.getString("SYRONOR_UUID", "");
		// The first call on a device generates a random UUID and commits it, so every later call
		// and SendMail get the same ID until the app's data is cleared.
		if ("".equals(purchaseId)) {
			purchaseId = UUID.randomUUID().toString();
			pref.edit().putString("SYRONOR_UUID", purchaseId).commit();
		}
		return purchaseId;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume() {
	}
}
