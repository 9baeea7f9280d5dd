package com.xiaomi.market.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app store's update agent, an app-store service that no registry here serves.
 * It answers that there is no update.
 */
public class XiaomiUpdateAgent {
    public static void update(Context context) {
        Log.i("XiaomiUpdateAgent", "stand-in: no update");
    }
}
