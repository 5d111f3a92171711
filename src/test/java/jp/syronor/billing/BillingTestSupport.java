/*
 * Drives the billing screen under Robolectric for the tests. The constructor installs a
 * SyronorBilling callback that appends each outcome to results as "success:<id>" or
 * "failed:<code>", and the tests assert on that list. registerPlay binds Play's billing intent to
 * a PlayBillingStandIn that has three priced SKUs. open builds SyronorBillingBaseActivity from the
 * intent that was started last, and the static helpers read and click its rows and dialogs. Each
 * click helper idles the main looper afterwards, so queued work has run before the test looks.
 * Calls go in order: a request on SyronorBilling, then open, then row and dialog clicks.
 */
package jp.syronor.billing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the billing tests share: the callback record, the screen, its rows and dialogs. */
public class BillingTestSupport {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<String> results = new ArrayList<String>();

	public BillingTestSupport() {
		// The callback is set through a static call, so it is in place before any SyronorBilling
		// is built and outlives this instance.
		SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
			public void onBillingSuccess(String productId) {
				results.add("success:" + productId);
			}
			public void onBillingFailed(String errorCode) {
				results.add("failed:" + errorCode);
			}
		});
	}

	public PlayBillingStandIn registerPlay() {
		PlayBillingStandIn play = new PlayBillingStandIn(app);
		play.addSku("point_100", "¥120");
		play.addSku("point_500", "¥500");
		play.addSku("item_unlock", "¥360");
		// bindService is matched on this action and Play's package, so the billing code's bind
		// reaches the given binder. Without this call no billing service is found, which is the
		// case noBillingServiceFailsToInitialize tests.
		Intent bind = new Intent(PlayBillingStandIn.BIND_ACTION).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		return play;
	}

	/**
	 * Set by open and used later for lifecycle steps such as pause and resume. It stays null until
	 * open has run.
	 */
	public ActivityController<SyronorBillingBaseActivity> controller;

	/**
	 * Starts the screen from the intent that requestBilling or requestRestore asked for, and waits
	 * until its spinner is gone.
	 */
	public SyronorBillingBaseActivity open() throws Exception {
		// getNextStartedActivity removes the intent from the queue, so a second open takes the
		// next started intent, not the same one.
		Intent intent = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup();
		// Only a showing ProgressDialog keeps the wait going, so an error AlertDialog shown
		// instead also ends it.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !(dialog() instanceof ProgressDialog && dialog().isShowing());
			}
		});
		return controller.get();
	}

	public void noNetwork() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on other threads answers there). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The loop runs at most 500 rounds of idle plus a 10 ms sleep, about 5 seconds. If the
		// condition still does not hold after that, the final assert fails the test.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/** Play's purchase screen gives its answer back to the billing screen. */
	public static void answerPlay(SyronorBillingBaseActivity screen, PlayBillingStandIn play) {
		Intent data = new Intent();
		int resultCode = play.answerPurchaseScreen(data);
		// Play's answer goes back through onActivityResult with the request code of the last
		// intent sender started. This requires that the screen has started Play's purchase intent;
		// otherwise getLastIntentSenderRequest gives nothing to read.
		shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, resultCode, data);
		idle();
	}

	public static ListView list(SyronorBillingBaseActivity activity) {
		return (ListView) activity.findViewById(R.id.kb_listview1);
	}

	/** Each row's texts, joined by "|"; the legal-notice row gives its one text. */
	public static List<String> rows(SyronorBillingBaseActivity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes each row be built afresh. A row that is a plain TextView is
			// taken as the single-text row.
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof TextView) {
				rows.add(((TextView) row).getText().toString());
			} else {
				rows.add(text(row, R.id.kb_age_check_textview) + "|" + text(row, R.id.textView2) + "|" + text(row, R.id.textView3));
			}
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	public static void clickRow(SyronorBillingBaseActivity activity, int position) {
		ListView list = list(activity);
		// The position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	public static AlertDialog dialog() {
		// ProgressDialog is a subclass of AlertDialog, so the cast holds while the spinner is
		// showing too.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Clicks a button of the latest dialog: BUTTON_POSITIVE for Yes, BUTTON_NEGATIVE for No and OK. */
	public static void click(int which) {
		dialog().getButton(which).performClick();
		idle();
	}
}
