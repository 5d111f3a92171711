package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service): one tracker that keeps
 * and logs the activities it tracks and the hits sent. Nothing goes to the network.
 */
public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	public final List<Activity> started = new ArrayList<Activity>();
	public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

	/**
	 * The context is ignored, whereas the real EasyTracker reads its settings from the app's
	 * analytics resources.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getName());
		started.add(activity);
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getName());
		started.remove(activity);
	}

	public void send(Map<String, String> hit) {
		Log.d(TAG, "send " + hit);
		sent.add(hit);
	}
}
