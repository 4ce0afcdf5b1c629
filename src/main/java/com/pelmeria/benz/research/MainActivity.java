/*
 * Hosts the web portal in a WebView and loads Constants.URL, sending the session values from
 * LoginActivity as request headers and a cookie. Links on the same host as Constants.URL are
 * reloaded with those headers, while links to other hosts load without them. Constants.ISSHOW
 * decides whether the footer box is hidden or shown, and changeImage highlights and disables the
 * tab for Constants.menuindex. File requests from a page go to the system picker and come back
 * through onActivityResult. Pressing back twice within 1.5 seconds ends the process.
 */
package com.pelmeria.benz.research;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import util.BadgeUtil;
import util.Constants;
import util.Preference;

public class MainActivity extends Activity {

	private WebView mWebView;
	private String errorHtml = "";
	private ProgressBar mProgressBar;
	private ViewGroup mProgressContainer;
	private final static String TAG = "MainActivity";
	private ImageView vback;
	public final static String LINK_EXTRA = "link";

	/**
	 * Pending callback from a page's file input. openFileChooser sets it, and onActivityResult
	 * delivers a result and clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Request code that onActivityResult matches to tell picker results apart.
	 */
	private int FILECHOOSER_RESULTCODE = 8001;
	
	private ImageView vhome;
	private ImageView vrefresh;
	private ImageView vgoing;
	private ImageView vlogout;
	private FrameLayout invite_friends_box, invite_friends_box2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		invite_friends_box2 = (FrameLayout) findViewById(R.id.invite_friends_box2);
		errorHtml = "<html><body><h1>" + "Page not found!" + "</h1></body></html>";
		mWebView = (WebView) findViewById(R.id.web_view);
		// After login, ISSHOW is true: the box is hidden and the WebView is pushed down by
		// home_top. The cast assumes the WebView sits in a FrameLayout.
		if(Constants.ISSHOW){
			invite_friends_box2.setVisibility(View.GONE);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
			params.setMargins(0, (int)getResources().getDimension(R.dimen.home_top), 0, 0);

			mWebView.setLayoutParams(params);
		}else{
			invite_friends_box2.setVisibility(View.VISIBLE);
		}
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressContainer = (ViewGroup) findViewById(R.id.progress_bar_container);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the link itself. Same-host links
				// are reloaded here with the session headers, and other hosts get none.
				if (!isSameHost(url, Constants.URL)) {
					view.loadUrl(url);
					return true;
				}
				// The headers are rebuilt on each navigation from the current Constants values.
				Map<String, String> mp = new HashMap<String,String>();
				mp.put("X-CSRF-TOKEN", Constants.token);
				mp.put("sessid", Constants.sessid);
				mp.put("session_name", Constants.session_name);
				mp.put("session_id", Constants.sessid);
				view.loadUrl(url,mp);
				return true;
			}	
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.i(TAG, "-MyWebViewClient->onReceivedError()--\n errorCode=" + errorCode + " \ndescription=" + description + " \nfailingUrl=" + failingUrl);
				// On a load error, the bundled index.html asset replaces the failed page.
				view.loadUrl("file:///android_asset/index.html");
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				

			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// vback is assigned later in onCreate. Page callbacks arrive after onCreate
				// returns, so it is set by then.
				if(view.canGoBack()){
					vback.setVisibility(View.VISIBLE);
				}else{
					vback.setVisibility(View.GONE);
				}
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again and updates its
				// progress.
				if (100 == newProgress) {
					mProgressContainer.setVisibility(View.GONE);
				} else {
					if (View.GONE == mProgressContainer.getVisibility()) {
						mProgressContainer.setVisibility(View.VISIBLE);
					}
					mProgressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// Restricts the picker to images. The stored callback must be answered, even with
			// null, and onActivityResult does that.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILECHOOSER_RESULTCODE);
			}
		});

		try {
			if (Constants.isNetworkAvailable(this)) {
				Map<String, String> mp = new HashMap<String,String>();
				mp.put("X-CSRF-TOKEN", Constants.token);
				mp.put("sessid", Constants.sessid);
				mp.put("session_name", Constants.session_name);
				mp.put("session_id", Constants.sessid);
				
				
				Log.d(TAG, "load url : " + Constants.URL);
				// The sync manager must be created before getInstance().sync() is called. The
				// cookie takes the form session_name=sessid, so "S" and "x" give "S=x".
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(Constants.URL, Constants.session_name + "=" + Constants.sessid);
				CookieSyncManager.getInstance().sync();
				
				// Headers go only on this first request. Later link clicks get them through
				// shouldOverrideUrlLoading.
				mWebView.loadUrl(Constants.URL, mp);
			} else {
				Toast.makeText(this, "您的网络不给力，请稍候再试。", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "未知错误，请稍候再试，如问题继续，请联系技术人员。", Toast.LENGTH_LONG).show();
			finish();
		}

		vback = (ImageView) findViewById(R.id.vback);
		vback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes back one step in history; with no history left it just hides the arrow.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					vback.setVisibility(View.GONE);
				}
			}
		});
		home = (ImageView) findViewById(R.id.home);
		use = (ImageView) findViewById(R.id.use);
		privacy = (ImageView) findViewById(R.id.privacy);
		contact = (ImageView) findViewById(R.id.contact);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns to LoginActivity, which logs in again by itself if a saved password
				// exists.
				startActivity(new Intent(MainActivity.this,LoginActivity.class));
				finish();
			}
		});
		use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Footer tabs load in place without session headers, after changeImage updates the
				// highlighted tab.
				Constants.URL = "http://www.survey-portal.example/node/2930";
				Constants.menuindex = 1;
				changeImage();
				mWebView.loadUrl(Constants.URL);
			}
		});
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Constants.URL = "http://www.survey-portal.example/node/2929";
				Constants.menuindex = 2;
				changeImage();
				mWebView.loadUrl(Constants.URL);
			}
		});
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Constants.URL = "http://www.survey-portal.example/contact";
				Constants.menuindex = 3;
				changeImage();
				mWebView.loadUrl(Constants.URL);
			}
		});
		changeImage();
	}
	/**
	 * Returns false for null input or a URL with no host. Hosts that differ only in letter case
	 * count as the same.
	 */
	private static boolean isSameHost(String url, String base) {
		if (url == null || base == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		String baseHost = Uri.parse(base).getHost();
		return host != null && host.equalsIgnoreCase(baseHost);
	}
	/**
	 * For menuindex 1 to 3 it highlights one tab and makes it unclickable while re-enabling the
	 * others. Any other value, such as 0 after login, changes nothing.
	 */
	private void changeImage(){
		if(Constants.menuindex == 1){
			use.setImageResource(R.mipmap.use_act);
			use.setClickable(false);
			privacy.setClickable(true);
			privacy.setImageResource(R.mipmap.privacy);
			contact.setClickable(true);
			contact.setImageResource(R.mipmap.contact);
		}
		if(Constants.menuindex == 2){
			use.setImageResource(R.mipmap.use);
			use.setClickable(true);
			privacy.setClickable(false);
			privacy.setImageResource(R.mipmap.privacy_act);
			contact.setClickable(true);
			contact.setImageResource(R.mipmap.contact);
		}
		if(Constants.menuindex == 3){
			use.setImageResource(R.mipmap.use);
			use.setClickable(true);
			privacy.setClickable(true);
			privacy.setImageResource(R.mipmap.privacy);
			contact.setClickable(false);
			contact.setImageResource(R.mipmap.contact_act);
		}
	}
	private ImageView use, privacy, contact, home;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// exitTime starts at 0, so the first press always shows the toast. If the first press is
		// at 10000 ms, a second at 11200 (gap 1200) exits, while one at 12000 (gap 2000) shows the
		// toast again.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if((System.currentTimeMillis()-exitTime) > 1500){
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private long exitTime = 0;

	private void cancelNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Constants.NOTIFICATION_ID);
	}

	/**
	 * Image view chooser callback
	 * 
	 * @param requestCode :
	 *            接受imageview choose 的返回码
	 * @param resultCode
	 *            : 接受imageview choose 信息
	 * @param intent
	 *            : 返回intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled pick or a missing intent delivers null, so the page's input is still
		// released. Clearing the callback stops a second delivery.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	/**
	 * Resets the badge and notification every time the screen returns, not only on create.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Preference.init(this);
		Preference.putSettings("count", 0);
		BadgeUtil.resetBadgeCount(this);
		ShortcutBadger.applyCount(MainActivity.this, 0);
		cancelNotification(this);
	}

	/**
	 * Loads every link itself without session headers and shows errorHtml when a load fails.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "-MyWebViewClient->shouldOverrideUrlLoading()--");
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, "-MyWebViewClient->onPageStarted()--");
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "-MyWebViewClient->onPageFinished()--");
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.i(TAG, "-MyWebViewClient->onReceivedError()--\n errorCode=" + errorCode + " \ndescription=" + description + " \nfailingUrl=" + failingUrl);

			view.loadData(errorHtml, "text/html", "UTF-8");
		}
	}

}
