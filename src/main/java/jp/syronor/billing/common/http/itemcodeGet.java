/*
 * Fetches the item list from the app's server on a new thread. Back on the UI thread, it splits
 * the list into one-time items and points items and hands each group to a subclass callback.
 * httpGet and errorCode are shared with the purchase check. httpGet joins kbt_server_url with a
 * path and returns the body's lines, turning a non-200 status or an empty body into ACCESSERROR.
 * errorCode names an IOException TIMEOUT or NOTACCESS. On success itemList is always called before
 * itemPointList, and either may receive zero items.
 */
package jp.syronor.billing.common.http;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads the Syronor market's item list. The answer is "OK" and one "code,price,point" line per
 * item, or an error code alone. The server's address is the app's kbt_server_url string.
 */
public abstract class itemcodeGet {
	private static final String TAG = "itemcodeGet";
	private static final int TIMEOUT = 30 * 1000;

	protected Activity activity;

	public itemcodeGet(Activity activity) {
		this.activity = activity;
	}

	public abstract void itemListError(String errorString);

	// 買い切りアイテム (point 0)
	public abstract void itemList(int itemCount, String[] itemCode, int[] price, int[] point);

	// ポイントアイテム: 最後に呼ばれる
	public abstract void itemPointList(int itemCount, String[] itemCode, int[] price, int[] point);

	public void listGet_start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String[] lines;
				try {
					// The package name is URL-encoded so it cannot break the query.
					lines = httpGet(activity, "itemlist?app=" + Uri.encode(activity.getPackageName()));
				} catch (final IOException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An I/O failure never reaches the list callbacks; only itemListError
							// runs, with TIMEOUT or NOTACCESS.
							itemListError(errorCode(e));
						}
					});
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any first line other than OK, such as ACCESSERROR, is passed on as the
						// error code.
						if (!"OK".equals(lines[0])) {
							itemListError(lines[0]);
							return;
						}
						ArrayList<String[]> items = new ArrayList<String[]>();
						ArrayList<String[]> pointItems = new ArrayList<String[]>();
						for (int i = 1; i < lines.length; i++) {
							// Each item line needs at least three comma fields with integer price
							// and point. For example, "point_100,120,100" has point 100 and goes
							// to the points list, while "item_unlock,360,0" goes to the one-time
							// list.
							String[] item = lines[i].split(",");
							if (Integer.parseInt(item[2]) == 0) {
								items.add(item);
							} else {
								pointItems.add(item);
							}
						}
						callList(items, false);
						callList(pointItems, true);
					}
				});
			}
		}).start();
	}

	/**
	 * The arrays keep the server's order, and count equals each array's length.
	 */
	private void callList(ArrayList<String[]> items, boolean pointList) {
		int count = items.size();
		String[] itemCode = new String[count];
		int[] price = new int[count];
		int[] point = new int[count];
		for (int i = 0; i < count; i++) {
			itemCode[i] = items.get(i)[0];
			price[i] = Integer.parseInt(items.get(i)[1]);
			point[i] = Integer.parseInt(items.get(i)[2]);
		}
		if (pointList) {
			itemPointList(count, itemCode, price, point);
		} else {
			itemList(count, itemCode, price, point);
		}
	}

	public static String serverUrl(Context context) {
		return context.getString(context.getResources().getIdentifier("kbt_server_url", "string", context.getPackageName()));
	}

	/**
	 * The lines of the server's answer to path; a status other than 200 reads as ACCESSERROR.
	 */
	public static String[] httpGet(Context context, String path) throws IOException {
		// The path is appended to the base as is, so kbt_server_url must end where a path can
		// follow.
		HttpURLConnection con = (HttpURLConnection)new URL(serverUrl(context) + path).openConnection();
		// Connecting and reading each get 30 seconds; running past either throws
		// SocketTimeoutException.
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new String[] { "ACCESSERROR" };
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			ArrayList<String> lines = new ArrayList<String>();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				lines.add(line);
			}
			in.close();
			// An empty body becomes ACCESSERROR, so callers can always read the first line.
			if (lines.isEmpty()) {
				lines.add("ACCESSERROR");
			}
			return lines.toArray(new String[lines.size()]);
		} finally {
			// The connection is released on every path, including exceptions from reading.
			con.disconnect();
		}
	}

	public static String errorCode(IOException e) {
		Log.e(TAG, "HTTP " + e);
		// Only a timeout reads as TIMEOUT; every other I/O failure reads as NOTACCESS.
		return e instanceof SocketTimeoutException ? "TIMEOUT" : "NOTACCESS";
	}
}
