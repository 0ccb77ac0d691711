// Stand-in for the Baidu ad helper: the ad service is not rebuilt here. It keeps the Activity it is
// given and logs each call; it shows and fetches nothing.
package com.game.nc;

import android.app.Activity;
import android.util.Log;

public class BaiduTool {
	private static final String TAG = "BaiduTool";

	Activity activity;

	public BaiduTool(Activity activity) {
		this.activity = activity;
	}

	public void init() {
		Log.i(TAG, "init");
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}
}
