/*
 * Tests the Amazon path end to end under Robolectric. Each test requests billing or a restore
 * through SyronorBilling with MARKET_AMAZON, opens the screen through BillingTestSupport, and
 * checks rows, dialogs, stored points, owned items and the results the host records.
 * PurchasingService's static products, paid flag, held receipts and user-data status are reset in
 * the constructor. Every test therefore starts with only point_100 and item_unlock known.
 */
package jp.syronor.billing;

import static jp.syronor.billing.BillingTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
	private final BillingTestSupport t = new BillingTestSupport();
	/**
	 * The cap of 5000 is well above any purchase here, so no item is hidden by it.
	 */
	private final SyronorBilling billing = new SyronorBilling(t.app, SyronorBilling.MARKET_AMAZON, 5000);

	public AmazonBillingTest() {
		// JUnit builds a new instance per test, so this reset runs before every test.
		PurchasingService.reset();
		PurchasingService.addProduct("point_100", "$0.99", true);
		PurchasingService.addProduct("item_unlock", "$2.99", false);
	}

	@Test
	public void paidPurchaseAddsPointsWithoutConfirming() throws Exception {
		billing.requestBilling(new String[] { "point_100", "point_500", "item_unlock" });
		SyronorBillingBaseActivity activity = t.open();
		// point_500 was never added to the store, so it is hidden; only the first two rows are
		// compared because further rows follow them.
		assertEquals(Arrays.asList("100 points|$0.99|100 pt", "Full version|$2.99|Item"), rows(activity).subList(0, 2));
		PurchasingService.setPaid(true);
		// With the paid flag set, picking the row completes the purchase without any confirmation
		// dialog.
		clickRow(activity, 0);
		assertEquals(100, billing.getPoint());
		assertEquals(Arrays.asList("success:point_100"), t.results);
		// The receipt was fulfilled, so the store holds nothing afterwards.
		assertTrue(PurchasingService.heldReceipts().isEmpty());
	}

	@Test
	public void unpaidPurchaseShowsItsErrorAndOkFails() throws Exception {
		billing.requestBilling(new String[] { "item_unlock" });
		clickRow(t.open(), 0);
		assertEquals(t.app.getString(R.string.kbz_error_failed_purchase), dialogMessage());
		// Dismissing the error reports a failure with an empty code, and the item is not recorded.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("failed:"), t.results);
		assertFalse(SyronorBilling.getEntitledItem(t.app).contains("item_unlock"));
	}

	@Test
	public void itemHeldByTheStoreIsAlreadyEntitled() throws Exception {
		// A receipt already held makes the purchase answer ALREADY_PURCHASED.
		PurchasingService.heldReceipts().add(new Receipt("item_unlock", "r1", false));
		billing.requestBilling(new String[] { "item_unlock" });
		clickRow(t.open(), 0);
		assertEquals(t.app.getString(R.string.kbz_error_already_entitled), dialogMessage());
	}

	@Test
	public void failedUserDataShowsItsErrorInsteadOfTheList() throws Exception {
		PurchasingService.setUserDataStatus(UserDataResponse.RequestStatus.FAILED);
		billing.requestBilling(new String[] { "item_unlock" });
		SyronorBillingBaseActivity activity = t.open();
		assertEquals(t.app.getString(R.string.kbz_error_failed_userdata), dialogMessage());
		// A null list shows that showBillingList never ran after the user-data failure.
		assertNull(list(activity));
	}

	@Test
	public void restoreRecordsReceiptsNotCancelled() throws Exception {
		PurchasingService.heldReceipts().add(new Receipt("item_unlock", "r1", false));
		// The true flag marks r2 cancelled, so item_old must not be restored.
		PurchasingService.heldReceipts().add(new Receipt("item_old", "r2", true));
		billing.requestRestore();
		t.open();
		assertEquals(Arrays.asList("success:"), t.results);
		assertTrue(SyronorBilling.getEntitledItem(t.app).contains("item_unlock"));
		assertFalse(SyronorBilling.getEntitledItem(t.app).contains("item_old"));
	}
}
