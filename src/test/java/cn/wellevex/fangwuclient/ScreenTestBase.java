package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import appserver.AppServer;
import cn.wellevex.classes.MD5Util;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Each test gets a fresh server stand-in and the app's shared state as a new process has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    AppServer server;
    Application app;

    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.CALL_PHONE};

    MainActivity startMain() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Before
    public void startServer() {
        server = new AppServer(Paths.get("stubs/server/data.json")).start(0);
        StaticClass.serviceUrl = "http://localhost:" + server.port() + "/api/";
        app = RuntimeEnvironment.getApplication();
        StaticClass.userid = 0;
        StaticClass.nickname = StaticClass.headimg = StaticClass.systel = "";
        StaticClass.city = StaticClass.address = "";
        StaticClass.lat = StaticClass.lng = 0;
        StaticClass.isUpdate = true;
        // As MainActivity sets them up before any other screen opens.
        StaticClass.stHelper = new SettingHelper(app);
        StaticClass.screenWidth = 1080;
    }

    @After
    public void stopServer() {
        until(ScreenTestBase::workersDone);
        server.stop();
    }

    /**
     * No other thread runs the app's code, so none acts in the next test. The register and recover
     * screens' resend timers sleep on until their screen is destroyed, which most tests leave undone;
     * they are ended here, as the app's process would be.
     */
    @SuppressWarnings("deprecation")
    static boolean workersDone() {
        boolean done = true;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()
                    || Arrays.stream(t.getValue()).noneMatch(f -> f.getClassName().startsWith("cn.wellevex."))) continue;
            if (t.getValue()[0].getMethodName().equals("sleep")) t.getKey().stop();
            done = false;
        }
        return done;
    }

    /** Whether a thread runs this screen's code, as its resend timer does. */
    static boolean runs(Class<? extends Activity> screen) {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith(screen.getName() + "$"));
    }

    /** Runs the main looper, while the app's worker threads go on, until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The alert dialog with this title, once it is shown. */
    static AlertDialog shownDialog(String title) {
        AlertDialog[] found = {null};
        until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void untilToast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that `from` started next, opened with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Signs in with a new QQ id, and keeps the reply as the sign-in screens do. */
    void signIn() throws Exception {
        StaticClass.iniToken();
        JSONObject param = new JSONObject().put("token", StaticClass.token).put("qqid", "qq-test")
                .put("nickname", "测试用户").put("headimg", "");
        JSONObject reply = new JSONObject(StaticClass.LoadDataByService("UserLogin", "param", param.toString()));
        StaticClass.userid = Integer.parseInt(reply.getString("userid"));
        StaticClass.nickname = reply.getString("nickname");
        StaticClass.systel = reply.getString("systel");
    }

    /** Places an unpaid order for item 101 as OrderActivity's submit does; returns its id. */
    String placeOrder() throws Exception {
        JSONObject param = new JSONObject().put("token", StaticClass.token).put("kinddata_id", "101")
                .put("userid", StaticClass.userid).put("type", "0").put("ticketid", "0").put("name", "张三")
                .put("tel", "13800000001").put("address", "青岛").put("intro", "").put("date", "2030-01-01 09:00")
                .put("extra", "").put("price", "80").put("realprice", "80").put("isbaojia", "0").put("images", new JSONArray());
        return new JSONObject(StaticClass.LoadDataByService("OrderCreate", "param", param.toString())).getString("ids");
    }

    /** Makes a phone user as the register screen does: a code, then UserRegister with the MD5 password. */
    void makeUser(String tel, String password) throws Exception {
        StaticClass.iniToken();
        JSONObject param = new JSONObject().put("token", StaticClass.token).put("tel", tel);
        StaticClass.LoadDataByService("UserSent", "param", param.toString());
        param.put("code", server.codes().get(tel)).put("password", MD5Util.getMD5(password));
        assertTrue(StaticClass.LoadDataByService("UserRegister", "param", param.toString()).contains("success"));
    }

    /** Types tel and password into the sign-in screen and taps its button. */
    static void phoneLogin(LoginActivity login, String tel, String password) {
        ((EditText) login.findViewById(R.id.edt_username)).setText(tel);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }
}
