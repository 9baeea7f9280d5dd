/*
 * Shows a splash layout for 3000 ms, then opens MainActivity and finishes itself, so pressing Back
 * on the main screen does not return here.
 */
package cn.wellevex.fangwuclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.wellevex.classes.BaseActivity;

public class FirstActivity extends BaseActivity {

	private String tag = "FirstActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		mContext = this;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(mContext, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, 3000);
	}
}
