/*
 * Covers the shared billing library under Robolectric with the Google Play path. It tests the
 * point and owned-item stores, market choice from the package name, and the billing screen's rows
 * and error dialogs with their failure results. It also covers the 60-second connection timeout,
 * the legal-notice row and the inquiry mail built by SendMail. Each test gets a new
 * BillingTestSupport, whose app, results list and dialog helpers it uses. ALL is the full request
 * for tests that do not check the rows themselves.
 */
package jp.syronor.billing;

import static jp.syronor.billing.BillingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.syronor.sendmail.SendMail;

@RunWith(RobolectricTestRunner.class)
public class BillingLibraryTest {
	private final BillingTestSupport t = new BillingTestSupport();
	private static final String[] ALL = { "point_100", "point_500", "item_unlock" };

	@Test
	public void pointStoreIsKeptAcrossInstances() throws Exception {
		// Each step uses a new instance, so values must come from storage: 50 plus 100 gives 150,
		// minus 30 gives 120, and setting the cap leaves the points at 120.
		new SyronorBilling(t.app).setPoint(50);
		assertEquals(150, new SyronorBilling(t.app).appendPoint(100));
		assertEquals(120, new SyronorBilling(t.app).usePoint(30));
		new SyronorBilling(t.app).setMaxPoint(9000);
		assertEquals(120, new SyronorBilling(t.app).getPoint());
		assertEquals(9000, new SyronorBilling(t.app).getMaxPoint());
	}

	@Test
	public void marketChoiceResolvesAutoFromThePackageName() throws Exception {
		// The constructor's cap applies at once; AUTO is resolved only when checkMarket runs.
		SyronorBilling billing = new SyronorBilling(t.app, SyronorBilling.MARKET_PACKAGE_AUTO, 5000);
		assertEquals(5000, billing.getMaxPoint());
		billing.checkMarket();
		// The test app's own package name resolves to Google Play.
		assertEquals(SyronorBilling.MARKET_GOOGLE_PLAY, billing.getMarket());
		assertEquals(SyronorBilling.MARKET_AMAZON, billing.setMarket(SyronorBilling.MARKET_AMAZON));
		// A name containing both teikoku and amazon resolves to the Syronor market, so teikoku
		// takes precedence.
		assertEquals(SyronorBilling.MARKET_SYRONOR, resolve("jp.teikoku.amazon.game"));
		assertEquals(SyronorBilling.MARKET_AMAZON, resolve("jp.amazon.game"));
	}

	private int resolve(final String packageName) {
		// Only getPackageName is overridden, so everything else still comes from the test app.
		SyronorBilling billing = new SyronorBilling(new ContextWrapper(t.app) {
			@Override
			public String getPackageName() {
				return packageName;
			}
		}, SyronorBilling.MARKET_PACKAGE_AUTO, 5000);
		billing.checkMarket();
		return billing.getMarket();
	}

	@Test
	public void ownedItemsAreMerged() throws Exception {
		SyronorBilling.appendEntitledItem(new String[] { "a", "b" }, t.app);
		// A second call merges with the stored items instead of replacing them.
		SyronorBilling.appendEntitledItem(new String[] { "b", "c" }, t.app);
		assertTrue(SyronorBilling.getEntitledItem(t.app).containsAll(Arrays.asList("a", "b", "c")));
	}

