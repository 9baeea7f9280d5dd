/*
 * Fills the samples tab with a vertical list of picture rows from the server's Samples list.
 * LoadData runs the request on a worker thread and shows a progress dialog while it runs. Each row
 * is built on the UI thread through layout_main.post().
 */
package cn.wellevex.fangwuclient;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wellevex.classes.BaseFragment;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tab3Activity extends BaseFragment {

    private String tag = "Tab3Activity";

    LinearLayout layout_main;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.activity_tab3, container, false);

        layout_main = (LinearLayout) view.findViewById(R.id.layout_main);

        LoadData();
        return view;
    }

    /**
     * Rows are appended to whatever layout_main already holds. Nothing here clears them first.
     */
    private void LoadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A Looper is prepared because Android requires one before a Handler is created on
                // a thread, and this worker thread has none.
                Looper.prepare();
                StaticClass.iniToken();

                showProgressDialog(mContext, "正在加载");
                try {
                    String token = StaticClass.token;
                    JSONObject param = new JSONObject();
                    param.put("token", token);

                    String result = StaticClass.LoadDataByService("Samples", "param", param.toString());

                    JSONObject jsonResult = new JSONObject(result);
                    // Rows are built only when the reply's "result" equals "success", ignoring
                    // case. Any other reply adds nothing.
                    if (jsonResult.getString("result").equalsIgnoreCase("success")) {
                        JSONArray datas = new JSONObject(result).getJSONArray("datas");
                        for (int i = 0; i < datas.length(); i++) {
                            final String imageurl = datas.getJSONObject(i).getString("imageurl");
                            final String title = datas.getJSONObject(i).getString("title");

                            layout_main.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs later on the UI thread, outside the outer try, so
                                    // an inflate or image-load failure is logged here and that row
                                    // is skipped.
                                    try {
                                        View view = getLayoutInflater().inflate(R.layout.layout_samples, null);
                                        TextView txt = (TextView) view.findViewById(R.id.txt_title);
                                        txt.setText(title);
                                        ImageView img = (ImageView) view.findViewById(R.id.img_main);
                                        Glide.with(mContext).load(imageurl).into(img);
                                        layout_main.addView(view);
                                    } catch (Exception ex) {
                                        Logs.addLog(tag, ex);
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }

                // The dialog is dismissed whether the request succeeded or failed. Posted rows may
                // still be waiting to be added.
                dismissProgressDialog();
            }
        }).start();
    }
}
