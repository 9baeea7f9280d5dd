/*
 * Shows a single button that continues to FirstActivity only when StaticClass.isConnected reports
 * a network connection. On success it finishes itself, so Back does not return here; otherwise it
 * shows a short "not connected" toast and waits for another tap.
 */
package cn.wellevex.fangwuclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.ToastUtils;

public class NetActivity extends Activity {
    Button btn_net;
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net);

        mContext=this;

        btn_net=(Button)findViewById(R.id.btn_net);
        btn_net.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StaticClass.isConnected(mContext)){
                    Intent i=new Intent(mContext,FirstActivity.class);
                    startActivity(i);
                    finish();
                }
                else
                    MessageBox("网络未连接");
            }
        });
    }
    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    public void MessageBox(final String data){
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtils.makeText(mContext, data, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
