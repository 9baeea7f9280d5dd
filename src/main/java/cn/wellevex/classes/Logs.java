package cn.wellevex.classes;

import android.content.Context;
import android.util.Log;

/** Writes the app's caught exceptions to the Android log. */
public class Logs {
    public static Context mContext;

    public static void addLog(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
