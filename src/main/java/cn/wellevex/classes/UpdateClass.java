/*
 * On a background thread, posts the daily token to the server's CheckVersion method, reads the
 * version number and download url from the reply, and compares that version with this app's
 * versionCode. Only a strictly larger version posts a dialog to the main thread, and its download
 * button opens the url in whatever app handles it. Any failure, such as a reply that isn't JSON or
 * lacks a field, is logged and nothing is shown.
 */
package cn.wellevex.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Asks the server for the newest version and offers its download when it is newer than this app.
 */
public class UpdateClass {
    private static String tag = "UpdateClass";

    public static void CheckVersion(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token depends on the date, so it is refreshed before every check.
                    StaticClass.iniToken();
                    JSONObject param = new JSONObject();
                    param.put("token", StaticClass.token);
                    String result = StaticClass.LoadDataByService("CheckVersion", "param", param.toString());
                    JSONObject json = new JSONObject(result);
                    // The reply for an unreachable server has result fail, so the check ends here
                    // without any message.
                    if (!json.getString("result").equalsIgnoreCase("success")) return;
                    int version = Integer.parseInt(json.getString("version"));
                    final String url = json.getString("url");
                    int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (version <= current) return;
                    // The dialog has to be built on the main thread, and AlertDialog needs context
                    // to be an activity that is still showing.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(context, url);
                        }
                    });
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        }).start();
    }

    private static void showDialog(final Context context, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本");
        builder.setMessage("是否下载新版本?");
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }
}
