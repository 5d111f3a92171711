/*
 * Runs purchases through Google Play's bound billing service. initializeBilling binds; the
 * connection callback checks support, then loadSkuDetails fills prices and availability on a
 * worker thread and shows the list on the UI thread. startBilling launches Play's buy intent,
 * whose result returns through onActivityResult. That result and startRestore both pass each
 * purchase to deliver, and every failure goes through failed, which turns a Play response code
 * into an error string for the activity. mService is null until connected and after a disconnect,
 * so buying and restoring need the connection first.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Google Play's in-app billing, version 3: a one-time item (point 0) stays owned, a points item
 * is consumed as soon as its points are added.
 */
public class GplayBillingObserver extends BillingObserverBase {
	/**
	 * Every call to the service names this version.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int REQUEST_PURCHASE = 10001;
	private static final int RESULT_USER_CANCELED = 1;
	// Play's response codes, by value, as handleBillingError knows them
	private static final String[] ERROR_CODES = {
		"", "BILLINGERROR_USER_CANCELED", "BILLINGERROR_RESULT_SERVICE_UNAVAILABLE",
		"BILLINGERROR_RESULT_BILLING_UNAVAILABLE", "BILLINGERROR_RESULT_ITEM_UNAVAILABLE",
		"BILLINGERROR_RESULT_DEVELOPER_ERROR", "BILLINGERROR_RESULT_ERROR",
		"BILLINGERROR_ITEM_ALREADY_OWNED", "BILLINGERROR_ITEM_NOT_OWNED",
	};

	private IInAppBillingService mService;
	/**
	 * Kept because a cancelled result may carry no purchase data from which to name the item for
	 * onCancelled.
	 */
	private String billingItemCode;

	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			try {
				// A missing interface or any non-zero support answer ends initialization with the
				// error dialog, and no list is loaded.
				if (mService == null || mService.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP) != 0) {
					initializeFailed();
					return;
				}
			} catch (RemoteException e) {
				initializeFailed();
				return;
			}
			// getSkuDetails is a blocking remote call, so it runs off the main thread;
			// loadSkuDetails posts its own UI work back.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadSkuDetails();
				}
			}).start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public GplayBillingObserver(SyronorBillingBaseActivity activity) {
		super(activity);
	}

	@Override
	public void initializeBilling() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when nothing answers the intent, and then no connection
		// callback will ever come.
		if (!activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			initializeFailed();
		}
	}

	private void initializeFailed() {
		Log.e(TAG, "Google Play billing is not available");
		activity.removeProgress();
		activity.showErrorDialog(activity.getString(R.string.kbg_error_failed_initialize), true, "");
	}

	// Play's price goes into each loaded item; an item that Play does not know is not available.
	private void loadSkuDetails() {
		ArrayList<String> skus = new ArrayList<String>();
		for (SyronorSku sku : activity.skuList) {
			skus.add(sku.itemCode);
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		try {
			Bundle details = mService.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = details.getInt("RESPONSE_CODE");
			// A non-zero answer such as 3 becomes BILLINGERROR_RESULT_BILLING_UNAVAILABLE through
			// failed.
			if (response != 0) {
				failed(response);
				return;
			}
			HashSet<String> known = new HashSet<String>();
			for (String detail : details.getStringArrayList("DETAILS_LIST")) {
				JSONObject o = new JSONObject(detail);
				// Details for a product not in skuList are ignored.
				SyronorSku sku = activity.getSkuItem(o.getString("productId"));
				if (sku != null) {
					sku.priceString = o.getString("price");
					known.add(sku.itemCode);
				}
			}
			// Items missing from DETAILS_LIST are hidden. For example, with three items asked and
			// only point_100 returned, the other two get isAvailable false.
			for (SyronorSku sku : activity.skuList) {
				if (!known.contains(sku.itemCode)) {
					sku.isAvailable = false;
				}
			}
		} catch (RemoteException | JSONException e) {
			// A remote or JSON failure is reported as code 6, BILLINGERROR_RESULT_ERROR.
			failed(6);
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showBillingList();
			}
		});
	}

	@Override
	public void startBilling(String itemCode) {
		billingItemCode = itemCode;
		try {
			// The last argument is the developer payload, left empty.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, activity.getPackageName(), itemCode, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != 0) {
				failed(response);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Play's answer returns through the activity under REQUEST_PURCHASE and reaches
			// onActivityResult.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			failed(6);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE) {
			return;
		}
		// Missing data counts as code 6, while a missing RESPONSE_CODE extra counts as 0.
		int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		// Code 1 is a cancel whatever the result code; so is RESULT_CANCELED with code 0. For
		// example, backing out of Play's screen gives RESULT_CANCELED and no code, so it ends in
		// onCancelled, not failed.
		if (response == RESULT_USER_CANCELED || (resultCode == Activity.RESULT_CANCELED && response == 0)) {
			activity.onCancelled(billingItemCode);
			return;
		}
		// For example, RESULT_OK with code 7 goes to failed(7), BILLINGERROR_ITEM_ALREADY_OWNED.
		if (resultCode != Activity.RESULT_OK || response != 0) {
			failed(response);
			return;
		}
		try {
			JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
			String itemCode = purchase.getString("productId");
			// deliver stores the points or item before onSuccess reports them.
			deliver(itemCode, purchase.getString("purchaseToken"));
			activity.onSuccess(itemCode);
		} catch (JSONException | RemoteException e) {
			failed(6);
		}
	}

	@Override
	public void startRestore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The null continuation token asks for owned purchases from the start.
					Bundle owned = mService.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					if (response != 0) {
						failed(response);
						return;
					}
					for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
						JSONObject purchase = new JSONObject(data);
						// A restore also consumes any owned points item, so its points are added
						// now.
						deliver(purchase.getString("productId"), purchase.getString("purchaseToken"));
					}
				} catch (RemoteException | JSONException e) {
					failed(6);
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.onSuccess("");
					}
				});
			}
		}).start();
	}

	// A points item is consumed, then its points added; any other item is recorded as owned.
	private void deliver(String itemCode, String purchaseToken) throws RemoteException {
		SyronorSku sku = activity.getSkuItem(itemCode);
		if (sku != null && sku.point > 0) {
			// Points are added only when Play accepts the consume with 0; otherwise nothing is
			// added and the purchase stays owned for a later restore.
			if (mService.consumePurchase(API_VERSION, activity.getPackageName(), purchaseToken) == 0) {
				SyronorBilling.appendPoint(sku.point, activity);
			}
		} else {
			SyronorBilling.appendEntitledItem(new String[] { itemCode }, activity);
		}
	}

	private void failed(int response) {
		// For example, code 0 is not above zero and gives ERROR_CODES[6]; code 3 gives
		// BILLINGERROR_RESULT_BILLING_UNAVAILABLE; code 12 is past the table and gives
		// ERROR_CODES[6].
		final String errorCode = response > 0 && response < ERROR_CODES.length ? ERROR_CODES[response] : ERROR_CODES[6];
		Log.e(TAG, "Google Play response " + response);
		// failed is called from worker threads as well, so the dialog work is always posted to the
		// UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.removeProgress();
				activity.handleBillingError(errorCode);
			}
		});
	}
}
