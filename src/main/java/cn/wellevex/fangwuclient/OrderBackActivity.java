/*
 * Refund request screen for one order. The order id comes from the starting intent's orderid
 * extra, and the button sends it with the token, StaticClass.userid and the typed text to the
 * OrderBack service. On success it shows a confirmation and closes; otherwise it shows the reasion
 * text from the server's reply.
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

public class OrderBackActivity extends BaseActivity {
    private String tag="OrderBack";
    TextView txt_title;
    ImageView btn_back;

    EditText edt_reasion;
    Button btn_orderback;
    String orderid="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderback);

        mContext=this;

        btn_back=(ImageView)findViewById(R.id.btn_back);
        txt_title=(TextView)findViewById(R.id.txt_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderBackActivity.this.finish();
            }
        });
        txt_title.setText("退款");

        // Null when the intent has no orderid extra; in that case the orderid key is left out of
        // the request, because JSONObject.put with a null value removes the key.
        orderid=getIntent().getStringExtra("orderid");

        edt_reasion=(EditText)findViewById(R.id.edt_reasion);
        btn_orderback=(Button)findViewById(R.id.btn_orderback);
        btn_orderback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs on a new thread so the click handler returns at once.
                // Looper.prepare gives that thread a message queue, which Android needs before a
                // thread can create a Handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        StaticClass.iniToken();

                        showProgressDialog(mContext,"正在加载");

                        try{
                            String token= StaticClass.token;
                            String reasion=edt_reasion.getText().toString();

                            JSONObject json = new JSONObject();
                            json.put("token", token);
                            json.put("userid", StaticClass.userid);
                            json.put("orderid", orderid);
                            json.put("reasion", reasion);

                            String result = StaticClass.LoadDataByService("OrderBack", "param", json.toString());
                            JSONObject jsonObj = new JSONObject(result);
                            String result_code = jsonObj.getString("result");
                            // On success the screen closes; any other result shows the reasion
                            // field, parsed again from the same reply.
                            if (result_code.equalsIgnoreCase("success")) {
                                MessageBox("已退款成功，等待工作人员与您联系");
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
