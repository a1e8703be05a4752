/*
 * Runs newbabyActivity under Robolectric and checks what it shows and does: the loading spinner,
 * the banner, the four page bridges, link routing, alerts, storage quota, downloads, the back key,
 * the options menu, the lifecycle and the bundled HTML pages. Each test starts from launch(),
 * which waits until the home page has been requested on the main thread. The helpers read results
 * from Robolectric shadows: started intents, shown dialogs and last loaded URLs. Pop-up ads are
 * counted from AppConnect log lines, so tests compare counts against the point where launch()
 * cleared the log.
 */
package dravovia.com.newbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.umeng.fb.ConversationActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering ShadowLoadingWebView makes every WebView in these tests record which thread called
 * loadUrl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewbabyActivityTest.ShadowLoadingWebView.class)
public class NewbabyActivityTest {
	static final String HOME = "file:///android_asset/html/default.html";

	ActivityController<newbabyActivity> controller;
	newbabyActivity activity;
	WebView wv;

	@Before
	public void launch() throws InterruptedException {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// layout and WebView exist before the lookups below.
		controller = Robolectric.buildActivity(newbabyActivity.class).setup();
		activity = controller.get();
		wv = (WebView) activity.findViewById(R.id.wv);
		waitForUrl(HOME);
		ShadowLog.clear(); // popups() counts from here on
	}

