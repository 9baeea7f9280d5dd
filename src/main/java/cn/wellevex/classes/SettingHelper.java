package cn.wellevex.classes;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings kept across starts. */
public class SettingHelper {
    SharedPreferences preferences;

    public SettingHelper(Context context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /** The value of key, or "" when it is not set. */
    public String GetSetting(String key) {
        return preferences.getString(key, "");
    }

    public void PutSetting(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
