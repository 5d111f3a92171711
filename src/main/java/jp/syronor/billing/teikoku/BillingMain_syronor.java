/*
 * Drives a Syronor-market purchase in two steps. start_Billing opens the server's pay page in a
 * browser with the app, purchase ID and item, and clears http_flag. payInfo then asks the server
 * what has been paid since dlResponse and sets http_flag again. The answer is parsed on the UI
 * thread into item_Get, notBilling or biillingError, which here only log. The restore flag set by
 * start_Billing decides whether NOTPAY ends through notBilling or as an error.
 */
package jp.syronor.billing.teikoku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import jp.syronor.billing.common.http.itemcodeGet;

/**
 * A purchase on the Syronor market: the payment page in the browser, then one check of what
 * this purchase ID has paid since dlResponse. The check answers "OK" with the new dl response,
 * the points, the item codes and the download-code urls on a line each, "NOTPAY", or an error
 * code.
 */
public class BillingMain_syronor {
	private static final String TAG = "BillingMain_syronor";

	// false while a payment page is open and not checked yet
	public boolean http_flag = true;

	protected Activity activity;
	private String dlResponse;
	private String purchaseId;
	private boolean restore = false;

	public BillingMain_syronor(Activity activity, String dlResponse, String purchaseId) {
		this.activity = activity;
		this.dlResponse = dlResponse;
		this.purchaseId = purchaseId;
	}

	// "" is a restore: the check runs at once, with no page.
	public void start_Billing(String itemCode) {
		// The flag is kept for payInfo, which reads it when the answer arrives.
		restore = "".equals(itemCode);
		if (restore) {
			payInfo();
			return;
		}
		http_flag = false;
		Uri page = Uri.parse(itemcodeGet.serverUrl(activity) + "pay").buildUpon()
				.appendQueryParameter("app", activity.getPackageName())
				.appendQueryParameter("pid", purchaseId)
				.appendQueryParameter("item", itemCode).build();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
	}

	public void payInfo() {
		// The flag is raised when the check starts, not when its answer arrives.
		http_flag = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String[] lines;
				try {
					lines = itemcodeGet.httpGet(activity, "payinfo?app=" + Uri.encode(activity.getPackageName())
							+ "&pid=" + Uri.encode(purchaseId) + "&dl=" + Uri.encode(dlResponse));
				} catch (final IOException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							biillingError(itemcodeGet.errorCode(e));
						}
					});
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("OK".equals(lines[0]) && lines.length >= 5) {
							item_Get(Integer.parseInt(lines[2]), list(lines[3]), lines[1], list(lines[4]));
						} else if ("NOTPAY".equals(lines[0]) && restore) {
							notBilling();
						} else {
							biillingError(lines[0]);
						}
					}
				});
			}
		}).start();
	}

	private static String[] list(String line) {
		// An empty line gives no entries, since splitting "" would give one empty string.
		return line.length() == 0 ? new String[0] : line.split(",");
	}

	public void biillingError(String errorString) {
		Log.e(TAG, "biillingError " + errorString);
	}

	public void item_Get(int movInfo, String[] item_Code, String dl_Url, String[] DKcd_Url) {
		Log.d(TAG, "item_Get " + movInfo + " points, " + item_Code.length + " items");
	}

	public void notBilling() {
		Log.d(TAG, "notBilling");
	}
}
