package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.wellevex.classes.StaticClass;

import com.tencent.tauth.Tencent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends ScreenTestBase {
    static final String TEL = "13800000001";

    @Test
    public void phoneAndPasswordSignIn() throws Exception {
        makeUser(TEL, "secret");
        LoginActivity login = open(LoginActivity.class, null);
        phoneLogin(login, TEL, "secret");
        untilToast("登录成功");
        until(login::isFinishing);
        // The base resets userid to 0 before each test, so a match shows the screen kept the id
        // the server returned.
        assertEquals(server.users().get(0).get("userid"), String.valueOf(StaticClass.userid));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        makeUser(TEL, "secret");
        LoginActivity login = open(LoginActivity.class, null);
        phoneLogin(login, TEL, "wrong");
        untilToast("密码错误");
        assertEquals(0, StaticClass.userid);
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberMeBringsThePhoneNumberBack() throws Exception {
        makeUser(TEL, "secret");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.btn_rem1).performClick();
        // The choice is stored as soon as the button is tapped, before any sign-in.
        assertEquals("1", StaticClass.stHelper.GetSetting("rem"));
        phoneLogin(login, TEL, "secret");
        untilToast("登录成功");
        // Clearing the id puts the app back in the signed-out state, so the second sign-in
        // screen's number is expected to come from what was remembered.
        StaticClass.userid = 0;
        EditText tel = open(LoginActivity.class, null).findViewById(R.id.edt_username);
        assertEquals(TEL, tel.getText().toString());
    }

    @Test
    public void qqSignInMakesTheUserFromTheQqId() {
        LoginActivity login = open(LoginActivity.class, null);
        // The result carries an openid, token, expiry, nickname and picture url; the test expects
        // the openid to become the user's qqid and the nickname to be kept.
        Intent answer = new Intent().putExtra("openid", "qq-1").putExtra("access_token", "t")
                .putExtra("expires_in", "7776000").putExtra("nickname", "小王").putExtra("figureurl_qq_2", "");
        shadowOf(login).receiveResult(askQq(login), Activity.RESULT_OK, answer);
        untilToast("登录成功");
        Map<String, String> user = server.users().get(0);
        assertEquals("qq-1", user.get("qqid"));
        assertEquals("小王", user.get("nickname"));
        assertEquals(user.get("userid"), String.valueOf(StaticClass.userid));
        until(login::isFinishing);
    }

    @Test
    public void cancelledQqSignIn() {
        LoginActivity login = open(LoginActivity.class, null);
        // A cancelled result comes with no data intent, and no user may be made.
        shadowOf(login).receiveResult(askQq(login), Activity.RESULT_CANCELED, null);
        untilToast("取消登录");
        assertTrue(server.users().isEmpty());
    }

    @Test
    public void weChatNotInstalled() {
        open(LoginActivity.class, null).findViewById(R.id.btn_wx).performClick();
        // Robolectric's device has no WeChat app installed, so the tap is expected to end at this
        // toast.
        untilToast("您还未安装微信客户端");
    }

    /** Taps the QQ button; the intent it asked a result for. */
    private static Intent askQq(LoginActivity login) {
        login.findViewById(R.id.btn_qq).performClick();
        // The shadow keeps the request code with the intent, so receiveResult can answer exactly
        // the QQ request.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_LOGIN, asked.requestCode);
        return asked.intent;
    }
}
