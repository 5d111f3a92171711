/*
 * Connects the billing screen to Amazon's purchasing service. initializeBilling asks for product
 * data on every item in the activity's skuList. onProductDataResponse copies prices into those
 * items or marks them unavailable, then shows the list, unless user data has already failed.
 * Purchase and purchase-updates answers record points or owned items through SyronorBilling and
 * report onSuccess to the activity. Every failure removes the progress and shows an error dialog.
 */
package jp.syronor.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;

/**
 * Amazon's in-app purchasing. The activity registers this observer as the listener and asks for
 * the user data; every answer arrives on the main thread.
 */
public class AmazonBillingObserver extends BillingObserverBase implements PurchasingListener {
	// Set once the user data has failed, so that the item list is not shown over its dialog.
	private boolean userDataFailed = false;

	public AmazonBillingObserver(SyronorBillingBaseActivity activity) {
		super(activity);
	}

	@Override
	public void initializeBilling() {
		HashSet<String> skus = new HashSet<String>();
		for (SyronorSku sku : activity.skuList) {
			skus.add(sku.itemCode);
		}
		// The answer comes back in onProductDataResponse, which fills the same SyronorSku objects
		// the list is built from.
		PurchasingService.getProductData(skus);
	}

	@Override
	public void startBilling(String itemCode) {
		PurchasingService.purchase(itemCode);
	}

	@Override
	public void startRestore() {
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		Log.d(TAG, "onUserDataResponse " + response.getRequestStatus());
		switch (response.getRequestStatus()) {
		case FAILED:
			userDataFailed = true;
			showError(R.string.kbz_error_failed_userdata);
			break;
		case NOT_SUPPORTED:
			userDataFailed = true;
			showError(R.string.kbz_error_failed_notsupported);
			break;
		// SUCCESSFUL needs no action here; the product-data answer is what shows the list.
		default:
			break;
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		Log.d(TAG, "onProductDataResponse " + response.getRequestStatus());
		// Once user data has failed, its error dialog stays up and the list is never shown over
		// it.
		if (userDataFailed) {
			return;
		}
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
			showError(R.string.kbz_error_failed_itemdata);
			return;
		}
		for (SyronorSku sku : activity.skuList) {
			// An item the store does not return is hidden. For example, with point_100 and
			// point_500 requested and only point_100 known, point_500 gets isAvailable false and
			// keeps its old priceString.
			Product product = response.getProductData().get(sku.itemCode);
			if (product == null) {
				sku.isAvailable = false;
			} else {
				sku.priceString = product.getPrice();
			}
		}
		activity.showBillingList();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Log.d(TAG, "onPurchaseResponse " + response.getRequestStatus());
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			Receipt receipt = response.getReceipt();
			SyronorSku sku = activity.getSkuItem(receipt.getSku());
			// Only an item known in skuList with a positive point value adds points; an unknown
			// code or a point-0 item is recorded as owned by its store code.
			if (sku != null && sku.point > 0) {
				SyronorBilling.appendPoint(sku.point, activity);
			} else {
				SyronorBilling.appendEntitledItem(new String[] { receipt.getSku() }, activity);
			}
			// Fulfillment is reported only after the points or item have been stored, so the store
			// drops the receipt once the local record exists.
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
			activity.onSuccess(receipt.getSku());
			break;
		case ALREADY_PURCHASED:
			showError(R.string.kbz_error_already_entitled);
			break;
		case INVALID_SKU:
			showError(R.string.kbz_error_invalid_sku);
			break;
		case NOT_SUPPORTED:
			showError(R.string.kbz_error_failed_notsupported);
			break;
		default:
			showError(R.string.kbz_error_failed_purchase);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.d(TAG, "onPurchaseUpdatesResponse " + response.getRequestStatus());
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			showError(R.string.kbz_error_failed_update);
			return;
		}
		for (Receipt receipt : response.getReceipts()) {
			// Cancelled receipts are skipped, so a refunded item is not restored; an answer with
			// no receipts still reports success.
			if (!receipt.isCanceled()) {
				SyronorBilling.appendEntitledItem(new String[] { receipt.getSku() }, activity);
			}
		}
		// The empty code marks this success as a restore rather than a purchase.
		activity.onSuccess("");
	}

	/**
	 * The progress indicator is removed first so the dialog is not shown under it.
	 */
	private void showError(int message) {
		activity.removeProgress();
		activity.showErrorDialog(activity.getString(message), true, "");
	}
}
