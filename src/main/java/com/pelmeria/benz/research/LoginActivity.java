/*
 * Shows a login form pre-filled from the "userInfo" preferences and signs the user in on a
 * background thread. The thread fetches a token by GET, then posts the credentials as JSON with
 * that token. On a usable reply, parseJson copies the session fields into static Constants and
 * saves the credentials. The thread reports back through the Handler: 0 opens MainActivity on the
 * home page, and 3 shows a not-connected toast. The three footer icons skip login and open
 * MainActivity at fixed pages by setting the Constants fields it reads on create.
 */
package com.pelmeria.benz.research;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.net.URLEncoder;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import util.BadgeUtil;
import util.Constants;
import util.HttpConnectionManager;
import util.Preference;
import util.ToastUtil;

public class LoginActivity extends Activity {
	
	private EditText username_et, password_et;
	private Button login_btn;
	
	/**
	 * Decides whether parseJson saves the typed password or an empty string. It starts true, and
	 * the checkbox image and its label both toggle it.
	 */
	private Boolean isRemember = true;
	private String username, password;
	
	private ImageView vremember;
	
	private ImageView use, privacy, contact;
	private ProgressDialog dialog;
	private String urlParameters;
	private String selected_term_id = "-1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears the unread count: stores 0 under "count", resets the launcher badge through both
		// badge helpers and cancels the app notification.
		Preference.init(this);
		Preference.putSettings("count", 0);
		BadgeUtil.resetBadgeCount(this); ///角标黑技在这里
		ShortcutBadger.applyCount(LoginActivity.this, 0);
		cancelNotification(this);
		MobclickAgent.updateOnlineConfig(this);
		PushManager.getInstance().initialize(this);
		UmengUpdateAgent.update(this);
		// Android requires requestWindowFeature before setContentView, and findviews needs the
		// inflated layout, so these three calls must keep this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		findviews();
	}

	private void findviews() {
		username_et = (EditText) findViewById(R.id.username);
		password_et = (EditText) findViewById(R.id.password);
		vremember = (ImageView) findViewById(R.id.vremember);
		vremember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the remember state; the image remmber marks it off and remmber_s marks
				// it on.
				if (isRemember) {
					isRemember = false;
					vremember.setImageResource(R.mipmap.remmber);
				} else {
					isRemember = true;
					vremember.setImageResource(R.mipmap.remmber_s);
				}
			}
		});
		TextView rememberpassword = (TextView) findViewById(R.id.rememberpassword);
		// Repeats the image's toggle so that tapping the label behaves the same as tapping the
		// checkbox.
		rememberpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRemember) {
					isRemember = false;
					vremember.setImageResource(R.mipmap.remmber);
				} else {
					isRemember = true;
					vremember.setImageResource(R.mipmap.remmber_s);
				}
			}
		});
		use = (ImageView) findViewById(R.id.use);
		privacy = (ImageView) findViewById(R.id.privacy);
		contact = (ImageView) findViewById(R.id.contact);
		use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// MainActivity reads these static fields in onCreate: it loads URL, menuindex 1
				// highlights this tab, and ISSHOW false keeps the footer box visible. finish drops
				// the login screen from the back stack.
				Constants.URL = "http://www.survey-portal.example/node/2930";
				Constants.menuindex = 1;
				Constants.ISSHOW = false;
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		});
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Constants.URL = "http://www.survey-portal.example/node/2929";
				Constants.menuindex = 2;
				Constants.ISSHOW = false;
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		});
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Constants.URL = "http://www.survey-portal.example/contact";
				Constants.menuindex = 3;
				Constants.ISSHOW = false;
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		});

		// The stored password is empty if remember was off at the last successful login, because
		// parseJson then writes "".
		username = getSharedPreferences("userInfo", MODE_PRIVATE).getString("username", "");
		password = getSharedPreferences("userInfo", MODE_PRIVATE).getString("password", "");
		username_et.setText(username);
		password_et.setText(password);
		login_btn = (Button) findViewById(R.id.confirmLogin);
		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These checks use untrimmed text, so input made only of spaces passes here and is
				// then rejected by the trimmed check in login().
				if (username_et.getText().toString().equals("")) {
					ToastUtil.showToastCenter(LoginActivity.this, "用户名不能为空");
				} else if (password_et.getText().toString().equals("")) {
					ToastUtil.showToastCenter(LoginActivity.this, "密码不能为空");
				} else {
					login();
				}
			}
		});
		// Auto-login runs only when a saved password exists and the static flag is set; onDestroy
		// and a successful login set the flag back to true.
		if (!"".equals(password) && Constants.autologin) {
			login();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is static, so it affects the next LoginActivity instance, not this one.
		Constants.autologin = true;
	}
	private Activity activity = this;
	private Thread loginThread;
	/**
	 * Copies the trimmed fields into username and password, which the worker thread and parseJson
	 * read later. Without a network connection it shows a toast and starts no thread.
	 */
	protected void login() {
		username = username_et.getText().toString().trim();
		password = password_et.getText().toString().trim();
		if (("").equals(username) || ("").equals(password)) {
			ToastUtil.showToastCenter(LoginActivity.this, getString(R.string.no_username_password));
		} else {
			if (Constants.isNetworkAvailable(activity)) {
				loginThread = new Thread(new Runnable() {
					private String loginReponseData = null;
					@Override
					public void run() {
						try {
							loginReponseData = null;
							// The first token is passed as the third argument of the login POST.
							String token = HttpConnectionManager.getIntance()
									.getGetStringData("http://www.survey-portal.example/services/session/token");
							Log.d(TAG, "first token received");
							JSONObject obj = new JSONObject();
							obj.put("username", username);
							obj.put("password", password);
							loginReponseData = HttpConnectionManager.getIntance()
									.getPostStringData("https://www.survey-portal.example/si_app/user/login", obj.toString(), token);
							Log.d(TAG, "loginReponseData received");
							// The reply counts only if it is non-null, non-empty and not the
							// not-connected sentinel. parseJson throws if token, sessid or
							// session_name is missing, and the catch below turns that into message
							// 3.
							if (loginReponseData != null && !loginReponseData.equals("未连接") && !loginReponseData.equals("")) {
								parseJson(loginReponseData);
								// The stored push client id is registered with the user name; an
								// empty id skips this. URLEncoder turns a name like "a b" into
								// "a+b".
								String cid = getSharedPreferences("userInfo", MODE_PRIVATE).getString("cid", "");
								if(!"".equals(cid)){
									Log.d("GetuiSdkDemo", "get getui client id: " + cid);
									String urlParameters = "user=" + URLEncoder.encode(username, "UTF-8")  + "&cid=" +URLEncoder.encode(cid, "UTF-8") + "&type=android";
									HttpConnectionManager.getIntance().getPostStringData("http://203.0.113.41:81/api/saveUser/", urlParameters, "");
								}
								// Sent only after parseJson has filled Constants and committed
								// preferences, so MainActivity starts with the session values in
								// place.
								handler.sendEmptyMessage(0);
							} else {
								// Both outcomes report message 3, the not-connected toast.
								if(loginReponseData.equals("未连接")){
									handler.sendEmptyMessage(3);
								}else{
									handler.sendEmptyMessage(3);
								}
							}
						} catch (Exception e) {
							// Any exception, whether network, JSON or encoding, still sends
							// message 3, so the progress dialog is dismissed.
							loginThread = null;
							handler.sendEmptyMessage(3);
						}
					}
				});
				loginThread.start();
				// Shown after the thread starts. handleMessage dismisses it on every message.
				dialog = ProgressDialog.show(LoginActivity.this, "", "正在登录......");
			} else {
				ToastUtil.showToastCenter(LoginActivity.this, getString(R.string.weak_signal));
			}
		}
	}


	/**
	 * Copies token, sessid and session_name into static Constants, with sessid also in sessionid,
	 * for MainActivity's headers and cookie. It then saves the user name and the password, or ""
	 * when remember is off. The JSONException is rethrown so the caller treats bad JSON as
	 * failure.
	 */
	protected void parseJson(String data) throws JSONException {
		try {
			JSONObject jsonObject = new JSONObject(data);
			String token = jsonObject.getString("token");
			String sessid = jsonObject.getString("sessid");
			String session_name = jsonObject.getString("session_name");
			Constants.token = token;
			Constants.sessid = sessid;
			Constants.session_name = session_name;
			Constants.sessionid = sessid;
			Log.d(TAG, "second token received");
			SharedPreferences pres = getSharedPreferences("userInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			editor.putString("username", username);
			if (isRemember) {
				editor.putString("password", password);
			} else {
				editor.putString("password", "");
			}
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Writes profile fields to the same "userInfo" file. The password comes from the trimmed
	 * field, not from a parameter, and userid is stored as text, so 42 becomes "42".
	 */
	protected void saveUserInfo(int userid, String username, String email, String phone) {
		String password = password_et.getText().toString().trim();
		SharedPreferences pres = getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString("userid", "" + userid);
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("email", email);
		editor.putString("phone", phone);
		editor.commit();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and start activities.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismisses first. Cases 4 to 6 then put a new dialog in the same field, which the
			// next message dismisses.
			dialog.dismiss();
			switch (msg.what) {
			case 0:
				// ISSHOW true makes MainActivity hide the footer box and add a top margin.
				// menuindex 0 highlights no tab.
				Constants.URL = "http://www.survey-portal.example/home";
				Constants.ISSHOW = true ;
				Constants.menuindex = 0;
				Constants.autologin = true;
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
				break;
			case 2:
				ToastUtil.showToastCenter(LoginActivity.this, getString(R.string.abnormal));
				break;
			case 3:
				ToastUtil.showToastCenter(LoginActivity.this, getString(R.string.not_connected));
				break;
			case 4:
				dialog = ProgressDialog.show(LoginActivity.this, "", "系统将进行初始化期次数据，请耐心等待。。。");
				break;
			case 5:
				dialog = ProgressDialog.show(LoginActivity.this, "", "系统将进行初始化日程排班数据，请耐心等待。。。");
				break;
			case 6:
					dialog = ProgressDialog.show(LoginActivity.this, "", "系统将进行初始化问卷数据，可能需要3-5分钟，请耐心等待。。。");
				break;
			// Other codes expect a "message" string in the message's data Bundle.
			default:
				Bundle bundle = msg.getData();
				ToastUtil.showToastCenter(LoginActivity.this,bundle.getString("message"));
				break;
			}
		};
	};

	private void cancelNotification(Context context){
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Constants.NOTIFICATION_ID);
	}

	private final String TAG = "LoginActivity";
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Analytics session timing needs onResume and onPause to be called in pairs.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}


}
