/*
 * Runs SyronorBilling in its own-market mode against a local MarketServer, so the real HTTP path
 * is exercised. A purchase leaves the app for a payment page that carries the purchase id and the
 * item. The test then marks the purchase paid, sets an error or stops the server, and pauses and
 * resumes the screen, which makes it ask the server for the result. Outcomes are read from the
 * callback record, toasts, dialogs and stored points.
 */
package jp.syronor.billing;

import static jp.syronor.billing.BillingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import jp.syronor.market.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class TeikokuBillingTest {
	private final BillingTestSupport t = new BillingTestSupport();
	private final SyronorBilling billing = new SyronorBilling(t.app, SyronorBilling.MARKET_SYRONOR, 5000);
	/**
	 * The app's purchase id is read once. It must match the pid parameter of the payment page and
	 * the id the server's paid records are keyed by.
	 */
	private final String purchaseId = BillingObserverBase.getPurchaseID(t.app);
	private final MarketServer server;

	public TeikokuBillingTest() throws Exception {
		// Only the port is taken from the configured server URL, so the billing code's requests
		// reach this server. A new server is built for each test.
		server = new MarketServer(Uri.parse(t.app.getString(syronor.execreate.alphadiagenesis2.R.string.kbt_server_url)).getPort());
		// In the row check, the point_100 entry shows as "100 pt" and item_unlock shows as "Item".
		server.addItem("point_100", 120, 100);
		server.addItem("item_unlock", 360, 0);
	}

	@After
	public void stop() {
		// Stops the server after every test so the next test's server can bind the same port.
		server.stop();
	}

	/** Opens the list, buys row 0 with Yes, then comes back from the payment page. */
	private SyronorBillingBaseActivity buyAndReturn(Runnable onThePage) throws Exception {
		billing.requestBilling(new String[] { "point_100", "point_500", "item_unlock" });
		SyronorBillingBaseActivity activity = t.open();
		clickRow(activity, 0);
		click(AlertDialog.BUTTON_POSITIVE);
		// The payment page is opened as a started activity whose data URI carries pid and item
		// query parameters.
		Uri page = shadowOf(t.app).getNextStartedActivity().getData();
		assertEquals(purchaseId, page.getQueryParameter("pid"));
		assertEquals("point_100", page.getQueryParameter("item"));
		onThePage.run();
		// Pausing and resuming the controller plays the return from the payment page. The check
		// against the server happens on that resume.
		t.controller.pause().resume();
		return activity;
	}

	@Test
	public void paidPurchaseIsDeliveredOnReturn() throws Exception {
		billing.requestBilling(new String[] { "point_100", "point_500", "item_unlock" });
		SyronorBillingBaseActivity activity = t.open();
		assertEquals(Arrays.asList("100 points|¥120|100 pt", "Full version|¥360|Item"), rows(activity).subList(0, 2));
		// point_500 has no server entry. The first two rows are the server's items and one more
		// row follows them.
		assertEquals(3, rows(activity).size());
		assertFalse(activity.isFinishing());
		// The first screen is finished so that buyAndReturn's own request opens a fresh screen.
		activity.finish();
		buyAndReturn(new Runnable() {
			public void run() {
				server.markPaid(purchaseId, "point_100");
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !t.results.isEmpty();
			}
		});
		// Delivery reports success with an empty product id, not point_100.
		assertEquals(Arrays.asList("success:"), t.results);
		assertEquals(100, billing.getPoint());
	}

	@Test
	public void unpaidReturnShowsNoUpdateAndKeepsTheList() throws Exception {
		final SyronorBillingBaseActivity activity = buyAndReturn(new Runnable() {
			public void run() {
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// With no payment recorded, only the no-update toast appears: no callback fires and the
		// list stays open.
		assertEquals(t.app.getString(R.string.kb_purchase_no_update), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(Collections.emptyList(), t.results);
	}

	@Test
	public void serverErrorCodeShowsItsDialog() throws Exception {
		buyAndReturn(new Runnable() {
			public void run() {
				server.setError("SUSPENSION");
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return t.app.getString(R.string.kbt_error_suspension).equals(dialogMessage());
			}
		});
		click(AlertDialog.BUTTON_NEGATIVE);
		// The code that reaches the callback is SUSPENTION, not the server's SUSPENSION string.
		assertEquals(Arrays.asList("failed:SUSPENTION"), t.results);
	}

	@Test
	public void itemListErrorShowsItsDialog() throws Exception {
		// The error is set before the request, so the item-list fetch itself fails and the
		// item-data message appears when the screen opens.
		server.setError("ERR1");
		billing.requestBilling(new String[] { "point_100" });
		t.open();
		assertEquals(t.app.getString(R.string.kbt_error_failed_itemdata), dialogMessage());
	}

	@Test
	public void noConnectionShowsNotAccess() throws Exception {
		buyAndReturn(new Runnable() {
			public void run() {
				// With the server gone, the check on resume cannot connect, and the not-access
				// message is shown.
				server.stop();
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return t.app.getString(R.string.kbt_error_not_access).equals(dialogMessage());
			}
		});
	}

	@Test
	public void restoreDeliversWhatIsPaidOnce() throws Exception {
		server.markPaid(purchaseId, "item_unlock");
		server.markPaid(purchaseId, "point_100");
		billing.requestRestore();
		t.open();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !t.results.isEmpty();
			}
		});
		assertTrue(SyronorBilling.getEntitledItem(t.app).contains("item_unlock"));
		assertEquals(100, billing.getPoint());

		// A second restore finds nothing new. It shows the no-update toast and adds a second entry
		// to the record, and the points stay at 100, so the same paid purchase is not delivered
		// twice.
		billing.requestRestore();
		t.open();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return t.results.size() == 2;
			}
		});
		assertEquals(t.app.getString(R.string.kb_purchase_no_update), ShadowToast.getTextOfLatestToast());
		assertEquals(100, billing.getPoint());
	}
}
