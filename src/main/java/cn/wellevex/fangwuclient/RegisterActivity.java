/*
 * Registers a new account by phone number in two steps. The send button asks the UserSent service
 * for a verification code. The register button posts the number, that code and an MD5 hash of the
 * password to UserRegister. A background loop started in onCreate shares the volatile count with
 * the send button: a send sets it to 60 and the loop lowers it once per second, showing it on the
 * button. onDestroy sets destroyed to end that loop. On success the returned user id, nickname and
 * head image go into StaticClass and the screen closes.
 */
package cn.wellevex.fangwuclient;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.MD5Util;
import cn.wellevex.classes.StaticClass;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    ImageView btn_back;
    EditText edt_username;
    Button btn_sent;
    EditText edt_code;
    EditText edt_password;
    Button btn_register;
    private String tag = "RegisterActivity";
    /**
     * Seconds left before another code may be requested, where 0 means sending is allowed; it is
     * written by both the click handler and the countdown thread, hence volatile.
     */
    volatile int count = 0;
    /**
     * Set only in onDestroy and read by the countdown loop as its stop condition.
     */
    volatile boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        this.mContext = this;
        btn_back = (ImageView) findViewById(R.id.btn_back);
        edt_username = (EditText) findViewById(R.id.edt_username);
        btn_sent = (Button) findViewById(R.id.btn_sent);
        edt_code = (EditText) findViewById(R.id.edt_code);
        edt_password = (EditText) findViewById(R.id.edt_password);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });
        btn_sent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // While a countdown is running, another tap only shows the one-minute notice
                    // and sends nothing.
                    if (count != 0) {
                        MessageBox("验证码发送需要间隔1分钟");
                        return;
                    }
                    StaticClass.iniToken();
                    String token = StaticClass.token;
                    String tel = edt_username.getText().toString().trim();
                    JSONObject object = new JSONObject();
                    object.put("token", token);
                    object.put("tel", tel);
                    String result = StaticClass.LoadDataByService("UserSent", "param", object.toString());
                    if (new JSONObject(result).getString("result").equalsIgnoreCase("success")) {
                        MessageBox("验证码发送成功");
                    } else {
                        MessageBox(new JSONObject(result).getString("reasion"));
                    }
                    // Starts the 60-second wait after any server reply, success or not. If the
                    // request or the parsing throws, count stays 0 and the user can tap again at
                    // once.
                    count = 60;
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        });
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(mContext, "正在加载");
                        try {
                            StaticClass.iniToken();
                            String token = StaticClass.token;
                            String tel = edt_username.getText().toString().trim();
                            String code = edt_code.getText().toString().trim();
                            // The password is trimmed and then sent only as the MD5 hash from
                            // MD5Util.
                            String password = edt_password.getText().toString().trim();
                            JSONObject object = new JSONObject();
                            object.put("token", token);
                            object.put("tel", tel);
                            object.put("code", code);
                            object.put("password", MD5Util.getMD5(password));
                            String result = StaticClass.LoadDataByService("UserRegister", "param", object.toString());
                            if (new JSONObject(result).getString("result").equalsIgnoreCase("success")) {
                                // userid arrives as a string and is parsed to int. A non-numeric
                                // value throws and is logged, so nothing after it is stored and
                                // the screen stays open.
                                StaticClass.userid = Integer.parseInt(new JSONObject(result).getString("userid"));
                                StaticClass.nickname = new JSONObject(result).getString("nickname");
                                StaticClass.headimg = new JSONObject(result).getString("headimg");
                                RegisterActivity.this.MessageBox("注册成功");
                                RegisterActivity.this.finish();
                            } else {
                                RegisterActivity.this.MessageBox(new JSONObject(result).getString("reasion"));
                            }
                        } catch (Exception ex) {
                            Logs.addLog(tag, ex);
                        }
                        // Runs after finish() as well, so the progress dialog is hidden on every
                        // path that reaches here.
                        dismissProgressDialog();
                    }
                }).start();
            }
        });
        // Counts down the resend delay once per second and updates the button text, until the screen is destroyed
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!destroyed) {
                    try {
                        Log.e("11", "-------");
                        // Example: a send sets count to 60. Each one-second tick shows the
                        // remaining seconds and lowers count by one, so after about sixty ticks it
                        // is 0 and the label returns to the send text.
                        if (count == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_sent.setText("发送验证码");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_sent.setText(count + "秒");
                                }
                            });
                            count--;
                        }
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown loop checks this flag at the top of each pass, so it exits within about
        // one second.
        destroyed = true;
    }
}
