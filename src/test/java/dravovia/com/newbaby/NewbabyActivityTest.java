package dravovia.com.newbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewbabyActivityTest {
	static final String HOME = "file:///android_asset/html/default.html";

	ActivityController<newbabyActivity> controller;
	newbabyActivity activity;
	WebView wv;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(newbabyActivity.class).setup();
		activity = controller.get();
		wv = (WebView) activity.findViewById(R.id.wv);
	}

	/** loadurl asks the WebView from its own thread: waits for the request, then runs the UI. */
	void waitForUrl(String url) throws InterruptedException {
		for (int i = 0; i < 500 && !url.equals(shadowOf(wv).getLastLoadedUrl()); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void start() throws Exception {
		waitForUrl(HOME);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("数据载入中，请稍候！", shadowOf(spinner).getMessage());
		assertTrue(spinner.isShowing());
		RelativeLayout ad = (RelativeLayout) activity.findViewById(R.id.adView);
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		for (String bridge : new String[] { "feed", "share", "exit", "verify" }) {
			assertNotNull(bridge, shadowOf(wv).getJavascriptInterface(bridge));
		}
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(spinner.isShowing());
	}

	String asset(String page) throws Exception {
		try (InputStream in = activity.getAssets().open("html/" + page)) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	@Test
	public void pages() throws Exception {
		String home = asset("default.html");
		for (String call : new String[] { "feed.clickOnAndroid()", "share.clickOnAndroid()",
				"exit.clickOnAndroid()", "verify.clickOnAndroid()", "function check(app)" }) {
			assertTrue(call, home.contains(call));
		}
		// The pages that the activity names, and every page that they link to, are in the assets.
		for (String page : new String[] { "default.html", "s.html", "about.html" }) {
			Matcher link = Pattern.compile("href=\"(\\w+\\.html)\"").matcher(asset(page));
			while (link.find()) {
				asset(link.group(1));
			}
		}
	}
}
