/*
 * Order review screen. Two star ratings and a comment text for the order named by the intent's
 * orderid extra are sent, with the token and StaticClass.userid, to the OrderComment service. The
 * request runs on its own thread behind a progress dialog. Success shows a notice and closes the
 * screen; any other result shows the reasion text from the server's reply.
 */
package cn.wellevex.fangwuclient;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import org.json.JSONObject;

public class OrderCommentActivity extends BaseActivity {
    private String tag="OrderCommentActivity";
    TextView txt_title;
    ImageView btn_back;

    RatingBar rb_star;
    RatingBar rb_star2;
    EditText edt_comment;
    Button btn_ordercomment;
    String orderid="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordercomment);

        mContext=this;

        btn_back=(ImageView)findViewById(R.id.btn_back);
        txt_title=(TextView)findViewById(R.id.txt_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderCommentActivity.this.finish();
            }
        });
        txt_title.setText("评价");

        // Null when the intent has no orderid extra; JSONObject.put then leaves the orderid key
        // out of the request.
        orderid=getIntent().getStringExtra("orderid");

        rb_star=(RatingBar)findViewById(R.id.rb_star);
        rb_star2=(RatingBar)findViewById(R.id.rb_star2);
        edt_comment=(EditText)findViewById(R.id.edt_comment);
        btn_ordercomment=(Button)findViewById(R.id.btn_ordercomment);
        btn_ordercomment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Looper.prepare gives this worker thread a message queue, which Android
                        // needs before a thread can create a Handler.
                        Looper.prepare();

                        StaticClass.iniToken();

                        showProgressDialog(mContext,"正在加载");

                        try{
                            String token= StaticClass.token;
                            // getRating returns a float, so the strings read like "4.0" or "3.5"
                            // rather than whole numbers.
                            String value=String.valueOf(rb_star.getRating());
                            String value2=String.valueOf(rb_star2.getRating());
                            String data=edt_comment.getText().toString();

                            JSONObject json = new JSONObject();
                            json.put("token", token);
                            json.put("userid", StaticClass.userid);
                            json.put("orderid", orderid);
                            // This screen always sends type 0.
                            json.put("type", 0);
                            json.put("value", value);
                            json.put("value2", value2);
                            json.put("data", data);

                            String result = StaticClass.LoadDataByService("OrderComment", "param", json.toString());
                            JSONObject jsonObj = new JSONObject(result);
                            String result_code = jsonObj.getString("result");
                            // On success the screen closes; any other result shows the reasion
                            // field, parsed again from the same reply.
                            if (result_code.equalsIgnoreCase("success")) {
                                MessageBox("评价完成");
                                finish();

                            }
                            else
                                MessageBox(new JSONObject(result).getString("reasion"));
                        }catch (Exception e)
                        {
                            // Failures, including a reply without result or reasion, are only
                            // logged, and the progress dialog below still closes.
                            Logs.addLog(tag, e);
                        }

                        dismissProgressDialog();
                    }
                }).start();
            }
        });

    }
}
