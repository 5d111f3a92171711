/*
 * Runs the same checks against each game's BillingUnityActivity listed in games(). Each activity
 * is built under Robolectric and its public methods are called by name through reflection. The
 * tests cover single-instance start, game points, opening the billing and restore screens and the
 * dialog mode they leave behind, analytics start and stop, the news popup, web links, device
 * queries and the inquiry mail dialog. The game classes keep static flags that outlive one
 * activity, so the constructor zeroes them before every build.
 */
package syronor.execreate;

import static jp.syronor.billing.BillingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import jp.syronor.billing.BillingTestSupport;
import jp.syronor.billing.SyronorBillingBaseActivity;

/** Each game's BillingUnityActivity, called by name as Unity's scripts call it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BillingUnityActivityTest {
	/**
	 * The {0} pattern names each run after its game class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> games() {
		return Arrays.asList(new Object[][] {
			{ syronor.execreate.alphadiagenesis2.BillingUnityActivity.class },
			{ syronor.execreate.asdivinedios.BillingUnityActivity.class } });
	}

	private final BillingTestSupport t = new BillingTestSupport();
	private final ActivityController<? extends Activity> controller;
	private final Activity game;

	public BillingUnityActivityTest(Class<? extends Activity> gameClass) throws Exception {
		// getDeclaredField also finds fields that are not public, hence setAccessible. Setting
		// each flag to 0 makes every test start as a first launch.
		for (String flag : new String[] { "create_flg", "ana_create_flg", "syronor_dialog_mode" }) {
			Field field = gameClass.getDeclaredField(flag);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
		controller = Robolectric.buildActivity(gameClass).setup();
		game = controller.get();
	}

	/**
	 * Matches on name and argument count only and invokes the first public match. invoke unboxes
	 * arguments such as 300 for int parameters and boxes results, so they compare with
	 * assertEquals as Integer or Boolean.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : game.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				return method.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Read as a public static field. The flows below leave it at 3 after a purchase, 5 after
	 * resuming from a restore request, and 4 after a failure closed with OK.
	 */
	private int mode() throws Exception {
		return game.getClass().getField("syronor_dialog_mode").getInt(null);
	}

	@Test
	public void startsOnceFullScreen() throws Exception {
		assertFalse(game.isFinishing());
		assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		// A second instance that is built and destroyed while the first lives does not clear the
		// guard, so the third instance still finishes at once. Only destroying the original lets a
		// new one start normally.
		Robolectric.buildActivity(game.getClass()).setup().destroy();
		assertTrue(Robolectric.buildActivity(game.getClass()).setup().get().isFinishing());
		controller.pause().stop().destroy();
		assertFalse(Robolectric.buildActivity(game.getClass()).setup().get().isFinishing());
	}

	@Test
	public void gamePoints() throws Exception {
		// Worked trace: init, then add 300, makes the next init return 300 while syronor_point_get
		// still gives 0. After update 0, adding 150 and using 50 leaves 100 in
		// user_syronor_point_add_get. Update 40 gives 40. Update 90 gives 90 and clears the amount
		// waiting to 0.
		call("syronor_kakin_init");
		call("syronor_point_add", 300);
		assertEquals(300, call("syronor_kakin_init"));
		assertEquals(0, call("syronor_point_get"));
		call("user_syronor_point_update", 0);
		call("syronor_point_add", 150);
		call("syronor_point_use", 50);
		assertEquals(100, call("user_syronor_point_add_get"));
		call("user_syronor_point_update", 40);
		assertEquals(40, call("syronor_point_get"));
		call("user_syronor_point_update", 90);
		assertEquals(90, call("syronor_point_get"));
		assertEquals(0, call("user_syronor_point_add_get"));
		call("syronor_point_max_set", 7000);
		// The maximum is read back through a new SyronorBilling, so it is stored beyond the
		// activity.
		assertEquals(7000, new jp.syronor.billing.SyronorBilling(t.app).getMaxPoint());
	}

	@Test
	public void pointsDoNothingBeforeInit() throws Exception {
		// Without syronor_kakin_init first, the add has no effect.
		call("syronor_point_add", 300);
		assertEquals(0, call("syronor_point_get"));
	}

	@Test
	public void buyOpensTheBillingScreenAndReportsSuccess() throws Exception {
		PlayBillingStandIn play = t.registerPlay();
		call("syronor_kakin_init");
		// syronor_point_dialog gives -1 while nothing is pending. It gives 0 once the billing
		// screen is requested, and after a result it gives 0 once and then -1 again.
		assertEquals(-1, call("syronor_point_dialog"));
		call("syronor_point_buy");
		// peek leaves the intent queued, so t.open below still starts from it.
		Intent request = shadowOf(t.app).peekNextStartedActivity();
		assertEquals(SyronorBillingBaseActivity.class.getName(), request.getComponent().getClassName());
		// The game asks for these three ids in this order, so row 1 is point_500, which adds the
		// 500 points checked at the end.
		assertEquals(Arrays.asList("point_100", "point_500", "item_unlock"), Arrays.asList(request.getStringArrayExtra("ITEM_ID")));
		assertEquals(0, call("syronor_point_dialog"));
		SyronorBillingBaseActivity screen = t.open();
		clickRow(screen, 1);
		play.setPurchaseAnswer(0);
		click(AlertDialog.BUTTON_POSITIVE);
		answerPlay(screen, play);
		assertEquals(3, mode());
		assertEquals(0, call("syronor_point_dialog"));
		assertEquals(-1, call("syronor_point_dialog"));
		assertEquals(500, call("user_syronor_point_add_get"));
	}

	@Test
	public void checkOpensRestoreAndReportsResumeOrFailure() throws Exception {
		call("syronor_kakin_init");
		call("syronor_point_chk");
		// A restore request carries no ITEM_ID extra. peek leaves this intent queued, so the later
		// open starts from it, not from the second check's intent.
		assertNull(shadowOf(t.app).peekNextStartedActivity().getStringArrayExtra("ITEM_ID"));
		// The restore screen is not opened; resuming the game alone sets mode 5.
		controller.pause().resume();
		assertEquals(5, mode());
		assertEquals(0, call("syronor_point_dialog"));
		assertEquals(-1, call("syronor_point_dialog"));
		call("syronor_point_chk");
		// No Play service is bound in this test, so initialization fails, and OK on the error
		// dialog leaves mode 4.
		t.open();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, mode());
	}

	@Test
	public void analyticsTracksStartStopAndEvents() throws Exception {
		// started and sent are fields of the EasyTracker instance these tests use, read to see
		// what the game did.
		EasyTracker tracker = EasyTracker.getInstance(game);
		call("analytics_send", "c", "a", "l", 1L);
		assertFalse(tracker.started.contains(game));
		call("analytics_create");
		assertTrue(tracker.started.contains(game));
		// Marks the count after analytics_create, so later sends are measured from here.
		int sent = tracker.sent.size();
		call("analytics_send", "cat", "act", "lab", 5L);
		// &ec and &ev are the Analytics event category and value keys, and the long 5 arrives as
		// the string "5".
		assertEquals("cat", tracker.sent.get(sent).get("&ec"));
		assertEquals("5", tracker.sent.get(sent).get("&ev"));
		// After analytics_create, the activity's stop and start remove it from and add it back to
		// the tracker.
		controller.stop();
		assertFalse(tracker.started.contains(game));
		controller.start();
		assertTrue(tracker.started.contains(game));
		call("analytics_destroy");
		assertFalse(tracker.started.contains(game));
		// After analytics_destroy a send adds nothing, so the count stays one above the mark.
		call("analytics_send", "c", "a", "l", 1L);
		assertEquals(sent + 1, tracker.sent.size());
	}

	private View news() {
		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		// The popup is taken to be the second child of the content frame. The result is null when
		// only the game's own view is there.
		return content.getChildCount() > 1 ? content.getChildAt(1) : null;
	}

	@Test
	public void newsPopupHidesOnPauseAndComesBackOnResume() throws Exception {
		// A negative x shows no popup.
		call("showNews", -1, 5);
		assertNull(news());
		call("showNews", 10, 20);
		assertEquals("News", ((TextView) news()).getText().toString());
		assertEquals(10f, news().getX(), 0);
		assertEquals(20f, news().getY(), 0);
		controller.pause();
		assertEquals(View.GONE, news().getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, news().getVisibility());
		// After hideEverything, a resume no longer brings the popup back.
		call("hideEverything");
		controller.pause().resume();
		assertEquals(View.GONE, news().getVisibility());
	}

	@Test
	public void webPageFallsBackToTheSecondAddress() throws Exception {
		// The first address is used when given. A null first address falls back to the second.
		// With a null first address and an empty second one, no activity is started.
		call("jump_web_page2", "http://127.0.0.1/a", "http://127.0.0.1/b");
		assertEquals("http://127.0.0.1/a", shadowOf(t.app).getNextStartedActivity().getDataString());
		call("jump_web_page2", null, "http://127.0.0.1/b");
		assertEquals("http://127.0.0.1/b", shadowOf(t.app).getNextStartedActivity().getDataString());
		call("jump_web_page2", null, "");
		assertNull(shadowOf(t.app).getNextStartedActivity());
	}

	@Test
	public void deviceQueries() throws Exception {
		// The default network here counts as connected until noNetwork clears it.
		assertEquals(true, call("netWorkCheck"));
		assertEquals(Build.MODEL, call("model_name_get"));
		assertEquals("1.0", call("ver_str_get"));
		assertEquals(0, call("xplay_chk"));
		// Model R800i makes xplay_chk answer 1, where the default model gives 0.
		ShadowBuild.setModel("R800i");
		assertEquals(1, call("xplay_chk"));
		// The default locale here makes isEnglishMode true. The locale is set back to US
		// afterwards so later tests see it unchanged.
		assertEquals(true, call("isEnglishMode"));
		Locale.setDefault(Locale.JAPANESE);
		assertEquals(false, call("isEnglishMode"));
		Locale.setDefault(Locale.US);
		t.noNetwork();
		assertEquals(false, call("netWorkCheck"));
	}

	/**
	 * The navexposed qualifier makes the device report exposed navigation keys, for which
	 * xplay_key_chk answers 1.
	 */
	@Test
	@Config(qualifiers = "navexposed")
	public void navigationKeysShown() throws Exception {
		assertEquals(1, call("xplay_key_chk"));
	}

	@Test
	public void signatureCheckAnswersOneHere() throws Exception {
		// The package's signatures are replaced before the check runs.
		shadowOf(t.app.getPackageManager()).getInternalMutablePackageInfo(t.app.getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		assertEquals(1, call("crack_chk"));
	}

	@Test
	public void sendMailOpensTheInquiry() throws Exception {
		call("sendMail", "APP01");
		// Idling lets the queued dialog show before its message is read.
		idle();
		assertEquals(t.app.getString(jp.syronor.sendmail.R.string.sm_dialog_body), dialogMessage());
	}
}
