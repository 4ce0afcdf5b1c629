package util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast
 */
public class ToastUtil {

    public static void showToastCenter(Context context, String msg) {
        // Shown for LENGTH_LONG at the default position; no gravity is set.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

}
