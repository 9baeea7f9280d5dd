package cn.wellevex.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of every screen but NetActivity. The dialog and message helpers are called from worker
 * threads, so each hands its work to the UI thread.
 */
public class BaseActivity extends FragmentActivity {
    public Context mContext;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The send code clicks call the server straight from the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    public void showProgressDialog(final Context context, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing()) return;
                if (progressDialog != null) progressDialog.setMessage(message);
                else progressDialog = ProgressDialog.show(context, null, message);
            }
        });
    }

    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public void MessageBox(final String data) {
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtils.makeText(mContext, data, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
