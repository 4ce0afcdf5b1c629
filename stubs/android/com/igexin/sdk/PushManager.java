/*
 * Every initialize call broadcasts a fresh random 32-hex-digit id, so no test can count on a fixed
 * cid.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the push service's SDK, which can't be had here. Once registered, the SDK hands
 * the app its client id in a broadcast; initialize does that at once, with an id it makes.
 */
public class PushManager {

    /** The broadcast action the app's PushMsgReceiver listens on (see AndroidManifest.xml). */
    public static final String ACTION = "com.igexin.sdk.action.PUSH";

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(intent);
    }
}
