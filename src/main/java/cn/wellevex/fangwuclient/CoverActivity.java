/*
 * Resets a forgotten password in two steps that share the phone field. The send button posts the
 * trimmed phone number to "UserSent" and then starts a 60-second cooldown in count. A background
 * loop counts it down once a second and relabels the button, until onDestroy sets destroyed. The
 * reset button, on its own thread, sends the phone number, the code and the hashed new password to
 * "UserRecover". On success it stores the returned user id, nickname, head image and system phone
 * in StaticClass, then closes.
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

public class CoverActivity extends BaseActivity {
	Button btn_forget;
	private String tag = "CoverActivity";
	EditText edt_username;
	EditText edt_password;
	EditText edt_code;
	ImageView btn_back;
	Button btn_sent;
	/**
	 * Seconds left before another code may be requested; 0 allows a send. The click handler sets
	 * it and the countdown thread decrements it, so both threads touch it.
	 */
	volatile int count = 0;
	volatile boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		mContext = this;
		btn_back = (ImageView) findViewById(R.id.btn_back);
		edt_username = (EditText) findViewById(R.id.edt_username);
		btn_sent = (Button) findViewById(R.id.btn_sent);
		edt_code = (EditText) findViewById(R.id.edt_code);
		edt_password = (EditText) findViewById(R.id.edt_password);
		btn_forget = (Button) findViewById(R.id.btn_forget);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btn_sent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (count == 0) {
					showProgressDialog(mContext, "正在加载");
					try {
						StaticClass.iniToken();
						String token = StaticClass.token;
						String username = edt_username.getText().toString()
								.trim();

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("token", token);
						jsonObject.put("tel", username);

						String json = StaticClass.LoadDataByService(
								"UserSent", "param", jsonObject.toString());
						JSONObject j = new JSONObject(json);
						if (j.getString("result").equalsIgnoreCase("success")) {
							MessageBox("验证码发送成功");
						} else {
							MessageBox(new JSONObject(json)
									.getString("reasion"));
						}
						// The cooldown starts for any parsed reply, success or failure. If parsing
						// throws first, count stays 0 and the button can be pressed again at once.
						count = 60;
					} catch (Exception e) {
						Logs.addLog(tag, e);
					}
					dismissProgressDialog();
				} else {
					MessageBox("验证码发送需要间隔1分钟");
				}
			}
		});
		btn_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							StaticClass.iniToken();
							String token = StaticClass.token;
							String username = edt_username.getText()
									.toString().trim();
							String code = edt_code.getText().toString().trim();
							String password = edt_password.getText().toString()
									.trim();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("token", token);
							jsonObject.put("tel", username);
							jsonObject.put("code", code);
							// The trimmed password is passed through MD5Util.getMD5 before it is
							// added; the phone number and code are sent trimmed.
							jsonObject.put("password", MD5Util.getMD5(password));

							String json = StaticClass.LoadDataByService(
									"UserRecover", "param",
									jsonObject.toString());
							JSONObject j = new JSONObject(json);
							if (j.getString("result").equalsIgnoreCase(
									"success")) {
								// These fields are set one by one. If a later key is missing, or
								// the id is not an integer, the earlier fields stay changed and
								// the exception is only logged.
								StaticClass.userid = Integer.parseInt(new JSONObject(
										json).getString("userid"));
								StaticClass.nickname = new JSONObject(json)
										.getString("nickname");
								StaticClass.headimg = new JSONObject(json)
										.getString("headimg");
								StaticClass.systel = new JSONObject(json)
										.getString("systel");
								MessageBox("修改密码成功");
								finish();
							} else {
								MessageBox(new JSONObject(json)
										.getString("reasion"));
							}
						} catch (Exception e) {
							Logs.addLog(tag, e);
						}
					}
				}).start();
			}
		});
		// Counts down the resend delay once per second and updates the button label, until the screen is destroyed
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!destroyed) {
					try {
						Log.e("11", "-------");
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
									// The label reads count when the posted runnable runs on the
									// UI thread, which can be after the decrement below. For
									// example, after a send sets 60, about 60 ticks bring it to 0,
									// and the next tick restores the send label.
									btn_sent.setText(count + "秒");
								}
							});
							count--;
						}
						Thread.sleep(1000);
					} catch (Exception e) {
						Logs.addLog(tag, e);
					}
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown loop checks this flag once per pass, so it can post one more label update
		// up to a second after destruction.
		destroyed = true;
	}
}
