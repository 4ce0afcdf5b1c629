/*
 * Robolectric tests of the app's push receiver, fed the broadcast the push SDK sends: an action
 * code in the extras, 10002 with a client id or 10001 with a payload, after which the main looper
 * runs so the receiver has handled it. Results are read from the settings and userInfo preferences
 * and from the notification manager.
 */
package com.pelmeria.benz.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.igexin.sdk.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.Constants;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends what the push SDK sends, and lets the receiver run. */
    private void push(Intent extras) {
        // The action is the one the receiver is registered for; without it the broadcast reaches
        // nobody.
        app.sendBroadcast(extras.setAction(PushManager.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count() {
        // -1 means the count was never written.
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("count", -1);
    }

    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Constants.NOTIFICATION_ID);
    }

    @Test
    public void clientIdIsSaved() {
        push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));

        assertEquals("cid-1", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("cid", ""));
    }

    @Test
    public void messagesCountAndJsonOnesNotify() throws Exception {
        // The payload travels as UTF-8 bytes of a JSON object with title and text.
        push(new Intent().putExtra("action", 10001).putExtra("payload", "{\"title\":\"新问卷\",\"text\":\"请填写\"}".getBytes("UTF-8")));

        assertEquals(1, count());
        Notification notification = posted();
        assertEquals("新问卷", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("请填写", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the login screen, not MainActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The earlier notification was cancelled just above, so a null below shows that a non-JSON
        // payload posts nothing while still being counted.
        push(new Intent().putExtra("action", 10001).putExtra("payload", "type=3;plain".getBytes("UTF-8")));
        assertEquals(2, count());
        assertNull(posted());
    }

    @Test
    public void lostConnectionWarns() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // With the default network still present, a connectivity change shows no toast.
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您的网络不给力，请稍候再试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainActivityInFrontClearsTheBadge() throws Exception {
        // One counted, notified message first, so there is a badge and a notification to clear.
        push(new Intent().putExtra("action", 10001).putExtra("payload", "{\"title\":\"t\",\"text\":\"x\"}".getBytes("UTF-8")));
        // Gives MainActivity the logged-in home URL, as after a login.
        Constants.URL = "http://www.survey-portal.example/home";

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(0, count());
        assertNull(posted());
    }
}
