/*
 * Robolectric tests that drive the login screen against a local PortalServer: each test fills the
 * two fields, clicks the login button, then turns the main looper until the background login posts
 * its outcome, a started MainActivity or a toast. The server and the static Constants fields
 * outlive a single test, so setUp and finally blocks put back what tests change.
 */
package com.pelmeria.benz.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portal.PortalServer;
import util.Constants;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Shared by every test in the class; only alice with password secret can log in.
     */
    private static PortalServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PortalServer(Collections.singletonMap("alice", "secret"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Constants fields are static and survive between tests, unlike the application and its
        // preferences, so auto-login is off unless a test turns it on.
        Constants.autologin = false;
    }

    private SharedPreferences userInfo() {
        return app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    private LoginActivity start() {
        // setup() takes the activity through create, start, resume and visible, so its start-up
        // work has run on return.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void tapLogin(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.confirmLogin).performClick();
    }

    /** The login runs on its own thread and answers through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks the login thread posted to the main looper; without it Robolectric's
            // paused looper would never handle the result.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static void awaitMain(Activity activity) throws InterruptedException {
        // Waits for any started activity, then checks that it is MainActivity and takes it off the
        // queue.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startsFromLauncher() throws Exception {
        userInfo().edit().putString("username", "alice").putString("password", "secret").commit();
        // A badge count of 3 that launching the app must reset to 0.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("count", 3).commit();

        // The launcher activity comes from the manifest, so this also checks which class the app
        // opens with.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(SMKReportApplication.class, app.getClass());
        assertEquals("alice", ((EditText) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        assertEquals(0, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("count", -1));
    }

    @Test
    public void logsInAndRegistersTheClientId() throws Exception {
        LoginActivity activity = start();
        // The client id is already stored once the activity has started, before any login.
        String cid = userInfo().getString("cid", "");
        assertNotEquals("", cid);

        tapLogin(activity, "alice", "secret");
        awaitMain(activity);

        // These check what the login stored from the server's reply; the server builds
        // session_name as SESS plus eight characters of sessid.
        assertTrue(Constants.URL.endsWith("/home"));
        assertTrue(Constants.ISSHOW);
        assertNotEquals("", Constants.token);
        assertNotEquals("", Constants.sessid);
        assertTrue(Constants.session_name.startsWith("SESS"));
        assertEquals("alice", userInfo().getString("username", ""));
        assertEquals("secret", userInfo().getString("password", ""));
        Map<String, String> saved = new HashMap<String, String>();
        saved.put("user", "alice");
        saved.put("cid", cid);
        saved.put("type", "android");
        // The saveUser form must hold exactly these three fields, since Map equality compares
        // every entry.
        assertTrue(server.savedUsers.contains(saved));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity activity = start();
        tapLogin(activity, "alice", "wrong");

        // A 401 from the server must end in the not_connected toast, shown centred, with no
        // MainActivity started.
        String notConnected = app.getString(R.string.not_connected);
        await(() -> notConnected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void answerWithoutSessionIsRefused() throws Exception {
        // A reply with a session but no token, which the app must treat as a failed login.
        server.loginAnswer = "{\"sessid\":\"abc\",\"session_name\":\"SESSabc\"}";
        try {
            LoginActivity activity = start();
            tapLogin(activity, "alice", "secret");

            String notConnected = app.getString(R.string.not_connected);
            await(() -> notConnected.equals(ShadowToast.getTextOfLatestToast()));
            // About one more second of looper turns makes sure MainActivity is not started late,
            // after the toast.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(shadowOf(activity).peekNextStartedActivity());
                Thread.sleep(20);
            }
        } finally {
            // Reset in finally because the server is shared, so a failing assertion cannot leave
            // later logins answered with this reply.
            server.loginAnswer = null;
        }
    }

    @Test
    public void emptyFieldsSendNoRequest() {
        // Snapshot of the shared counter; equal afterwards means neither blank field let a request
        // out.
        int requests = server.requests;
        LoginActivity activity = start();

        tapLogin(activity, "", "secret");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        tapLogin(activity, "alice", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.requests);
    }

    @Test
    public void rememberOffEmptiesTheSavedPassword() throws Exception {
        userInfo().edit().putString("password", "old").commit();
        LoginActivity activity = start();
        ImageView remember = activity.findViewById(R.id.vremember);

        // One click turns remembering off, which the remmber image shows.
        remember.performClick();
        assertEquals(R.mipmap.remmber, shadowOf(remember.getDrawable()).getCreatedFromResId());
        tapLogin(activity, "alice", "secret");
        awaitMain(activity);

        // The password key is kept but set to "", so the null default would show if it had been
        // removed instead.
        assertEquals("", userInfo().getString("password", null));
    }

    @Test
    public void savedPasswordLogsInAtStart() throws Exception {
        userInfo().edit().putString("username", "alice").putString("password", "secret").commit();
        // Set before start so the saved credentials log in without a click.
        Constants.autologin = true;

        awaitMain(start());
    }

    @Test
    public void noNetworkShowsWeakSignal() {
        LoginActivity activity = start();
        // No active network; the toast is checked straight after the click, so it must appear
        // synchronously, before any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        tapLogin(activity, "alice", "secret");
        assertEquals(app.getString(R.string.weak_signal), ShadowToast.getTextOfLatestToast());
    }
}
