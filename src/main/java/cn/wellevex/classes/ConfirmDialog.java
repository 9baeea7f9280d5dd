/*
 * Builds a two-button confirm dialog from R.layout.dialog_confirm. The constructor binds the title
 * and both buttons, setText fills their texts, and setCallback registers who receives the clicks.
 * Neither click handler dismisses the dialog, so the callback has to do that if the dialog should
 * close.
 */
package cn.wellevex.classes;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.wellevex.fangwuclient.R;

/** A title with two buttons: the first calls onGet, the second onCancel. */
public class ConfirmDialog extends Dialog {
    TextView txt_title;
    Button btn_ok;
    Button btn_cancel;
    /**
     * Null until setCallback is called, and clicks before that do nothing.
     */
    callback mCallback;

    public interface callback {
        void onGet();

        void onCancel();
    }

    public ConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        txt_title = (TextView) findViewById(R.id.txt_title);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) mCallback.onGet();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) mCallback.onCancel();
            }
        });
    }

    public void setText(String title, String okText, String cancelText) {
        txt_title.setText(title);
        btn_ok.setText(okText);
        btn_cancel.setText(cancelText);
    }

    public void setCallback(callback callback) {
        mCallback = callback;
    }
}
