/*
 * Signs a user in by phone number and password, by QQ, or by WeChat. Password and QQ logins each
 * run on a worker thread that refreshes StaticClass.token, posts JSON to the "UserLogin" service
 * and, on a "success" result, copies userid, nickname, headimg and systel into StaticClass fields.
 * QQ login chains three callbacks: authorization, then a user-info request, then the server call.
 * The WeChat button only sends an authorization request. onResume closes the screen once
 * StaticClass.checkUser() reports a user, and the "rem" setting decides whether the saved phone
 * number is prefilled.
 */
package cn.wellevex.fangwuclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.MD5Util;
import cn.wellevex.classes.StaticClass;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
    /**
     * Log tag passed to Logs.addLog from every catch block in this class.
     */
    private String tag="LoginActivity";
    ImageView btn_back;
    TextView btn_forget;
    TextView btn_register;
    ImageView btn_qq;
    ImageView  btn_wx;
    EditText edt_username;
    EditText edt_password;
    ImageView btn_rem1;
    TextView btn_rem2;
    Button btn_login;
    /**
     * Stays null until the QQ button is first pressed; the QQ listener later sets the openid and
     * access token on this instance.
     */
    Tencent mTencent=null;
    /**
     * In-memory copy of the "rem" setting, where "1" means true and "0" means false; onCreate sets
     * it and remClickListener toggles it.
     */
    boolean rem=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext=this;
        // The WeChat API object is kept in a static field and registered here, before any click
        // can reach the sendReq call in the WeChat button handler.
        StaticClass.iwxapi= WXAPIFactory.createWXAPI(mContext,StaticClass.wx_app_id,true);
        StaticClass.iwxapi.registerApp(StaticClass.wx_app_id);

        btn_back=(ImageView)findViewById(R.id.btn_back);
        btn_forget=(TextView) findViewById(R.id.btn_forget);
        btn_register=(TextView)findViewById(R.id.btn_register);
        edt_username=(EditText)findViewById(R.id.edt_username);
        edt_password=(EditText)findViewById(R.id.edt_password);
        btn_rem1=(ImageView) findViewById(R.id.btn_rem1);
        btn_rem2=(TextView) findViewById(R.id.btn_rem2);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_qq=(ImageView)findViewById(R.id.btn_qq);
        btn_wx=(ImageView)findViewById(R.id.btn_wx);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,CoverActivity.class);
                startActivity(intent);
            }
        });
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,RegisterActivity.class);
                startActivity(intent);
            }
        });
        btn_rem1.setOnClickListener(remClickListener);
        btn_rem2.setOnClickListener(remClickListener);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network call runs off the UI thread, and its progress dialog is closed in
                // the same run.
                new Thread(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        showProgressDialog(mContext,"正在加载");
                        try 
                        {
                            // iniToken must run first because the next line reads
                            // StaticClass.token, which it fills.
                            StaticClass.iniToken();
                            String token=StaticClass.token;
                            String username=edt_username.getText().toString().trim();
                            final String password=edt_password.getText().toString().trim();
                            //保存登录手机号到本地设置
                            StaticClass.stHelper.PutSetting("rem_tel",username);
                            //调用服务登录系统
                            JSONObject obj=new JSONObject();
                            obj.put("token",token);
                            obj.put("tel",username);
                            // The server receives the MD5 digest of the trimmed password, so a
                            // password of "  abc " is hashed as "abc".
                            obj.put("password",MD5Util.getMD5(password));
                            String result=StaticClass.LoadDataByService("UserLogin","param",obj.toString());
                            // The result is parsed again for each field. A missing key, a
                            // non-numeric userid or a failed service call throws, and the catch
                            // block only logs the error without showing a message.
                            if(new JSONObject(result).getString("result").equalsIgnoreCase("success"))
                            {
                                StaticClass.userid=Integer.parseInt(new JSONObject(result).getString("userid"));
                                StaticClass.nickname=new JSONObject(result).getString("nickname");
                                StaticClass.headimg=new JSONObject(result).getString("headimg");
                                StaticClass.systel=new JSONObject(result).getString("systel");

                                MessageBox("登录成功");
                                //转主页面
                                Intent intent=new Intent(mContext,MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else
                            {
                                // On failure the server's "reasion" field is shown as the message.
                                MessageBox(new JSONObject(result).getString("reasion"));
                            }
                        }
                        catch (Exception e)
                        {
                            Logs.addLog(tag,e);
                        }
                        // Sits outside the try block, so the dialog is closed after success,
                        // failure or an exception.
                        dismissProgressDialog();
                    }
                }).start();
            }
        });
        btn_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates a new instance on every press. If that instance already holds a valid
                // session, the press does nothing.
                mTencent = Tencent.createInstance(StaticClass.qq_app_id, mContext);
                if (!mTencent.isSessionValid()) {
                    mTencent.login((Activity)mContext, "all", listener);
                }
            }
        });
        btn_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the WeChat app installed, a message is shown and no request is sent.
                if (!StaticClass.iwxapi.isWXAppInstalled()) {
                    MessageBox("您还未安装微信客户端");
                    return;
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The device imei goes in the state field, which WeChat returns with the
                // authorization response.
                req.state = StaticClass.imei;
                StaticClass.iwxapi.sendReq(req);
            }
        });
        //读取配置信息
        if (StaticClass.stHelper.GetSetting("rem").equalsIgnoreCase(""))
        {
            StaticClass.stHelper.PutSetting("rem","0");
            rem=false;
            btn_rem1.setImageResource(R.mipmap.img_rem0);
        }
        else if(StaticClass.stHelper.GetSetting("rem").equalsIgnoreCase("1"))
        {
            rem=true;
            btn_rem1.setImageResource(R.mipmap.img_rem1);
            edt_username.setText(StaticClass.stHelper.GetSetting("rem_tel"));
        }
        else if(StaticClass.stHelper.GetSetting("rem").equalsIgnoreCase("0"))
        {
            rem=false;
            btn_rem1.setImageResource(R.mipmap.img_rem0);
        }
    }
    /**
     * Shared by the checkbox image and its label. Each press flips rem, swaps the image and writes
     * the setting at once.
     */
    View.OnClickListener remClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(rem)
            {
                StaticClass.stHelper.PutSetting("rem", "0");
                rem = false;
                btn_rem1.setImageResource(R.mipmap.img_rem0);
            }
            else
            {
                StaticClass.stHelper.PutSetting("rem","1");
                btn_rem1.setImageResource(R.mipmap.img_rem1);
                rem=true;
            }
        }
    };
    @Override
    protected void onResume() {
        // On every resume, including the first, the screen finishes as soon as checkUser reports a
        // signed-in user.
        if(StaticClass.checkUser())
        {
            MessageBox("登录成功");
            finish();
        }
        super.onResume();
    }

    /**
     * Passes the QQ login result to the listener below, which then receives onComplete, onError or
     * onCancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //登录返回
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }
    //QQ的回调函数
    IUiListener listener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            try{
                // The authorization response carries openid, access_token and expires_in, each
                // read as a string; a missing key throws into the outer catch.
                JSONObject obj=(JSONObject)response;
                final String qqid=obj.getString("openid");
                String access_token=obj.getString("access_token");
                String expires_in=obj.getString("expires_in");

                //QQ登录成功
                mTencent.setOpenId(qqid);
                // The token and openid must be set before getQQToken so that the UserInfo request
                // below is sent with this login's credentials.
                mTencent.setAccessToken(access_token, expires_in);
                QQToken qqToken = mTencent.getQQToken();
                UserInfo info = new UserInfo(mContext, qqToken);
                info.getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        try{
                            JSONObject userinfo=(JSONObject)response;
                            final String nickname=userinfo.getString("nickname");
                            // The value of "figureurl_qq_2" is sent to the server as headimg.
                            final String headimg=userinfo.getString("figureurl_qq_2");

                            // 进行登录服务器
                            Thread thread=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A Looper is prepared for this worker thread because Android
                                    // requires one on a thread before a Handler can be created
                                    // there.
                                    Looper.prepare();
                                    showProgressDialog(mContext,"正在加载");
                                    try
                                    {
                                        StaticClass.iniToken();
                                        String token=StaticClass.token;

                                        JSONObject obj=new JSONObject();
                                        obj.put("token",token);
                                        // qqid, nickname and headimg take the place of tel and
                                        // password, but the request goes to the same "UserLogin"
                                        // service.
                                        obj.put("qqid",qqid);
                                        obj.put("nickname",nickname);
                                        obj.put("headimg",headimg);
                                        String result=StaticClass.LoadDataByService("UserLogin","param",obj.toString());
                                        if(new JSONObject(result).getString("result").equalsIgnoreCase("success"))
                                        {
                                            StaticClass.userid=Integer.parseInt(new JSONObject(result).getString("userid"));
                                            StaticClass.nickname=new JSONObject(result).getString("nickname");
                                            StaticClass.headimg=new JSONObject(result).getString("headimg");
                                            StaticClass.systel=new JSONObject(result).getString("systel");

                                            MessageBox("登录成功");
                                            // Unlike the password path, no MainActivity is started
                                            // here. The activity only finishes.
                                            finish();
                                        }
                                        else
                                        {
                                            MessageBox(new JSONObject(result).getString("reasion"));
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Logs.addLog(tag,e);
                                    }
                                    dismissProgressDialog();
                                }
                            });
                            thread.start();
                        }
                        catch (Exception e)
                        {
                            Logs.addLog(tag,e);
                        }
                    }
                    @Override
                    public void onError(UiError uiError) {
                        // The user-info request failed after a successful authorization, so no
                        // server login is attempted.
                        MessageBox("获取用户信息错误");
                    }
                    @Override
                    public void onCancel() {
                        MessageBox("取消获取用户信息");
                    }
                });
            }
            catch (Exception e)
            {
                Logs.addLog(tag,e);
            }
        }
        @Override
        public void onError(UiError uiError) {
            // QQ authorization itself failed; mTencent is left without a token.
            MessageBox("登录错误");
        }
        @Override
        public void onCancel() {
            MessageBox("取消登录");
        }
    };
}
