/*
 * Runs purchases through a BillingMain_syronor instance and keeps the activity's sku list in step
 * with server data. initializeBilling must run first: it creates the billing object from the
 * stored download response and purchase id, then requests the item list, whose callbacks set
 * prices and points on activity.skuList and show the list. A completed purchase saves the new
 * download URL, rebuilds the billing object, adds points and entitled items and reports success.
 * onResume asks for pay info whenever http_flag is false.
 */
package jp.syronor.billing;

import android.content.Intent;
import android.util.Log;

import java.util.HashSet;

import jp.syronor.billing.common.http.itemcodeGet;
import jp.syronor.billing.teikoku.BillingMain_syronor;

public class TeikokuBillingObserver extends BillingObserverBase {

    private BillingMain_syronor billingMainSyronor;
	
	public TeikokuBillingObserver(SyronorBillingBaseActivity activity) {
		super(activity);
	}
	
	private void createBillingMain() {
	    Log.d(TAG, "PurchaseID=" + getPurchaseID(activity));
	    // The anonymous subclass hands each billing event to the activity or to handleItemGet
	    // before running the base implementation.
	    billingMainSyronor = new BillingMain_syronor(activity, getDlResponse(), getPurchaseID(activity)) {
            @Override
            public void biillingError(String errorString) {
                TeikokuBillingObserver.this.activity.handleBillingError(errorString);
                super.biillingError(errorString);
            }
            @Override
            public void item_Get(int movInfo,
                    String[] item_Code, String dl_Url, String[] DKcd_Url) {
                TeikokuBillingObserver.this.handleItemGet(movInfo, item_Code, dl_Url, DKcd_Url);
                super.item_Get(movInfo, item_Code, dl_Url, DKcd_Url);
            }
            @Override
            public void notBilling() {
                // When there is nothing to bill, the user sees the no-update toast and the
                // activity still gets onSuccess with an empty string.
                TeikokuBillingObserver.this.activity.showToast(TeikokuBillingObserver.this.activity.getString(R.string.kb_purchase_no_update));
                TeikokuBillingObserver.this.activity.onSuccess("");
                super.notBilling();
            }
        };
	}
	protected void handleItemGet(int movInfo, String[] item_Code,
            String dl_Url, String[] DKcd_Url) {
	    activity.showToast(activity.getString(R.string.kb_purchase_thanks));
	    saveDlResponse(dl_Url);
	    // Rebuilt after saveDlResponse, so the new instance's constructor calls getDlResponse only
	    // after the URL was stored.
	    createBillingMain();
	    SyronorBilling.appendPoint(movInfo, activity);
	    SyronorBilling.appendEntitledItem(item_Code, activity);
		activity.onSuccess("");
	}
	@Override
	public void onResume() {
	    // billingMainSyronor exists only after initializeBilling; calling this, startBilling or
	    // startRestore earlier throws NullPointerException.
	    if (!billingMainSyronor.http_flag) {
	        billingMainSyronor.payInfo();
	    }
	}
	/**
	 * Results arrive only through the itemcodeGet callbacks; the method itself returns null.
	 */
	private String[] getItemList_syronor() {
			new itemcodeGet(activity) {
				private final HashSet<SyronorSku> availItem = new HashSet<SyronorSku>();
				@Override
				public void itemListError(String errorString) {
					TeikokuBillingObserver.this.activity.showErrorDialog(TeikokuBillingObserver.this.activity.getString(R.string.kbt_error_failed_itemdata), true, "");
				}
				@Override
				public void itemList(int itemCount, String[] itemCode,
						int[] price, int[] point) {
						// For each returned code, the first sku with that code takes its price and
						// point; unlike itemPointList, this callback neither marks missing skus
						// nor shows the list.
						for (int i = 0; i < itemCount; i++) {
							for (SyronorSku s : TeikokuBillingObserver.this.activity.skuList) {
								if (s.itemCode.equals(itemCode[i])) {
									s.price = price[i];
									s.point = point[i];
									availItem.add(s);
									break;
								}
							}
						}
					}
				@Override
				public void itemPointList(int itemCount, String[] itemCode,
						int[] price, int[] point) {
					// Each sku takes the first matching returned code. Example: skuList holds A, B
					// and C and the server returns A and C; A and C get server price and point, B
					// ends with isAvailable false, then the list is shown.
					for (SyronorSku s : TeikokuBillingObserver.this.activity.skuList) {
						for (int i = 0; i < itemCount; i++) {
							if (s.itemCode.equals(itemCode[i])) {
									s.price = price[i];
									s.point = point[i];
									availItem.add(s);
								break;
							}
						}
					}
					// availItem relies on identity, as SyronorSku does not override equals, so only
					// the same sku objects count as available.
					for (SyronorSku s : TeikokuBillingObserver.this.activity.skuList) {
						if (!availItem.contains(s)) {
							s.isAvailable = false;
						}
					}
					TeikokuBillingObserver.this.activity.showBillingList();
				}
			}.listGet_start();
		return null;
	}

    @Override
    public void startBilling(String skuStr) {
        // skuStr goes straight to start_Billing as the item to buy.
        billingMainSyronor.start_Billing(skuStr);
    }

    @Override
    public void initializeBilling() {
        createBillingMain();
        getItemList_syronor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void startRestore() {
        // Restore reuses start_Billing with an empty item code.
        billingMainSyronor.start_Billing("");
    }

}
