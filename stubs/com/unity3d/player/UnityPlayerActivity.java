package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player activity (an engine, not rebuilt here): a plain Activity whose
 * content view is an empty frame where the game would draw.
 */
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frame stays empty, whereas Unity's activity makes a UnityPlayer view its content.
		setContentView(new FrameLayout(this));
	}
}
