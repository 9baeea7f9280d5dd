/*
 * Collects feedback text and posts it to the "UserCallback" service on a worker thread. A submit
 * click starts a new thread that refreshes the shared token, rejects empty input, and wraps the
 * token, the user id and the text in a JSON object sent under the "param" name. If the reply's
 * "result" is "success", the screen closes; otherwise the server's "reasion" text is shown.
 */
package cn.wellevex.fangwuclient;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import org.json.JSONObject;

public class CallbackActivity extends BaseActivity {

	ImageView btn_back;
	TextView txt_title;
	private String tag = "CommentActivity";
	EditText edt_comment;
	Button btn_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callback);
		mContext = this;
		btn_back = (ImageView) findViewById(R.id.btn_back);
		txt_title = (TextView) findViewById(R.id.txt_title);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		txt_title.setText("意见反馈");
		edt_comment = (EditText) findViewById(R.id.edt_comment);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each click starts a fresh thread, so this runs once per thread and gives
						// it the Looper that Handler-based helpers called from here need.
						Looper.prepare();
						StaticClass.iniToken();
						final String comment = edt_comment.getText().toString();
						// Only a truly empty field is rejected; text made only of spaces is sent
						// as it is.
						if (comment.equalsIgnoreCase("")) {
							MessageBox("反馈内容不能为空");
						} else {
							showProgressDialog(mContext, "正在加载");
							try {
								String token = StaticClass.token;
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("token", token);
								jsonObject.put("userid",
										String.valueOf(StaticClass.userid));
								jsonObject.put("data", comment);

								String json = StaticClass.LoadDataByService(
										"UserCallback", "param",
										jsonObject.toString());
								JSONObject j = new JSONObject(json);
								// If the reply is not JSON or lacks "result", the exception is
								// logged below and no message is shown.
								if (j.getString("result").equalsIgnoreCase(
										"success")) {
									MessageBox("反馈成功");
									finish();
								} else {
									MessageBox(new JSONObject(json)
											.getString("reasion"));
								}
							} catch (Exception e) {
								Logs.addLog(tag, e);
							}
							// This call sits outside the try, so the progress dialog is dismissed
							// after success, failure and exceptions alike.
							dismissProgressDialog();
						}
					}
				}).start();
			}
		});
	}
}
