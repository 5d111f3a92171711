/*
 * Drives each game's BillingUnityActivity under Robolectric the way a game's scripts would. run
 * builds a fresh BillingTestSupport host and gives the package one signing certificate. It
 * registers the Play service, sets the activity up, then calls a fixed sequence of the activity's
 * methods by name through call, printing each result. For the purchase, it opens the billing
 * screen from the host after syronor_point_buy, picks the first row, sets Play's answer, confirms
 * and lets answerPlay deliver the reply. The game is then paused and resumed before the remaining
 * calls.
 */
package syronor.execreate;

import static jp.syronor.billing.BillingTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.Signature;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import jp.syronor.billing.BillingTestSupport;
import jp.syronor.billing.SyronorBillingBaseActivity;

/**
 * The start: Unity's part and no more. Under Robolectric it runs each game's
 * BillingUnityActivity through its lifecycle and calls, by name, what a game's scripts call,
 * printing what comes back. Google Play's stand-in is registered for the bind, and the package
 * is given a signing certificate, as a device would.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void runBothGames() throws Exception {
		run(syronor.execreate.alphadiagenesis2.BillingUnityActivity.class);
		run(syronor.execreate.asdivinedios.BillingUnityActivity.class);
	}

	private void run(Class<? extends Activity> gameClass) throws Exception {
		System.out.println("== " + gameClass.getName());
		BillingTestSupport host = new BillingTestSupport();
		// The signatures are set before the activity is built, so anything that reads PackageInfo
		// signatures during setup or later sees exactly this one certificate.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		PlayBillingStandIn play = host.registerPlay();
		// setup() takes the activity through create, start and resume, so the game is in its
		// running state before any script call.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(gameClass).setup();
		Activity game = controller.get();

		call(game, "syronor_kakin_init");
		call(game, "syronor_point_max_set", 5000);
		call(game, "syronor_point_add", 200);
		call(game, "syronor_point_use", 50);
		call(game, "syronor_point_get");
		call(game, "syronor_point_buy");
		SyronorBillingBaseActivity screen = host.open();
		System.out.println("billing screen rows: " + rows(screen));
		clickRow(screen, 0);
		// The answer is set before the positive click that confirms the purchase; 0 is Play's
		// success code, so the purchase completes when answerPlay replies.
		play.setPurchaseAnswer(0);
		click(AlertDialog.BUTTON_POSITIVE);
		answerPlay(screen, play);
		// Pausing and resuming makes the game pass through onResume again after the billing
		// screen, as it would when a player returns from it.
		controller.pause().resume();
		call(game, "syronor_point_dialog");
		call(game, "user_syronor_point_add_get");
		call(game, "showNews", 10, 20);
		call(game, "jump_web_page2", "http://127.0.0.1/news", "http://127.0.0.1/fallback");
		System.out.println("  opened " + shadowOf(host.app).getNextStartedActivity().getDataString());
		call(game, "ver_str_get");
		call(game, "crack_chk");
		call(game, "sendMail", "APP01");
		// The inquiry dialog is shown through the main looper, so it must be idled before
		// dialogMessage can read it.
		idle();
		System.out.println("  inquiry dialog: " + dialogMessage());
		controller.pause().stop().destroy();
	}

	/**
	 * Takes the first public method, inherited ones included, whose name and parameter count
	 * match; parameter types are not compared, so of two overloads with the same count whichever
	 * getMethods lists first is used. Boxed int arguments are unboxed by invoke for int
	 * parameters, a void method prints null, and no match throws NoSuchMethodException.
	 */
	private static Object call(Activity game, String name, Object... args) throws Exception {
		for (Method method : game.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				Object result = method.invoke(game, args);
				System.out.println("  " + name + java.util.Arrays.toString(args) + " -> " + result);
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
