package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon's Appstore in-app purchasing service (a billing service that is not served
 * as a package). It answers through the registered listener on the main thread, from the
 * catalogue its caller gives. A purchase answers FAILED (unpaid) unless a test's own call to
 * setPaid says otherwise; restore answers the receipts of the purchases it holds. The members
 * below "Stand-in controls" are not Amazon's.
 */
public final class PurchasingService {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static PurchasingListener listener;
	// sku -> price
	private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private static final Set<String> consumables = new HashSet<String>();
	private static final List<Receipt> receipts = new ArrayList<Receipt>();
	private static boolean paid;
	private static UserDataResponse.RequestStatus userStatus = UserDataResponse.RequestStatus.SUCCESSFUL;

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static void getUserData() {
		final UserDataResponse response = new UserDataResponse(userStatus);
		handler.post(new Runnable() {
			public void run() {
				listener.onUserDataResponse(response);
			}
		});
	}

	/**
	 * Here SKUs missing from the catalogue are dropped silently. Amazon's response also lists them
	 * as unavailable SKUs.
	 */
	public static void getProductData(Set<String> skus) {
		Map<String, Product> products = new LinkedHashMap<String, Product>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				products.put(sku, new Product(sku, catalogue.get(sku)));
			}
		}
		final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products);
		handler.post(new Runnable() {
			public void run() {
				listener.onProductDataResponse(response);
			}
		});
	}

	/**
	 * Here the answer is posted at once, with no purchase screen and no RequestId returned.
	 * Amazon's purchase shows its own purchase flow and returns a RequestId.
	 */
	public static void purchase(String sku) {
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
		Receipt receipt = null;
		if (!catalogue.containsKey(sku)) {
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		} else if (held(sku)) {
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		} else if (paid) {
			paid = false;
			receipt = new Receipt(sku, UUID.randomUUID().toString(), false);
			receipts.add(receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse(status, receipt);
		handler.post(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(response);
			}
		});
	}

	/**
	 * Here the reset flag is ignored and every held receipt is answered each time. Amazon's
	 * service, given false, answers only changes since the last call.
	 */
	public static void getPurchaseUpdates(boolean reset) {
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				new ArrayList<Receipt>(receipts));
		handler.post(new Runnable() {
			public void run() {
				listener.onPurchaseUpdatesResponse(response);
			}
		});
	}

	// A fulfilled consumable is no longer held.
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		Iterator<Receipt> it = receipts.iterator();
		while (it.hasNext()) {
			Receipt receipt = it.next();
			if (receipt.getReceiptId().equals(receiptId) && result == FulfillmentResult.FULFILLED
					&& consumables.contains(receipt.getSku())) {
				it.remove();
			}
		}
	}

	private static boolean held(String sku) {
		for (Receipt receipt : receipts) {
			if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
				return true;
			}
		}
		return false;
	}

	// Stand-in controls

	public static void addProduct(String sku, String price, boolean consumable) {
		catalogue.put(sku, price);
		if (consumable) {
			consumables.add(sku);
		}
	}

	public static void setPaid(boolean paidAnswer) {
		paid = paidAnswer;
	}

	public static void setUserDataStatus(UserDataResponse.RequestStatus status) {
		userStatus = status;
	}

	public static List<Receipt> heldReceipts() {
		return receipts;
	}

	public static void reset() {
		catalogue.clear();
		consumables.clear();
		receipts.clear();
		paid = false;
		userStatus = UserDataResponse.RequestStatus.SUCCESSFUL;
	}
}
