// Stand-in for the pop-up and uninstall ad client: one shared instance; no ad service is
// reached and its calls only log.
package dravovia.com.ergushi;

import android.content.Context;
import android.util.Log;

public class AppConnect {
	private static final String TAG = "AppConnect";
	private static AppConnect instance;

	public static synchronized AppConnect getInstance(String appId, String channel,
			Context context) {
		Log.i(TAG, "app " + appId + ", channel " + channel);
		return getInstance(context);
	}

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void initPopAd(Context context) {
		Log.i(TAG, "initPopAd");
	}

	public void showPopAd(Context context) {
		Log.i(TAG, "showPopAd");
	}

	public void initUninstallAd(Context context) {
		Log.i(TAG, "initUninstallAd");
	}

	public void close() {
		Log.i(TAG, "close");
	}
}
