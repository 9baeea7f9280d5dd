package cn.wellevex.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.wellevex.fangwuclient.Tab1Activity;
import cn.wellevex.fangwuclient.Tab2Activity;
import cn.wellevex.fangwuclient.Tab3Activity;
import cn.wellevex.fangwuclient.Tab4Activity;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * State shared by every screen, and the one call that reaches the app's server.
 */
public class StaticClass {
    /** Where the server's methods are; the default is the server stand-in on this machine. */
    public static String serviceUrl = "http://localhost:8090/api/";
    /** Placeholder key; the server makes the token from the same key and date. */
    static final String app_key = "wellevex";

    public static String token = "";
    public static int userid = 0;
    public static String nickname = "";
    public static String headimg = "";
    public static String systel = "";
    public static String city = "";
    public static String address = "";
    public static double lat = 0;
    public static double lng = 0;
    public static String imei = "";
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean isUpdate = true;
    public static SettingHelper stHelper;

    public static Tab1Activity tab1;
    public static Tab2Activity tab2;
    public static Tab3Activity tab3;
    public static Tab4Activity tab4;

    // Placeholders for the ids given by the WeChat and QQ open platforms.
    public static IWXAPI iwxapi;
    public static String wx_app_id = "wx0000000000000000";
    public static String wx_secret = "00000000000000000000000000000000";
    public static String qq_app_id = "100000000";

    public static void iniToken() {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        token = MD5Util.getMD5(app_key + day);
    }

    public static boolean checkUser() {
        return userid != 0;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Posts paramName=paramValue to the server's method and returns its reply. A server that
     * can't be reached gives a reply in the same form, with the reason.
     */
    public static String LoadDataByService(String method, String paramName, String paramValue) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serviceUrl + method).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = (paramName + "=" + URLEncoder.encode(paramValue, "UTF-8")).getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Logs.addLog("StaticClass", e);
            return "{\"result\":\"fail\",\"reasion\":\"网络连接失败\"}";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
