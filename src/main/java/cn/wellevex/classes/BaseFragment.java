package cn.wellevex.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.Toast;

/**
 * Base of the four tabs. mContext is the hosting activity, set by MainActivity. The helpers are
 * called from worker threads, so each hands its work to the UI thread.
 */
public class BaseFragment extends Fragment {
    public Context mContext;
    ProgressDialog progressDialog;
    Handler uiHandler = new Handler(Looper.getMainLooper());

    /** The tabs inflate their rows from posted runnables, which may run after the tab is left. */
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mContext);
    }

    public void showProgressDialog(final Context context, final String message) {
        uiHandler.post(new Runnable() {
            public void run() {
                if (!isAdded()) return;
                if (progressDialog != null) progressDialog.setMessage(message);
                else progressDialog = ProgressDialog.show(context, null, message);
            }
        });
    }

    public void dismissProgressDialog() {
        uiHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public void MessageBox(final String data) {
        uiHandler.post(new Runnable() {
            public void run() {
                ToastUtils.makeText(mContext, data, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
