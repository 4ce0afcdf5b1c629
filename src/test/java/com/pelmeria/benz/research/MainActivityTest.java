/*
 * Robolectric tests of the WebView screen: setUp writes a logged-in session into the static
 * Constants fields, each test starts MainActivity and then reads what the shadow WebView was told
 * to load, with which headers, and which images the menu tabs show. Paths under PORTAL are the
 * survey pages the menu and links lead to.
 */
package com.pelmeria.benz.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.Constants;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Pages on this host get the session headers; other hosts do not.
     */
    private static final String PORTAL = "http://www.survey-portal.example/";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state left by any earlier test is overwritten, so every test starts as if a login
        // had just stored these values.
        Constants.autologin = false;
        Constants.URL = PORTAL + "home";
        Constants.ISSHOW = true;
        Constants.menuindex = 0;
        Constants.token = "tok";
        Constants.sessid = "sid";
        Constants.session_name = "SESSx";
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /**
     * The resource id the tab's current drawable was created from, which tells the active and
     * plain images apart.
     */
    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The session id must travel twice, as sessid and as session_id, next to the CSRF token and
     * session name.
     */
    private static void assertPortalHeaders(Map<String, String> headers) {
        assertEquals("tok", headers.get("X-CSRF-TOKEN"));
        assertEquals("sid", headers.get("sessid"));
        assertEquals("SESSx", headers.get("session_name"));
        assertEquals("sid", headers.get("session_id"));
    }

    @Test
    public void loginScreenOpensPagesWithTheMenuShown() {
        // Each row pairs a tab view with the image it shows when active; pages follows the same
        // order.
        int[][] tabs = {{R.id.use, R.mipmap.use_act}, {R.id.privacy, R.mipmap.privacy_act}, {R.id.contact, R.mipmap.contact_act}};
        String[] pages = {"node/2930", "node/2929", "contact"};
        for (int i = 0; i < tabs.length; i++) {
            // A new LoginActivity per tab, so each click starts from an empty started-activity
            // queue.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(tabs[i][0]).performClick();
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            // The intent from the login screen is handed on, so the page comes from the tab chosen
            // there rather than from Constants.URL.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertEquals(PORTAL + pages[i], web(main).getLastLoadedUrl());
            // Coming from the login screen, the menu bar is visible and the chosen tab shows its
            // active image.
            assertEquals(View.VISIBLE, main.findViewById(R.id.invite_friends_box2).getVisibility());
            assertEquals(tabs[i][1], imageOf(main, tabs[i][0]));
        }
    }

    @Test
    public void afterLoginLoadsThePortalWithTheSession() {
        MainActivity main = start();

        // With the logged-in state from setUp the menu bar is hidden and the WebView sits home_top
        // below the top.
        assertEquals(View.GONE, main.findViewById(R.id.invite_friends_box2).getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) main.findViewById(R.id.web_view).getLayoutParams();
        assertEquals((int) main.getResources().getDimension(R.dimen.home_top), params.topMargin);
        assertEquals(Constants.URL, web(main).getLastLoadedUrl());
        assertPortalHeaders(web(main).getLastAdditionalHttpHeaders());
        // The session also goes in as a cookie, name SESSx and value sid.
        assertTrue(CookieManager.getInstance().getCookie(Constants.URL).contains("SESSx=sid"));
    }

    @Test
    public void linksKeepTheSessionOnlyOnThePortal() throws Exception {
        MainActivity main = start();
        WebView view = main.findViewById(R.id.web_view);

        // A portal link is loaded again by the app, this time with the session headers.
        web(main).getWebViewClient().shouldOverrideUrlLoading(view, PORTAL + "node/1");
        assertEquals(PORTAL + "node/1", web(main).getLastLoadedUrl());
        assertPortalHeaders(web(main).getLastAdditionalHttpHeaders());

        web(main).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/page");
        assertEquals("http://other.example/page", web(main).getLastLoadedUrl());
        Map<String, String> headers = web(main).getLastAdditionalHttpHeaders();
        // Off the portal no headers are sent, which the shadow may report as null or as an empty
        // map.
        assertTrue(headers == null || headers.isEmpty());

        // On error -2, WebViewClient.ERROR_HOST_LOOKUP, the bundled asset page is shown instead.
        web(main).getWebViewClient().onReceivedError(view, -2, "host lookup", PORTAL);
        assertEquals("file:///android_asset/index.html", web(main).getLastLoadedUrl());
        // Checks that the asset really ships with the app and is an HTML page.
        try (InputStream page = main.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<html>"));
        }
    }

    @Test
    public void menuSwitchesPagesAndGoesHome() {
        Constants.menuindex = 1;
        MainActivity main = start();

        main.findViewById(R.id.privacy).performClick();
        assertEquals(PORTAL + "node/2929", web(main).getLastLoadedUrl());
        assertEquals(R.mipmap.privacy_act, imageOf(main, R.id.privacy));
        // Only the selected tab shows its _act image; use is back to its plain one.
        assertEquals(R.mipmap.use, imageOf(main, R.id.use));

        // Home leaves the WebView screen for the login screen and finishes this activity.
        main.findViewById(R.id.home).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstBackPressOnlyWarns() {
        MainActivity main = start();

        // The first back press is consumed (true) and only shows a toast; the activity stays open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void fileChooserHandsThePickBackToThePage() throws Exception {
        MainActivity main = start();
        WebChromeClient chrome = web(main).getWebChromeClient();
        // Looked up by reflection on the client's runtime class, since the public WebChromeClient
        // API offers onShowFileChooser instead of this three-argument callback.
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        open.setAccessible(true);
        List<Uri> received = new ArrayList<Uri>();
        // Records every Uri handed back, including null, so the order of results can be checked.
        ValueCallback<Uri> callback = received::add;
        Uri picked = Uri.parse("content://media/external/images/1");

        open.invoke(chrome, callback, "image/*", "");
        // The page's request must start a system chooser for a result.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        open.invoke(chrome, callback, "image/*", "");
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancel with no data must still answer the callback, with null.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertEquals(2, received.size());
        assertEquals(picked, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void noNetworkLoadsNothing() {
        // No active network before start, so nothing may be loaded and the weak-signal text shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = start();

        assertEquals("您的网络不给力，请稍候再试。", ShadowToast.getTextOfLatestToast());
        assertNull(web(main).getLastLoadedUrl());
    }
}
