package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK, a sign-in service that no registry here serves. It answers
 * nothing on its own: login asks the QQ sign-in screen (ACTION_LOGIN) for a result, and
 * onActivityResultData hands the answer that comes back to the listener. The answer's extras are
 * openid, access_token, expires_in, nickname and figureurl_qq_2; an "error" extra is an error.
 */
public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    static final String[] ANSWER_KEYS = {"openid", "access_token", "expires_in", "nickname", "figureurl_qq_2"};
    /** Profiles of the sign-ins answered so far, by openid, for UserInfo. */
    public static final Map<String, JSONObject> profiles = new HashMap<>();

    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return qqToken.isSessionValid();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("client_id", qqToken.getAppId());
        intent.putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
        }
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error")) {
            listener.onError(new UiError(data.getIntExtra("error", -1), data.getStringExtra("error_message"), null));
        } else {
            JSONObject answer = new JSONObject();
            try {
                for (String key : ANSWER_KEYS) {
                    answer.put(key, data.getStringExtra(key));
                }
            } catch (JSONException e) {
                listener.onError(new UiError(-2, e.getMessage(), null));
                return true;
            }
            profiles.put(data.getStringExtra("openid"), answer);
            listener.onComplete(answer);
        }
        return true;
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return qqToken;
    }
}
