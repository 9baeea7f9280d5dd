package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;

import appserver.AppServer;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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
        server.stop();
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
}
