/*
 * Empty bodies, unlike the real agent's session tracking in onResume and onPause.
 */
package com.umeng.analytics;

import android.content.Context;

/** Stand-in for the analytics service, which can't be had here: it records nothing. */
public class MobclickAgent {

    public static void updateOnlineConfig(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
