/*
 * Builds the home tab: a rotating image banner at the top, a grid of category shortcuts, a shop
 * button, and a list of picture rows at the bottom. onCreateView inflates the layout and wires the
 * location, sample and banner clicks. It then calls loadData, which fetches three server lists one
 * after another on a background thread. Each result reaches the views through post() so that
 * widgets are changed only on the UI thread. Category taps are handed to MainActivity, and banner,
 * row and shop taps open WebActivity or OrderActivity.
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
import cn.wellevex.classes.GlideImageLoader;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tab1Activity extends BaseFragment {

    /**
     * Passed with every caught exception to Logs.addLog so the entries can be traced to this tab.
     */
    private String tag = "Tab1Activity";
    Banner banner;
    TextView txt_loc;
    ImageView img_loc;
    ImageView btn_shop, btn_sample;
    GridLayout layout_grid;
    LinearLayout layout_main;
    /**
     * Holds only the image URLs for the banner and is filled in the same order as listImage, so a
     * banner position indexes both lists the same way.
     */
    List<String> listImages;
    /**
     * Read by the banner click handler and replaced wholesale by loadData's worker thread each
     * time the Slide request succeeds.
     */
    List<imageItem> listImage;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.activity_tab1, container, false);

        banner = (Banner) view.findViewById(R.id.banner);
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // A slide whose url is empty is display-only, so tapping it does nothing.
                if (listImage.get(position).url.equalsIgnoreCase(""))
                    return;
                Intent it = new Intent(mContext, WebActivity.class);
                it.putExtra("url", listImage.get(position).url);
                startActivity(it);
            }
        });

        txt_loc = (TextView) view.findViewById(R.id.txt_loc);
        img_loc = (ImageView) view.findViewById(R.id.img_loc);
        // The saved city is shown only when one is set; otherwise the layout's default text stays.
        if (!StaticClass.city.equalsIgnoreCase(""))
            txt_loc.setText(StaticClass.city);
        txt_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, ChangeLocActivity.class);
                startActivity(it);
            }
        });

        img_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, ChangeLocActivity.class);
                startActivity(it);
            }
        });

        btn_shop = (ImageView) view.findViewById(R.id.btn_shop);
        btn_sample = (ImageView) view.findViewById(R.id.btn_sample);
        btn_sample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tabIndex is set before iniTab is called, so MainActivity rebuilds its tabs with
                // the third tab (index 2) selected.
                MainActivity ma = (MainActivity) getActivity();
                ma.tabIndex = 2;
                ma.iniTab();
            }
        });

        layout_grid = (GridLayout) view.findViewById(R.id.layout_grid);
        layout_main = (LinearLayout) view.findViewById(R.id.layout_main);

        loadData();
        return view;
    }

    /**
     * Runs three independent requests in sequence: Slide, KindList and BottomData. Each has its
     * own try block, so a failure in one is logged and the next still runs.
     */
    private void loadData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Android requires a thread to have a Looper before a Handler is created on it.
                // This is a plain worker thread, so it needs one prepared here.
                Looper.prepare();
                // Runs first so that StaticClass.token is set up before any of the requests below
                // read it.
                StaticClass.iniToken();

                showProgressDialog(mContext, "正在加载");
                try {
                    String token = StaticClass.token;
                    JSONObject param = new JSONObject();
                    param.put("token", token);
                    param.put("userid", String.valueOf(StaticClass.userid));

                    // The call returns the response text, so it blocks this worker thread. A reply
                    // is treated as successful only when its "result" field equals "success",
                    // ignoring case.
                    String result = StaticClass.LoadDataByService("Slide", "param", param.toString());
                    JSONObject jsonResult = new JSONObject(result);
                    if (jsonResult.getString("result").equalsIgnoreCase("success")) {
                        JSONArray datas = new JSONObject(result).getJSONArray("datas");

                        listImage = new ArrayList<>();
                        listImages = new ArrayList<>();
                        for (int i = 0; i < datas.length(); i++) {
                            imageItem item = new imageItem();
                            item.imageurl = datas.getJSONObject(i).getString("imageurl");
                            item.title = datas.getJSONObject(i).getString("title");
                            item.url = datas.getJSONObject(i).getString("url");
                            listImage.add(item);
                            listImages.add(item.imageurl);
                        }

                        // The banner is configured on the UI thread through post(). It autoplays
                        // and moves to the next slide every 3000 ms.
                        banner.post(new Runnable() {
                            @Override
                            public void run() {
                                banner.setImageLoader(new GlideImageLoader());
                                banner.setImages(listImages);
                                banner.isAutoPlay(true);
                                banner.setDelayTime(3000);
                                banner.start();
                            }
                        });


                    } else {
                        // On a non-success reply the server's "reasion" text is shown to the user.
                        MessageBox(new JSONObject(result).getString("reasion"));
                    }
                } catch (Exception ex) {
                    // Network errors, malformed JSON and missing keys all end here. The method
                    // then carries on to the KindList request.
                    Logs.addLog(tag, ex);
                }

                try {
                    String token = StaticClass.token;
                    JSONObject param = new JSONObject();
                    param.put("token", token);

                    String result = StaticClass.LoadDataByService("KindList", "param", param.toString());
                    JSONObject jsonResult = new JSONObject(result);
                    if (jsonResult.getString("result").equalsIgnoreCase("success")) {
                        JSONArray datas = new JSONObject(result).getJSONArray("datas");

                        // Posted runnables run in the order they are queued, so this clear always
                        // comes before the cells posted in the loop below.
                        layout_grid.post(new Runnable() {
                            @Override
                            public void run() {
                                layout_grid.removeAllViews();
                            }
                        });

                        // The loop stops one short of the end because the last entry is reserved
                        // for the shop button. For example, 5 entries give 4 grid cells (indexes 0
                        // to 3), and index 4 configures the shop button. An empty array makes the
                        // lookup at index -1 below throw, which is caught and logged, and the
                        // button is left unset.
                        for (int i = 0; i < (datas.length() - 1); i++) {
                            final String kind_id = datas.getJSONObject(i).getString("kind_id");
                            final String imageurl = datas.getJSONObject(i).getString("imageurl");
                            final String title = datas.getJSONObject(i).getString("title");
                            String type = datas.getJSONObject(i).getString("type");
                            // Each cell gets a quarter of the screen width. A 1080 px screen, for
                            // example, gives cells 270 px wide.
                            int width = StaticClass.screenWidth / 4;

                            layout_grid.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The cell is inflated without a parent, so its size comes
                                    // only from the LayoutParams passed to addView.
                                    View view = getLayoutInflater().inflate(R.layout.layout_griditem, null);
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            gridClick(kind_id);
                                        }
                                    });
                                    ImageView img = (ImageView) view.findViewById(R.id.img_grid);
                                    Glide.with(mContext).load(imageurl).into(img);

                                    TextView txt = (TextView) view.findViewById(R.id.txt_title);
                                    txt.setText(title);

                                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layout_grid.addView(view, lp);
                                }
                            });
                        }

                        // The last entry configures the shop button
                        final String kinddata_id = datas.getJSONObject(datas.length() - 1).getString("kinddata_id");
                        final String type = datas.getJSONObject(datas.length() - 1).getString("type");

                        // The shop button gets its listener only after KindList succeeds, so until
                        // then tapping it does nothing.
                        btn_shop.post(new Runnable() {
                            @Override
                            public void run() {
                                btn_shop.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent it = new Intent(mContext, OrderActivity.class);
                                        it.putExtra("type", type);
                                        it.putExtra("kinddata_id", kinddata_id);
                                        startActivity(it);
                                    }
                                });
                            }
                        });
                    }

                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }

                // Rows are appended after whatever layout_main already holds. Nothing here clears
                // them first.
                try {
                    String token = StaticClass.token;
                    JSONObject param = new JSONObject();
                    param.put("token", token);

                    String result = StaticClass.LoadDataByService("BottomData", "param", param.toString());
                    JSONObject jsonResult = new JSONObject(result);
                    if (jsonResult.getString("result").equalsIgnoreCase("success")) {
                        JSONArray datas = new JSONObject(result).getJSONArray("datas");

                        for (int i = 0; i < datas.length(); i++) {
                            final String imageurl = datas.getJSONObject(i).getString("imageurl");
                            final String title = datas.getJSONObject(i).getString("title");
                            final String url = datas.getJSONObject(i).getString("url");

                            layout_main.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This runnable runs later on the UI thread, outside the outer
                                    // try, so it needs its own handler to log failures.
                                    try {
                                        View view = getLayoutInflater().inflate(R.layout.layout_bottom, null);
                                        // Only rows with a non-empty url get a click listener that
                                        // opens WebActivity.
                                        if (!url.equalsIgnoreCase("")) {
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent it = new Intent(mContext, WebActivity.class);
                                                    it.putExtra("url", url);
                                                    startActivity(it);
                                                }
                                            });
                                        }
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

                // Reached after all three requests, whether they succeeded or failed. Runnables
                // posted earlier may still be waiting to run on the UI thread.
                dismissProgressDialog();
            }
        }).start();

    }

    /**
     * Passes the tapped category's kind_id to the hosting MainActivity, which must be the activity
     * this fragment is attached to.
     */
    private void gridClick(String kind_id) {
        MainActivity ma = (MainActivity) getActivity();
        ma.gridClick(kind_id);
    }


    /**
     * Every field starts as "", so an item that is created but not filled never holds null.
     */
    class imageItem {
        public String imageurl = "";
        public String title = "";
        public String url = "";
    }
}
