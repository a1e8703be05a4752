/*
 * Hosts an app whose pages are local HTML files under the asset html folder, shown in one WebView
 * that init configures before onCreate loads the default page through loadurl. Page JavaScript
 * calls into Java through bridge objects named feed, share, exit and verify, and several of these
 * actions, every menu choice and the exiting back key end in popupad, which shows the interstitial
 * ad. A progress spinner is shared: loadurl posts message 0 to show it and onProgressChanged posts
 * message 1 to hide it. Asset links stay in the WebView, while other links and downloads go to
 * external activities.
 */
package dravovia.com.newbaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import dravovia.com.ergushi.AppConnect;

public class newbabyActivity extends Activity {
	private WebView wv;
	private ProgressDialog pd;
	/**
	 * Created in init and bound to the UI thread; what 0 shows the progress dialog and what 1
	 * hides it, so loadurl and onProgressChanged need init to have run first.
	 */
	private Handler handler;
	/**
	 * Created with the activity on the main thread; bridge methods run on a WebView background
	 * thread and post their UI work here.
	 */
	private Handler mHandler = new Handler();
	RelativeLayout baiduAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobclickAgent.updateOnlineConfig(this);
		UmengUpdateAgent.update(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		baiduAd = (RelativeLayout) findViewById(R.id.adView);
		AdView adView = new AdView(this);// 重新广告初始化
		// Sets up the ad SDK and preloads the interstitial so that popupad, called later in
		// onCreate, has an ad to show.
		AppConnect.getInstance("YOUR_APP_ID", "360", this);
		AppConnect.getInstance(this).initPopAd(this);// 预先加载插屏广告；
		// init must come before loadurl because loadurl uses wv and handler, which are both
		// assigned in init.
		init();
		initBannerAD();
		loadurl(wv, "file:///android_asset/html/default.html");
		popupad();
		AppConnect.getInstance(this).initUninstallAd(this);// 初始化卸载推送

	}

	private void initBannerAD() {
		// Looks up the container and attaches a new banner view to it; this is the ad view that is
		// actually added to the layout.
		baiduAd = (RelativeLayout) findViewById(R.id.adView);
		AdView adView = new AdView(this);// 重新广告初始化
		baiduAd.addView(adView);
	}

	public void popupad() {
		AppConnect.getInstance(this).showPopAd(this);
	}

	private void init() {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据载入中，请稍候！");

		try {
			// FLAG_NEEDS_MENU_KEY is read by reflection so the code still runs where the field
			// does not exist; in that case either exception leaves the window flags unchanged.
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.class
									.getField("FLAG_NEEDS_MENU_KEY")
									.getInt(null));
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Skips showing or hiding the dialog when the UI thread is flagged as interrupted,
				// but still passes the message to the superclass.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:
						pd.hide();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);

		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setDatabaseEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setSaveFormData(true);

		// 加载内部存储
		String databasePath = this.getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();

		wv.getSettings().setDatabasePath(databasePath);

		// 反馈和退出的js回调
		wv.addJavascriptInterface(new Object() {// 反馈
					public void clickOnAndroid() {
						FeedbackAgent agent = new FeedbackAgent(
								newbabyActivity.this);
						agent.startFeedbackActivity();
						popupad();
					}
				}, "feed");

		wv.addJavascriptInterface(new Object() {// 分享
					public void clickOnAndroid() {
						mHandler.post(new Runnable() {
							public void run() {

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
								intent.putExtra(
										Intent.EXTRA_TEXT,
										"推荐一个非常实用的新生儿育儿宝典，下载地址： http://www.wandoujia.com/apps/dravovia.com.newbaby");
								startActivity(Intent
										.createChooser(intent, getTitle()));
								popupad();
							}
						});
					}
				}, "share");

		wv.addJavascriptInterface(new Object() {// 退出
					public void clickOnAndroid() {
						mHandler.post(new Runnable() {
							public void run() {
								ConfirmExit();
								popupad();
							}
						});
					}
				}, "exit");

		wv.addJavascriptInterface(new Object() {// 正版验证
					public void clickOnAndroid() {
						mHandler.post(new Runnable() {
							public void run() {
								// Calls back into the page, which must define a global check
								// function; it receives the string 'myapp'.
								wv.loadUrl("javascript:check('myapp')");
							}
						});
					}
				}, "verify");

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (isAssetUrl(url)) {
					loadurl(view, url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				return true;
			}
		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The alert blocks the page until OK is pressed, because result.confirm runs only
				// in that click handler and the dialog cannot be cancelled.
				new AlertDialog.Builder(newbabyActivity.this).setTitle("恭喜你")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The spinner is hidden only when progress reaches exactly 100; a load that stops
				// earlier leaves it showing.
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}

			// 扩充数据
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the estimated size, for example an estimate of 5 MB yields a 10 MB
				// quota.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}

		});

		wv.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				// Downloads are handed to whichever activity views the URL; if none exists the
				// download is dropped without notice.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back first walks the WebView history; only at the first page does it ask to exit and
		// show the interstitial. Other keys keep their default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ConfirmExit();
			popupad();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	// 退出确认
	public void ConfirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("退出软件");
		ad.setMessage("亲～这就要走了吗～");
		ad.setPositiveButton("拜拜了", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {
				newbabyActivity.this.finish();
			}
		});
		ad.setNegativeButton("再看看", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {

			}
		});
		ad.show();
	}

	private static boolean isAssetUrl(String url) {
		return url != null && url.startsWith("file:///android_asset/")
				&& !url.contains("..");
	}

	public void loadurl(final WebView view, final String url) {
		// Runs on a new thread only to post message 0 (show spinner) and the WebView load to the UI
		// thread; message 1 from onProgressChanged hides the spinner when progress reaches 100.
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(0);
				mHandler.post(new Runnable() {
					public void run() {
						view.loadUrl(url);
					}
				});

			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 to 5 are the values matched by the switch in onOptionsItemSelected, so the
		// two methods must be changed together.
		menu.add(0, 0, 1, "分享").setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, 1, 2, "刷新").setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, 2, 3, "反馈").setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, 3, 4, "搜索").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, 4, 5, "帮助").setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 5, 6, "退出").setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FeedbackAgent agent = new FeedbackAgent(this);
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			intent.putExtra(
					Intent.EXTRA_TEXT,
					"非常实用的新生儿育儿宝典，推荐给你 http://www.wandoujia.com/apps/dravovia.com.newbaby");
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
		case 1:
			wv.reload();

			break;
		case 2:
			agent.startFeedbackActivity();

			break;
		case 3:
			wv.loadUrl("file:///android_asset/html/s.html");
			break;
		case 4:
			wv.loadUrl("file:///android_asset/html/about.html");
			break;
		case 5:
			ConfirmExit();
			break;
		}
		// Runs after any item, including ids that match no case.
		popupad();
		return true;
	}

	@Override
	protected void onPause() {
		if (wv != null) {
			wv.onPause();
		}
		super.onPause();
		MobclickAgent.onPause(this);
		// pauseTimers pauses JavaScript timers for all WebViews in the process, and onResume
		// undoes it with resumeTimers.
		wv.pauseTimers();
		// When the activity is finishing, the page is blanked and the WebView is taken off screen
		// by replacing the content view.
		if (isFinishing()) {
			wv.loadUrl("about:blank");
			setContentView(new FrameLayout(this));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		wv.resumeTimers();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed here so it is not left attached to the destroyed window.
		pd.dismiss();

		// Releases the ad SDK instance whose interstitial was preloaded in onCreate.
		AppConnect.getInstance(this).close();// 插屏广告
	}
}
