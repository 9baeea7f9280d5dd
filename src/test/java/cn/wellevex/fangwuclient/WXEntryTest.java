package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.wellevex.fangwuclient.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;

public class WXEntryTest extends ScreenTestBase {
    @Test
    public void deniedOrCancelledGoesBackToSignIn() {
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, "拒绝授权");
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, "取消授权");
    }

    @Test
    public void unreachableTokenExchangeFailsBackToSignIn() {
        answer(BaseResp.ErrCode.ERR_OK, "登录失败");
    }

    /** WeChat's answer with this code reaches a new entry screen: the toast, then sign-in opens again. */
    private static void answer(int errCode, String toast) {
        open(LoginActivity.class, null);
        WXEntryActivity wx = open(WXEntryActivity.class, new Intent());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "wx-code";
        wx.Resp(resp);
        untilToast(toast);
        until(wx::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(wx).getNextStartedActivity().getComponent().getClassName());
    }
}