	/** Records the thread that asks the WebView for a page. */
	@Implements(WebView.class)
	public static class ShadowLoadingWebView extends ShadowWebView {
		/**
		 * Volatile because it is written on whichever thread calls loadUrl and read on the test
		 * thread in waitForUrl.
		 */
		static volatile Thread loadThread;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			loadThread = Thread.currentThread();
			super.loadUrl(url);
		}
	}

	/** loadurl's own thread posts the spinner and the request: runs the UI until the request. */
	void waitForUrl(String url) throws InterruptedException {
		// Polls at most 500 times with 10 ms sleeps, about five seconds, and idles the main looper
		// each time so runnables posted from another thread get run; it stops as soon as the
		// requested URL appears.
		for (int i = 0; i < 500 && !url.equals(shadowOf(wv).getLastLoadedUrl()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs anything posted together with the request, so callers see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		// The request must have come from the main thread, even though loadurl's own thread
		// started it.
		assertSame(Looper.getMainLooper().getThread(), ShadowLoadingWebView.loadThread);
	}

	@Test
	public void start() {
		// launch() has seen the home page requested.
		ProgressDialog spinner = spinner();
		assertEquals("数据载入中，请稍候！", shadowOf(spinner).getMessage());
		assertTrue(spinner.isShowing());
		RelativeLayout ad = (RelativeLayout) activity.findViewById(R.id.adView);
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		// These are the four names that the home page calls; pages() checks the page side.
		for (String bridge : new String[] { "feed", "share", "exit", "verify" }) {
			assertNotNull(bridge, shadowOf(wv).getJavascriptInterface(bridge));
		}
		hideSpinner();
		assertFalse(spinner.isShowing());
	}

	ProgressDialog spinner() {
		// The spinner is the first dialog shown in each test, so index 0 still finds it after
		// alerts have opened.
		return (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
	}

	void hideSpinner() {
		// Reporting 100 percent progress through the chrome client stands for a finished page; the
		// idle runs any dismissal that was posted.
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent nextStarted() {
		// Each call takes the oldest started intent off the queue, and returns null when none is
		// left.
		return shadowOf(activity).getNextStartedActivity();
	}

	int popups() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppConnect")) {
			n += "showPopAd".equals(item.msg) ? 1 : 0;
		}
		return n;
	}

	/** Calls a page bridge as a page would, then runs what it posted to the UI thread. */
	void click(String bridge) throws Exception {
		Object object = shadowOf(wv).getJavascriptInterface(bridge);
		// getMethod finds only public methods; setAccessible still lets invoke run when the bridge
		// object's class is not public.
		Method method = object.getClass().getMethod("clickOnAndroid");
		method.setAccessible(true);
		method.invoke(object);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the chooser of a text/plain ACTION_SEND with subject 分享 and returns its text. */
	String sharedText() {
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	void assertFeedbackOpened() {
		assertEquals(ConversationActivity.class.getName(),
				nextStarted().getComponent().getClassName());
	}

	AlertDialog assertExitDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("退出软件", shadowOf(dialog).getTitle());
		assertEquals("亲～这就要走了吗～", shadowOf(dialog).getMessage());
		return dialog;
	}

	void pressBack() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void links() throws Exception {
		WebViewClient client = shadowOf(wv).getWebViewClient();
		hideSpinner();
		String page = "file:///android_asset/html/sleep.html";
		// A page under html/ stays in the WebView: the activity loads it itself and shows the
		// spinner again.
		assertTrue(client.shouldOverrideUrlLoading(wv, page));
		waitForUrl(page);
		assertTrue(spinner().isShowing());
		// An outside site and a path that climbs out of html/ with .. both go to a viewer as
		// ACTION_VIEW.
		for (String url : new String[] { "http://example.com/a.html",
				"file:///android_asset/html/../secret.html" }) {
			assertTrue(client.shouldOverrideUrlLoading(wv, url));
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		// Neither outside link changed what the WebView loaded.
		assertEquals(page, shadowOf(wv).getLastLoadedUrl());
		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException; the activity must survive that and record no started intent.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(wv, "nosuchscheme:x"));
		assertNull(nextStarted());
	}

	@Test
	public void pageBridges() throws Exception {
		click("feed");
		assertFeedbackOpened();
		// The feed bridge also shows one pop-up ad.
		assertEquals(1, popups());
		click("share");
		assertTrue(sharedText().startsWith("推荐一个非常实用的新生儿育儿宝典"));
		click("exit");
		assertExitDialog();
		click("verify");
		// The verify bridge runs the page's check function with 'myapp' through a javascript: URL.
		assertEquals("javascript:check('myapp')", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void pageAlert() {
		// The receiver ignores the outcome; getResult() still reports whether confirm was called.
		JsResult result = new JsResult(done -> {
		});
		assertTrue(shadowOf(wv).getWebChromeClient().onJsAlert(wv, HOME, "验证通过", result));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("恭喜你", shadowOf(alert).getTitle());
		assertEquals("验证通过", shadowOf(alert).getMessage());
		// Not cancelable, so only the button can finish the page's alert.
		assertFalse(shadowOf(alert).isCancelable());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(result.getResult());
	}

	@Test
	public void storageQuota() {
		long[] granted = new long[1];
		WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
		// Asking for an estimated 5 MiB (5,242,880 bytes) must grant 10 MiB (10,485,760 bytes).
		chrome.onExceededDatabaseQuota(HOME, "guide", 0, 5L << 20, 0, quota -> granted[0] = quota);
		assertEquals(10L << 20, granted[0]);
	}

	@Test
	public void download() {
		String url = "http://example.com/guide.apk";
		// The download is handed out as ACTION_VIEW on its URL rather than fetched in the app.
		shadowOf(wv).getDownloadListener().onDownloadStart(url, "agent", "",
				"application/vnd.android.package-archive", 1024);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	@Test
	public void backKeyAndExitDialog() {
		// With history, back goes back a page and shows no ad.
		shadowOf(wv).setCanGoBack(true);
		pressBack();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals(0, popups());
		shadowOf(wv).setCanGoBack(false);
		// Without history, back opens the exit dialog and shows one pop-up ad.
		pressBack();
		assertEquals(1, popups());
		// The negative button keeps the activity running; only the positive one finishes it.
		assertExitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		pressBack();
		assertExitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenu() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		String[] titles = { "分享", "刷新", "反馈", "搜索", "帮助", "退出" };
		assertEquals(titles.length, menu.size());
		// Menu item ids run from 0 to 5 in this title order.
		for (int id = 0; id < titles.length; id++) {
			assertEquals(titles[id], menu.findItem(id).getTitle());
		}
		shadowOf(activity).clickMenuItem(0);
		assertTrue(sharedText().startsWith("非常实用的新生儿育儿宝典，推荐给你"));
		shadowOf(activity).clickMenuItem(1);
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		shadowOf(activity).clickMenuItem(2);
		assertFeedbackOpened();
		shadowOf(activity).clickMenuItem(3);
		assertEquals("file:///android_asset/html/s.html", shadowOf(wv).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(4);
		assertEquals("file:///android_asset/html/about.html", shadowOf(wv).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertExitDialog();
		// One pop-up ad was logged for each of the six menu clicks.
		assertEquals(6, popups());
	}

	@Test
	public void lifecycle() {
		// Pausing the activity must pause the WebView too.
		controller.pause();
		assertTrue(shadowOf(wv).wasOnPauseCalled());
		controller.resume();
		// Pausing while finishing must blank the page and detach the WebView, leaving the content
		// frame empty.
		activity.finish();
		controller.pause();
		assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		FrameLayout empty = (FrameLayout) content.getChildAt(0);
		assertEquals(0, empty.getChildCount());
		controller.stop().destroy();
	}

	String asset(String page) throws Exception {
		// open() throws when the asset is missing, which is how pages() fails on a broken link;
		// the stream is closed either way.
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
			// Only links that are bare word-character file names ending in .html match; links with
			// folders or other hosts are not followed.
			Matcher link = Pattern.compile("href=\"(\\w+\\.html)\"").matcher(asset(page));
			while (link.find()) {
				// The content is thrown away; opening the asset is the check.
				asset(link.group(1));
			}
		}
	}
}
