/*
 * Shows a long-duration toast centered on screen, with no offset, for the given message.
 */
package util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast
 */
public class ToastUtil {

    public static void showToastCenter(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
