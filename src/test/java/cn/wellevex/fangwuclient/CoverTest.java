/*
 * Tests the password-reset screen against the server. The sent code is read back from
 * server.codes(), the stored password must become the MD5 of the new one, and the new password
 * must then work on the login screen. A second test checks that what the screen keeps running
 * stops once the screen is destroyed.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import cn.wellevex.classes.MD5Util;
import cn.wellevex.classes.StaticClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CoverTest extends ScreenTestBase {
    static final String TEL = "13800000003";

    @Test
    public void newPasswordByCodeThenSignsIn() throws Exception {
        makeUser(TEL, "old");
        CoverActivity cover = open(CoverActivity.class, null);
        ((EditText) cover.findViewById(R.id.edt_username)).setText(TEL);
        cover.findViewById(R.id.btn_sent).performClick();
        untilToast("验证码发送成功");
        ((EditText) cover.findViewById(R.id.edt_code)).setText(server.codes().get(TEL));
        ((EditText) cover.findViewById(R.id.edt_password)).setText("new");
        cover.findViewById(R.id.btn_forget).performClick();
        untilToast("修改密码成功");
        assertEquals(MD5Util.getMD5("new"), server.users().get(0).get("password"));
        until(cover::isFinishing);
        // Signs out by hand, since checkUser treats any non-zero userid as signed in.
        StaticClass.userid = 0;
        LoginActivity login = open(LoginActivity.class, null);
        phoneLogin(login, TEL, "new");
        untilToast("登录成功");
        until(login::isFinishing);
    }

    @Test
    public void theResendTimerEndsWithTheScreen() {
        ActivityController<CoverActivity> screen = Robolectric.buildActivity(CoverActivity.class).setup();
        until(() -> runs(CoverActivity.class));
        screen.pause().stop().destroy();
        until(() -> !runs(CoverActivity.class));
    }
}
