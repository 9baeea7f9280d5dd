/*
 * A thin wrapper over Toast.makeText; the caller still has to call show on the result.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
