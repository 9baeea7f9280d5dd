/*
 * Drives the register screen. A code is requested for the number, then code and password register
 * a user whose password the server stores as MD5. A second request within the minute and a wrong
 * code are both refused. The screen's resend timer thread ends when the screen is destroyed.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.wellevex.classes.MD5Util;
import cn.wellevex.classes.StaticClass;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegisterTest extends ScreenTestBase {
    static final String TEL = "13800000002";

    @Test
    public void codeAndPasswordRegister() {
        RegisterActivity reg = sendCode();
        // The code is taken from the server's record of what it sent to this number.
        type(reg, R.id.edt_code, server.codes().get(TEL));
        type(reg, R.id.edt_password, "secret");
        reg.findViewById(R.id.btn_register).performClick();
        untilToast("注册成功");
        Map<String, String> user = server.users().get(0);
        assertEquals(TEL, user.get("tel"));
        assertEquals(MD5Util.getMD5("secret"), user.get("password"));
        assertEquals(user.get("userid"), String.valueOf(StaticClass.userid));
        until(reg::isFinishing);
    }

    @Test
    public void quickResendAndWrongCodeAreRefused() {
        RegisterActivity reg = sendCode();
        String code = server.codes().get(TEL);
        reg.findViewById(R.id.btn_sent).performClick();
        untilToast("验证码发送需要间隔1分钟");
        assertEquals(code, server.codes().get(TEL));
        // Prefixing x makes a code that cannot match the one sent.
        type(reg, R.id.edt_code, "x" + code);
        type(reg, R.id.edt_password, "secret");
        reg.findViewById(R.id.btn_register).performClick();
        untilToast("验证码错误");
        assertTrue(server.users().isEmpty());
        assertEquals(0, StaticClass.userid);
    }

    private RegisterActivity sendCode() {
        RegisterActivity reg = open(RegisterActivity.class, null);
        type(reg, R.id.edt_username, TEL);
        reg.findViewById(R.id.btn_sent).performClick();
        untilToast("验证码发送成功");
        return reg;
    }

    private static void type(RegisterActivity reg, int id, String text) {
        ((EditText) reg.findViewById(id)).setText(text);
    }

    @Test
    public void theResendTimerEndsWithTheScreen() {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        // The timer thread runs from setup onward, with no code sent; runs() looks for a thread in
        // one of the screen's nested classes.
        until(() -> runs(RegisterActivity.class));
        // Destroying the screen is what must end the timer.
        screen.pause().stop().destroy();
        until(() -> !runs(RegisterActivity.class));
    }
}
