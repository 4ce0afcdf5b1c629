/*
 * Shows a long toast whenever it receives a broadcast while no connected network is available.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the offline case shows anything.
        if (!Constants.isNetworkAvailable(context)) {
            Toast.makeText(context, "您的网络不给力，请稍候再试。", Toast.LENGTH_LONG).show();
        }
    }
}
