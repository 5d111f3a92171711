/*
 * Shows a single label over the activity's content as the news popup. adv_view builds the TextView
 * on first use, adds it to the content and moves it to (x, y) on each call. adv_view_off hides it
 * but keeps it. freeAdvView removes it from its parent, so the next adv_view builds a new one. All
 * of these touch views and belong on the UI thread.
 */
package syronor.execreate.alphadiagenesis2;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The news popup over the game. The house-ad service that fills it is not rebuilt here: its
 * content is a plain placeholder in the game's language.
 */
public class syronorAdvPop
{
	private static final String TAG = "syronorAdvPop";

	protected Activity activity;
	protected String la;
	private TextView advView;

	public syronorAdvPop(Activity activity, String la)
	{
		this.activity = activity;
		this.la = la;
	}

	public void adv_view(int x, int y)
	{
		if (advView == null)
		{
			advView = new TextView(activity);
			// Only "ja" gives the Japanese text; any other value, null included, gives English.
			advView.setText("ja".equals(la) ? "お知らせ" : "News");
			advView.setTextColor(Color.WHITE);
			advView.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
			advView.setPadding(16, 8, 16, 8);
			activity.addContentView(advView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		Log.d(TAG, "adv_view(" + x + "," + y + ")");
		// x and y are pixel offsets within the parent, applied whether or not the view was just
		// created.
		advView.setX(x);
		advView.setY(y);
		advView.setVisibility(View.VISIBLE);
	}

	public void adv_view_off()
	{
		if (advView != null)
		{
			advView.setVisibility(View.GONE);
		}
	}

	public void freeAdvView()
	{
		if (advView != null)
		{
			((ViewGroup)advView.getParent()).removeView(advView);
			// Clearing the field makes adv_view create and add a fresh view next time.
			advView = null;
		}
	}
}
