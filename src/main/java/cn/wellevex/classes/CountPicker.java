/*
 * A horizontal counter view inflated from R.layout.view_countpicker. Minus and plus both go
 * through change, which stores the count, writes it to txt_num and reports it to the callback.
 * txt_num is written only on a change, so what it shows before the first click comes from the
 * layout.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wellevex.fangwuclient.R;

/** Minus, count, plus. The count starts at 1 and never goes below 1. */
public class CountPicker extends LinearLayout {
    int count = 1;
    TextView txt_num;
    callback mCallback;

    public interface callback {
        void countChange(int count);
    }

    public CountPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_countpicker, this, true);
        txt_num = (TextView) findViewById(R.id.txt_num);
        findViewById(R.id.btn_minus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 1 a minus click is ignored, with no text update and no callback.
                if (count > 1) change(count - 1);
            }
        });
        findViewById(R.id.btn_plus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                change(count + 1);
            }
        });
    }

    private void change(int newCount) {
        count = newCount;
        txt_num.setText(String.valueOf(count));
        if (mCallback != null) mCallback.countChange(count);
    }

    public void setCallback(callback callback) {
        mCallback = callback;
    }
}
