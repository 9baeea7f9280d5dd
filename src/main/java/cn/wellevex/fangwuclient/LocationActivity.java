/*
 * Shows the shared StaticClass.address, which ChangeLocActivity fills from reverse geocoding, in
 * an editable field under the title "我的地址". Edits made in the field are not written back by this
 * screen.
 */
package cn.wellevex.fangwuclient;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.StaticClass;

public class LocationActivity extends BaseActivity {
	EditText edt_location;
	ImageView btn_back;
	TextView txt_title;
	private String tag = "LocationActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		mContext = this;
		btn_back = (ImageView) findViewById(R.id.btn_back);
		txt_title = (TextView) findViewById(R.id.txt_title);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		txt_title.setText("我的地址");
		edt_location = (EditText) findViewById(R.id.edt_location);
		// The address is read once, at creation; a change made elsewhere later appears only when
		// the screen is opened again.
		edt_location.setText(StaticClass.address);
	}
}
