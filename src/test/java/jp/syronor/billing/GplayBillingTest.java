/*
 * Runs SyronorBilling in Google Play mode against PlayBillingStandIn. The tests check the list,
 * purchase, cancel, error and restore paths through the callback record, the stored points and
 * entitlements, and whether the screen finishes. Each test gets a fresh support object and billing
 * instance. buy follows the usual order: request, open, click row 0, confirm Yes, then hand back
 * Play's answer.
 */
package jp.syronor.billing;

import static jp.syronor.billing.BillingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GplayBillingTest {
	private final BillingTestSupport t = new BillingTestSupport();
	private final SyronorBilling billing = new SyronorBilling(t.app, SyronorBilling.MARKET_GOOGLE_PLAY, 5000);

	/** Opens the list, buys row 0 with Yes, and answers Play's purchase screen. */
	private SyronorBillingBaseActivity buy(PlayBillingStandIn play, String itemCode, int answer) throws Exception {
		billing.requestBilling(new String[] { itemCode });
		SyronorBillingBaseActivity activity = t.open();
		clickRow(activity, 0);
		assertEquals(t.app.getString(R.string.kb_purchase_confirm), dialogMessage());
		play.setPurchaseAnswer(answer);
		click(AlertDialog.BUTTON_POSITIVE);
		// The check lets buy also serve flows in which no purchase screen was started, so there is
		// nothing to answer back.
		if (shadowOf(activity).getLastIntentSenderRequest() != null) {
			answerPlay(activity, play);
		}
		return activity;
	}

	@Test
	public void paidPointsItemAddsPointsAndSucceeds() throws Exception {
		PlayBillingStandIn play = t.registerPlay();
		billing.requestBilling(new String[] { "point_100", "item_unlock" });
		// Rows follow the requested order, and only the first two are compared.
		assertEquals(Arrays.asList("100 points|¥120|100 pt", "Full version|¥360|Item"), rows(t.open()).subList(0, 2));
		SyronorBillingBaseActivity activity = buy(play, "point_100", 0);
		assertEquals(100, billing.getPoint());
		// A points item is consumed after delivery, so Play no longer owns it and it can be bought
		// again.
		assertFalse(play.owns("point_100"));
		assertEquals(Arrays.asList("success:point_100"), t.results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void paidOneTimeItemIsOwnedAndLeavesTheList() throws Exception {
		PlayBillingStandIn play = t.registerPlay();
		buy(play, "item_unlock", 0);
		assertTrue(SyronorBilling.getEntitledItem(t.app).contains("item_unlock"));
		billing.requestBilling(new String[] { "point_100", "item_unlock" });
		// Two requested items would give three rows, counting the trailing extra row. Owning
		// item_unlock leaves two.
		assertEquals(2, rows(t.open()).size());
	}

	@Test
	public void cancelKeepsTheList() throws Exception {
		// Answer 1 is Play's user-canceled response, so nothing is delivered, no points are added
		// and the list stays open.
		SyronorBillingBaseActivity activity = buy(t.registerPlay(), "point_100", 1);
		assertFalse(activity.isFinishing());
		assertEquals(Collections.emptyList(), t.results);
		assertEquals(0, billing.getPoint());
	}

	@Test
	public void playErrorCodeShowsItsDialogAndOkFails() throws Exception {
		PlayBillingStandIn play = t.registerPlay();
		play.own("item_unlock");
		// Because the item is already owned, Play answers with an error, and the screen shows the
		// matching message instead of delivering.
		buy(play, "item_unlock", 0);
		assertEquals(t.app.getString(R.string.kbt_error_item_already_owned), dialogMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("failed:BIAO"), t.results);
	}

	@Test
	public void noBillingServiceFailsToInitialize() throws Exception {
		billing.requestBilling(new String[] { "point_100" });
		t.open();
		assertEquals(t.app.getString(R.string.kbg_error_failed_initialize), dialogMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		// A failed initialization reports an empty error code, so the record reads "failed:" with
		// nothing after it.
		assertEquals(Arrays.asList("failed:"), t.results);
	}

	@Test
	public void restoreRecordsOwnedItemsAndConsumesPoints() throws Exception {
		PlayBillingStandIn play = t.registerPlay();
		play.own("item_unlock");
		play.own("point_500");
		billing.requestRestore();
		t.open();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !t.results.isEmpty();
			}
		});
		// Restore reports a single success with an empty product id.
		assertEquals(Arrays.asList("success:"), t.results);
		assertTrue(SyronorBilling.getEntitledItem(t.app).contains("item_unlock"));
		// The owned points item is consumed during restore, so its 500 points are added and Play
		// no longer holds it.
		assertEquals(500, billing.getPoint());
		assertFalse(play.owns("point_500"));
	}
}
