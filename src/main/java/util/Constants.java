/*
 * Holds app-wide mutable static values shared across classes, plus a connectivity check that
 * queries the system connectivity service.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 保存信息 
 *
 */
public class Constants {

	public static int NOTIFICATION_ID = 65920625;// 通知的id
	/* 用户令牌 */
	public static String token = "";
	public static String sessid = "";
	public static String session_name = "";
	public static String sessionid = "";
	public static String URL = "";
	public static boolean  ISSHOW=false;
	public static boolean autologin=true;//自动登录
	public static int menuindex =0;
	/**
	 * 检测网络是否可用
	 *
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// The context must be non-null.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network means none is available, so this returns false without calling
		// isConnected.
		return ((info != null) && info.isConnected());
	}

}
