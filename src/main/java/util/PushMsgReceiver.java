/*
 * Handles push broadcasts by switching on the integer action code in the intent extras. Action
 * 10001 carries a byte payload: it bumps a stored unread count and the launcher badge, then parses
 * the payload as JSON with title and text to post a notification, and separately reads a type
 * number from it. Action 10002 saves the client id into a separate userInfo preferences file. The
 * fields cid and ctx are overwritten on every broadcast.
 */
package util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.pelmeria.benz.research.LoginActivity;
import com.pelmeria.benz.research.R;

import org.json.JSONObject;

/**
 * 个推类
 */
public class PushMsgReceiver extends BroadcastReceiver {
    private String cid;
    private String username;
    private String isupdate;
    private Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        Bundle bundle = intent.getExtras();
        // Broadcasts without extras are ignored.
        if (bundle != null) {
            Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

            switch (bundle.getInt("action")) {

                // 透传消息
                case 10001:
                    byte[] payload = bundle.getByteArray("payload");

                    // 角标 +1
                    Preference.init(context);
                    // The count lives in the settings file through Preference, and init is called
                    // first because those helpers need it. The increment happens before the
                    // payload is checked, so even a null payload raises the badge. Example: a
                    // stored count of 2 is saved as 3 and the badge shows 3.
                    int count = Preference.getInt("count", 0);
                    Preference.putSettings("count", count + 1);
                    //设置服务红点（角标）
                    BadgeUtil.setBadgeCount(context, count + 1);

                    if (payload != null) {
                        // Decodes with the platform default charset.
                        String data = new String(payload);

                        Log.d("GetuiSdkDemo", "Got Payload:" + data);
                        try {
                            JSONObject jsObject = new JSONObject(data);
                            // getString throws if title or text is missing, so the catch below
                            // logs the raw data and no notification is posted.
                            String title = jsObject.getString("title");
                            String text = jsObject.getString("text");
                            Log.d("GetuiSdkDemo", "title:" + title + " ; text:" + text);
                            showNotification(context, title, text);
                        } catch (Exception e) {
                            Log.d("GetuiSdkDemo", "parse json data:" + data + " errro");
                        }
                    }

                    if (payload != null) {
                        String data = new String(payload);

                        try {
                            parseTypeInPayload(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;

                // 获取 clientId
                case 10002:
                    // Stored under userInfo, not the settings file Preference uses, and committed
                    // synchronously.
                    cid = bundle.getString("clientid");
                    // 将clientId存到SharedPreferences中
                    SharedPreferences pres = ctx.getSharedPreferences("userInfo",
                            ctx.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putString("cid", cid);
                    editor.commit();
                    Log.d("GetuiSdkDemo", "get getui client id: " + cid);

                    break;
                case 10006:
                    String appid = bundle.getString("appid");
                    String taskid = bundle.getString("taskid");
                    String actionid = bundle.getString("actionid");
                    String result = bundle.getString("result");
                    long timestamp = bundle.getLong("timestamp");
                    break;
                default:
                    break;
            }
        }
    }

    // 解析 "type=数字;..." 格式，返回类型的数字
    private int parseTypeInPayload(String payload) {
        // Only the first semicolon-separated part is searched. Example: "type=3;x=1" gives
        // parts[0] "type=3", index 0, substring from 5, result 3. A non-numeric remainder falls
        // back to 0.
        String[] parts = payload.split(";");
        String typeTag = "type=";
        int index = parts[0].indexOf(typeTag);
        String type = parts[0].substring(index + typeTag.length());

        int typeIndex = 0;
        try {
            typeIndex = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return typeIndex;
    }

    // 通知管理器 NotificationManager 通过 NotificationManager.notify() 方法通知用户
    private void showNotification(Context context, String title, String text) {
        // 获取一个系统的通知管理器
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, LoginActivity.class);
        // Tapping the notification opens LoginActivity.
        PendingIntent contentItent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        // 创建一个通知并设置图标
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.mipmap.icon);
        // 设置标题、内容、点击跳转Intent
        Notification notification = builder.setContentTitle(title).setContentText(text)
                .setContentIntent(contentItent).build();
        // The fixed id means each new notification replaces the previous one rather than stacking.
        mNotificationManager.notify(Constants.NOTIFICATION_ID, notification);
    }

}
