/*
 * Shows the legal-notice page in a dialog only when the device has a connected network, and
 * otherwise shows a toast. reachable asks ConnectivityManager for the active network.
 * checkAndShowWebview uses it, resolves the page address by resource name at run time and loads it
 * into a WebView that becomes the dialog's view.
 */
package jp.syronor.asct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.syronor.billing.R;

/**
 * Network reachability, and the legal-notice (ASCT) page. The page address is the app's
 * asct_url string.
 */
public class AsctUtil {
	private static final String TAG = "AsctUtil";

	private Activity activity;

	public AsctUtil(Activity activity) {
		this.activity = activity;
	}

	public static boolean reachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as unreachable.
		return info != null && info.isConnected();
	}

	public void checkAndShowWebview() {
		if (!reachable(activity)) {
			Toast.makeText(activity, R.string.kbt_error_not_access, Toast.LENGTH_LONG).show();
			return;
		}
		// The resource is found by name at run time, so each app supplies its own asct_url; if
		// none exists, getIdentifier returns 0 and getString throws.
		String url = activity.getString(activity.getResources().getIdentifier("asct_url", "string", activity.getPackageName()));
		Log.d(TAG, "ASCT " + url);
		WebView webView = new WebView(activity);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		new AlertDialog.Builder(activity)
			.setView(webView)
			.setNegativeButton(R.string.kb_close, null)
			.show();
	}
}
