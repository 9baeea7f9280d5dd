package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** Stand-in for the QQ SDK's profile call (see com.tencent.tauth.Tencent). */
public class UserInfo {
    private final QQToken qqToken;

    public UserInfo(Context context, QQToken qqToken) {
        this.qqToken = qqToken;
    }

    /** Answers with the profile of this session's sign-in. */
    public void getUserInfo(IUiListener listener) {
        JSONObject profile = Tencent.profiles.get(qqToken.getOpenId());
        if (!qqToken.isSessionValid() || profile == null) {
            listener.onError(new UiError(-1, "no valid session", null));
        } else {
            listener.onComplete(profile);
        }
    }
}
