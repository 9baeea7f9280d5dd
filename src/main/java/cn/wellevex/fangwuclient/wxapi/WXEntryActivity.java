/*
 * Completes a WeChat sign-in after the WeChat app returns to this activity with an authorization
 * result. The result is handled in three chained steps, each started from the previous step's
 * success callback: the code is exchanged for an access token and openid, those fetch the user's
 * profile, and the profile is sent to the app's own UserLogin service. On success the returned
 * user details are stored in static fields of StaticClass and the activity closes. Every failure
 * shows a message, opens LoginActivity and closes this activity.
 */
package cn.wellevex.fangwuclient.wxapi;

import android.content.Intent;
import android.os.Bundle;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.OkHttpUtils;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.fangwuclient.LoginActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;


import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity {

    /**
     * Log tag passed to Logs.addLog by the catch blocks below.
     */
    private String tag = "WXEntryActivity";
    private String openid;
    private String unionid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startLogin and the progress dialog use mContext, so it must be set before handleIntent
        // can deliver a response.
        mContext = this;
        // Hands the launching intent to the SDK's shared API object, which calls onResp when the
        // intent carries an auth result; onReq is left empty.
        StaticClass.iwxapi.handleIntent(getIntent(), new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {

            }

            @Override
            public void onResp(BaseResp baseResp) {
                Resp(baseResp);
            }
        });
    }

    /**
     * Only ERR_OK keeps the activity open, because the network chain below finishes it later;
     * every other code ends at LoginActivity straight away.
     */
    public void Resp(BaseResp baseResp) {
        switch (baseResp.errCode){
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                MessageBox("拒绝授权");
                startLogin();
                finish();
                break;
            case  BaseResp.ErrCode.ERR_USER_CANCEL:
                MessageBox("取消授权");
                startLogin();
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // The cast relies on the response coming from a SendAuth request; the code is a
                // short-lived value that is only useful for the exchange below.
                String code = ((SendAuth.Resp) baseResp).code;
                getAccessToken(code);
                break;
            default:
                MessageBox("登录失败");
                startLogin();
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startLogin(){
        Intent intent = new Intent(mContext, LoginActivity.class);
        this.startActivity(intent);
    }

    /**
     * 获取access_token
     * https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
     */
    private void getAccessToken(String code) {

        try {
            // The URL carries the app id, the app secret and the code as query parameters for the
            // authorization_code grant.
            StringBuffer loginUrl = new StringBuffer()
                    .append("https://api.weixin.qq.com/sns/oauth2/access_token")
                    .append("?appid=")
                    .append(StaticClass.wx_app_id)
                    .append("&secret=")
                    .append(StaticClass.wx_secret)
                    .append("&code=")
                    .append(code)
                    .append("&grant_type=authorization_code");
            OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    String access_token = null;
                    String openid = null;

                    try {
                        JSONObject jsonID = new JSONObject(response);
                        access_token = jsonID.getString("access_token");
                        // getString throws JSONException when a key is absent, for example on an
                        // error body, and that path goes to this callback's onFailure.
                        openid = jsonID.getString("openid");
                    } catch (JSONException e) {
                        Logs.addLog(tag, e);
                        onFailure(e);
                        return;
                    }

                    // The token and openid from the first response authorize the profile request.
                    String getUserinfo = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid;

                    OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The openid from the profile is sent as wxid, and the nickname
                                // and head image URL are sent as nickname and headimg.
                                String userAccount = jsonObject.getString("openid");
                                String nickname = jsonObject.getString("nickname");
                                String headimgurl = jsonObject.getString("headimgurl");



                                //调用登录接口
                                showProgressDialog(mContext,"正在加载");
                                try {
                                    // iniToken is called first so that StaticClass.token holds a
                                    // value before it is put into the request parameters.
                                    StaticClass.iniToken();
                                    String tokenString = StaticClass.token;
                                    try {
                                        //加载参数
                                        JSONObject jsonObject2 = new JSONObject();
                                        jsonObject2.put("token",tokenString);
                                        jsonObject2.put("wxid",userAccount);
                                        jsonObject2.put("nickname",nickname);
                                        jsonObject2.put("headimg",headimgurl);
                                        String strObject = StaticClass.LoadDataByService("UserLogin", "param",
                                                jsonObject2.toString());
                                        //解析返回结果
                                        String str = new JSONObject(strObject).getString("result");
                                        //成功
                                        if (str.equalsIgnoreCase("success")) {
                                            // A non-numeric userid makes parseInt throw, and the
                                            // inner catch turns that into a login failure.
                                            StaticClass.userid = Integer.parseInt(new JSONObject(strObject).getString("userid"));
                                            StaticClass.nickname = new JSONObject(strObject).getString("nickname");
                                            StaticClass.headimg = new JSONObject(strObject).getString("headimg");
                                            StaticClass.systel = new JSONObject(strObject).getString("systel");


                                            MessageBox("登录成功");
                                            // On success LoginActivity is not started, so closing
                                            // reveals whatever activity is underneath.
                                            finish();
                                        } else {//失败
                                            // "reasion" is the key exactly as this code reads it
                                            // from the server reply.
                                            MessageBox(new JSONObject(strObject).getString("reasion"));
                                            startLogin();
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        Logs.addLog(tag, e);
                                        // This calls the profile callback's onFailure, which shows
                                        // the failure, opens LoginActivity and finishes.
                                        onFailure(e);
                                    }

                                } catch (Exception e) {
                                    Logs.addLog(tag, e);
                                    onFailure(e);
                                }
                                // Every exception above is caught, so the dialog is dismissed on
                                // both success and failure.
                                dismissProgressDialog();

                            } catch (JSONException e) {
                                // If the profile JSON fails to parse, the progress dialog was
                                // never shown, so this path goes straight to failure handling
                                // without dismissing it.
                                e.printStackTrace();
                                onFailure(e);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // Handles request errors and parse or login errors from the profile
                            // step.
                            MessageBox("登录失败");
                            startLogin();
                            finish();
                        }
                    };

                    //执行请求操作
                    OkHttpUtils.get(getUserinfo, resultCallback);

                }

                @Override
                public void onFailure(Exception e) {
                    // Handles a failed token request and a token response missing access_token or
                    // openid.
                    MessageBox("登录失败");
                    startLogin();
                    finish();
                }
            };

        //执行
        OkHttpUtils.get(loginUrl.toString(), resultCallback);

        } catch (Exception e) {
            // An exception here is only logged, so the activity stays open without a message or a
            // redirect.
            Logs.addLog(tag,e);
        }

    }
}
