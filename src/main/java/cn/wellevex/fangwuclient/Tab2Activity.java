/*
 * Shows every category as a titled section, each holding a grid of items that open OrderActivity.
 * It then scrolls the host's scroll view to the section named by kind_id. LoadData fetches the
 * KindDataList on a worker thread and posts one runnable per section. Each runnable inflates the
 * section, fills its grid, tags the section with the category id and calls jump. Because jump runs
 * after every section is added, the scroll takes effect once the target section exists.
 */
package cn.wellevex.fangwuclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wellevex.classes.BaseFragment;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tab2Activity extends BaseFragment {

    private String tag = "Tab2Activity";
    LinearLayout layout_main;

    /**
     * Keeps the inflated root of the tab so it stays reachable after onCreateView returns.
     */
    View view = null;

    /**
     * Id of the section to scroll to. jump parses it with Integer.parseInt, so it must hold a
     * numeric string. It is public so it can be set from outside this class.
     */
    public String kind_id = "0";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.activity_tab2, container, false);

        layout_main = (LinearLayout) view.findViewById(R.id.layout_main);


        LoadData();
        return view;
    }


    private void LoadData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A plain worker thread has no Looper, and Android requires one before a Handler
                // is created on a thread.
                Looper.prepare();
                StaticClass.iniToken();
                try {
                    String token = StaticClass.token;
                    JSONObject param = new JSONObject();
                    param.put("token", token);

                    String result = StaticClass.LoadDataByService("KindDataList", "param", param.toString());
                    JSONObject jsonResult = new JSONObject(result);
                    if (jsonResult.getString("result").equalsIgnoreCase("success")) {
                        JSONArray datas = new JSONObject(result).getJSONArray("datas");

                        for (int i = 0; i < datas.length(); i++) {
                            final String itemKindId = datas.getJSONObject(i).getString("kind_id");
                            final String itemImageUrl = datas.getJSONObject(i).getString("imageurl");
                            final String itemTitle = datas.getJSONObject(i).getString("title");
                            final String itemType = datas.getJSONObject(i).getString("type");

                            // The nested "kinddata" array supplies the grid items for this
                            // section.
                            final JSONArray arrayData = datas.getJSONObject(i).getJSONArray("kinddata");

                            // Item cells get a fifth of the screen width. A 1080 px screen, for
                            // example, gives cells 216 px wide.
                            int width = StaticClass.screenWidth / 5;

                            layout_main.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs on the UI thread after the outer try has finished,
                                    // so its failures are caught and logged here. A section that
                                    // fails is simply not added.
                                    try {
                                        LayoutInflater inflater = getLayoutInflater();
                                        View view = inflater.inflate(R.layout.layout_kinddata, null);
                                        TextView txt = (TextView) view.findViewById(R.id.txt_title);
                                        txt.setText(itemTitle);

                                        GridLayout group = (GridLayout) view.findViewById(R.id.layout_grid);

                                        for (int j = 0; j < arrayData.length(); j++) {
                                            final String dataId = arrayData.getJSONObject(j).getString("kinddata_id");
                                            final String dataImageUrl = arrayData.getJSONObject(j).getString("imageurl");
                                            final String dataTitle = arrayData.getJSONObject(j).getString("title");

                                            View sub = inflater.inflate(R.layout.layout_griditem, null);
                                            // Each item opens OrderActivity with its section's
                                            // type and its own kinddata_id.
                                            sub.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent it = new Intent(mContext, OrderActivity.class);
                                                    it.putExtra("type", itemType);
                                                    it.putExtra("kinddata_id", dataId);
                                                    startActivity(it);
                                                }
                                            });
                                            ImageView img = (ImageView) sub.findViewById(R.id.img_grid);
                                            Glide.with(mContext).load(dataImageUrl).into(img);

                                            TextView subTxt = (TextView) sub.findViewById(R.id.txt_title);
                                            subTxt.setText(dataTitle);

                                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            group.addView(sub, lp);
                                        }

                                        // The category id becomes the view id that jump compares
                                        // against. A non-numeric kind_id throws here, and that
                                        // section is never added.
                                        view.setId(Integer.parseInt(itemKindId));
                                        layout_main.addView(view);

                                        // Called after each section is added, so the scroll is
                                        // recomputed as new sections arrive.
                                        jump();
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
            }
        }).start();
    }

    // Scrolls the parent to the section whose id matches kind_id
    private void jump() {

        // Sums the heights of the sections before the match. For example, sections of 300 and 450
        // px before the target give scrollTo(0, 750). Later sections also add to position, but
        // top is already fixed at the match.
        int position = 0;
        // Walks the sections in display order, so position holds the total height of every section
        // above the current one.
        for (int i = 0; i < layout_main.getChildCount(); i++) {
            View view = layout_main.getChildAt(i);

            if (Integer.parseInt(kind_id) == view.getId()) {
                MainActivity parent = (MainActivity) getActivity();
                final int top = position;
                // The scroll is posted so it runs after the current UI work, including the addView
                // just made.
                parent.scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.scroll.scrollTo(0, top);
                    }
                });
            } else {
                // Sections are measured directly because a freshly added view has not yet been
                // through a layout pass.
                position += unDisplayViewSize(view)[1];
            }
        }
    }

    /**
     * Measuring with UNSPECIFIED for both dimensions gives the view's natural content size,
     * without depending on whether it has been laid out. The result is {width, height}.
     */
    public int[] unDisplayViewSize(View view) {
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
        int[] dimens = new int[2];
        dimens[0] = view.getMeasuredWidth();
        dimens[1] = view.getMeasuredHeight();
        return dimens;
    }

}