	@Test
	public void itemListShowsRequestedItemsUnderTheCapAndNotOwned() throws Exception {
		t.registerPlay();
		SyronorBilling billing = new SyronorBilling(t.app, SyronorBilling.MARKET_GOOGLE_PLAY, 5000);
		// With 4600 points and a cap of 5000, point_500 would reach 5100 and is hidden, while
		// point_100 reaches 4700 and is shown; the legal-notice row is still appended.
		billing.setPoint(4600);
		billing.requestBilling(new String[] { "point_100", "point_500" });
		SyronorBillingBaseActivity activity = t.open();
		assertEquals(Arrays.asList("100 points|¥120|100 pt", "Legal notice (Act on Specified Commercial Transactions)"), rows(activity));
		// The row view built by the adapter carries an icon drawable.
		assertNotNull(((ImageView) list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.iconImage)).getDrawable());
	}

	@Test
	public void noItemLeftShowsTheErrorAndOkFails() throws Exception {
		t.registerPlay();
		// The only requested item is already owned, so no row remains and the kb_no_item error
		// appears.
		SyronorBilling.appendEntitledItem(new String[] { "item_unlock" }, t.app);
		new SyronorBilling(t.app).requestBilling(new String[] { "item_unlock" });
		SyronorBillingBaseActivity activity = t.open();
		rows(activity);
		// The error dialog is posted, so the looper must run before it can be read.
		idle();
		assertEquals(t.app.getString(R.string.kb_no_item), dialogMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("failed:"), t.results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNetworkShowsTheErrorAndOkFails() throws Exception {
		t.noNetwork();
		new SyronorBilling(t.app).requestBilling(ALL);
		SyronorBillingBaseActivity activity = t.open();
		assertEquals(t.app.getString(R.string.kbt_error_not_access), dialogMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		// A missing network fails with the CONNECTION code, and the screen finishes.
		assertEquals(Arrays.asList("failed:CONNECTION"), t.results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAnswerIn60SecondsTimesOut() throws Exception {
		t.registerPlay();
		new SyronorBilling(t.app).requestBilling(ALL);
		SyronorBillingBaseActivity activity = t.open();
		clickRow(activity, 0);
		click(AlertDialog.BUTTON_POSITIVE);
		// At 59 seconds the connecting dialog still shows; one more second reaches 60 and replaces
		// it with the timeout, which reports TO.
		shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
		assertEquals(t.app.getString(R.string.kb_connecting), dialogMessage());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(t.app.getString(R.string.kb_timeout), dialogMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("failed:TO"), t.results);
	}

	@Test
	public void legalNoticeRowShowsTheAsctPage() throws Exception {
		t.registerPlay();
		new SyronorBilling(t.app).requestBilling(ALL);
		SyronorBillingBaseActivity activity = t.open();
		// With all three items shown, index 3 is the legal-notice row after them.
		clickRow(activity, 3);
		WebView page = (WebView) shadowOf(dialog()).getView();
		// The page loaded is the test app's asct_url, inside a dialog closed by kb_close.
		assertEquals("http://127.0.0.1:18480/asct.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(t.app.getString(R.string.kb_close), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// With no network, the same row shows a toast instead of the dialog.
		t.noNetwork();
		clickRow(activity, 3);
		assertEquals(t.app.getString(R.string.kbt_error_not_access), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inquiryMailCarriesTheAppAndPurchaseId() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String purchaseId = BillingObserverBase.getPurchaseID(activity);
		// With an empty third argument the dialog shows sm_dialog_body, and its positive button
		// starts a SENDTO mail.
		SendMail.otoiawase(activity, "APP01", "");
		idle();
		assertEquals(t.app.getString(jp.syronor.sendmail.R.string.sm_dialog_body), dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(t.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		for (String line : new String[] { "Package:syronor.execreate.alphadiagenesis2", "AppID:APP01", "Version:1.0",
				"Device:", "OS:", "PurchaseID:" + purchaseId }) {
			// Lines with fixed values must end in a newline; Device and OS are checked only by
			// their prefix because their values depend on the device.
			assertTrue(line, body.contains(line + (line.endsWith(":") ? "" : "\n")));
		}

		SendMail.otoiawase(activity, "APP01", "given");
		idle();
		click(AlertDialog.BUTTON_NEUTRAL);
		// With a non-empty third argument, the neutral button opens the FAQ page.
		assertEquals("http://127.0.0.1:18480/faq.html", shadowOf(t.app).getNextStartedActivity().getDataString());

		SendMail.otoiawase(activity, "APP01", "given");
		idle();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		// The negative button closes the dialog and starts nothing.
		assertNull(shadowOf(t.app).getNextStartedActivity());
	}
}
