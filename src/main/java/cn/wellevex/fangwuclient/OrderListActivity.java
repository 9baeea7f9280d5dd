/*
 * Shows the signed-in user's orders as a vertical list of inflated rows, with follow-up actions
 * for each order. loadData runs on a worker thread. It fetches the order list from the
 * UserOrderList service and parses each entry into an orderItem. It then posts a UI task that
 * rebuilds layout_main, choosing each row's buttons from the item's string flags. The same thread
 * then asks the OrderCheck service whether an unfinished order exists and offers to resume its
 * payment or drop it. onCreate starts the first load and onResume reloads on every later return,
 * so the screens opened from a row leave a refreshed list behind them.
 */
package cn.wellevex.fangwuclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.ConfirmDialog;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity {
    ImageView btn_back;
    TextView txt_title;
    LinearLayout layout_main;
    private String tag = "OrderList";
    /**
     * Holds the list built by the most recent successful UserOrderList response; each load
     * replaces it with a new list instead of appending, and it stays null until one succeeds.
     */
    List<orderItem> listOrder = null;
    /**
     * True only until the first onResume, which directly follows onCreate's own loadData call and
     * is skipped so the orders are not fetched twice at start-up.
     */
    boolean isfirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderlist);
        this.mContext = this;
        btn_back = (ImageView) findViewById(R.id.btn_back);
        txt_title = (TextView) findViewById(R.id.txt_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderListActivity.this.finish();
            }
        });
        txt_title.setText("我的订单");
        layout_main = (LinearLayout) this.findViewById(R.id.layout_main);
        loadData();
    }

    /**
     * Starts one worker thread that runs two independent requests in turn, UserOrderList then
     * OrderCheck, and hides the progress dialog only after both. A failure in the first is logged
     * and does not stop the second. Every call starts a new thread, so calls from onResume and
     * from the done button can overlap.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each worker is a fresh thread, so this runs once per thread and gives it a
                // Looper before the base-class progress dialog and message calls are made from it.
                Looper.prepare();
                StaticClass.iniToken();
                showProgressDialog(mContext, "正在加载");
                try {
                    String token = StaticClass.token;
                    JSONObject object = new JSONObject();
                    object.put("token", token);
                    object.put("userid", StaticClass.userid);
                    String result = StaticClass.LoadDataByService("UserOrderList", "param", object.toString());
                    // The response text is parsed again for every field read. The result value is
                    // compared case-insensitively, so "Success" also counts; any other value shows
                    // the server's reasion text instead.
                    if (new JSONObject(result).getString("result").equalsIgnoreCase("success")) {
                        // This load fills and draws its own list, which a load running beside it leaves alone.
                        final List<orderItem> listOrder = OrderListActivity.this.listOrder = new ArrayList<orderItem>();
                        // Every key below is read with getString, which throws when the key is
                        // absent. One incomplete entry therefore aborts the whole list, the rows
                        // drawn by an earlier load stay on screen, and the OrderCheck step below
                        // still runs.
                        JSONArray jArray = new JSONObject(result).getJSONArray("datas");
                        for (int i = 0; i < jArray.length(); i++) {
                            orderItem item = new orderItem();
                            item.orderid = jArray.getJSONObject(i).getString("orderid");
                            item.type = jArray.getJSONObject(i).getString("type");
                            item.kinddata_name = jArray.getJSONObject(i).getString("kinddata_name");
                            item.kinddata_image = jArray.getJSONObject(i).getString("kinddata_image");
                            item.date = jArray.getJSONObject(i).getString("date");
                            item.ispay = jArray.getJSONObject(i).getString("ispay");
                            item.paystate = jArray.getJSONObject(i).getString("paystate");
                            item.payids = jArray.getJSONObject(i).getString("payids");
                            item.payurl = jArray.getJSONObject(i).getString("payurl");
                            item.islastpay = jArray.getJSONObject(i).getString("islastpay");
                            item.lastpaystate = jArray.getJSONObject(i).getString("lastpaystate");
                            item.isreceive = jArray.getJSONObject(i).getString("isreceive");
                            item.receive = jArray.getJSONObject(i).getString("receive");
                            item.isclientcomment = jArray.getJSONObject(i).getString("isclientcomment");
                            item.isservercomment = jArray.getJSONObject(i).getString("isservercomment");
                            item.state = jArray.getJSONObject(i).getString("state");
                            item.price = jArray.getJSONObject(i).getString("price");
                            item.lastprice = jArray.getJSONObject(i).getString("lastprice");
                            item.receiveusername = jArray.getJSONObject(i).getString("receiveusername");
                            listOrder.add(item);
                        }
                        // Views may only be changed on the UI thread, so drawing is posted to
                        // layout_main's queue and reads only the final local list captured here.
                        layout_main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clears rows from any earlier load so a reload replaces the list
                                // instead of appending to it.
                                layout_main.removeAllViews();
                                for (int i = 0; i < listOrder.size(); i++) {
                                    final orderItem item = listOrder.get(i);
                                    View view = getLayoutInflater().inflate(R.layout.layout_order_item, null);
                                    TextView txt_date = (TextView) view.findViewById(R.id.txt_date);
                                    ImageView img_kindata = (ImageView) view.findViewById(R.id.img_kindata);
                                    TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
                                    TextView txt_paystate = (TextView) view.findViewById(R.id.txt_pay_state);
                                    TextView txt_price = (TextView) view.findViewById(R.id.txt_price);
                                    TextView txt_receive_state = (TextView) view.findViewById(R.id.txt_receive_state);
                                    TextView txt_receive_user = (TextView) view.findViewById(R.id.txt_receive_user);
                                    TextView txt_lastpay_state = (TextView) view.findViewById(R.id.txt_lastpay_state);
                                    TextView txt_lastprice = (TextView) view.findViewById(R.id.txt_lastprice);
                                    Button btn_pay = (Button) view.findViewById(R.id.btn_pay);
                                    Button btn_back = (Button) view.findViewById(R.id.btn_back);
                                    Button btn_lastpay = (Button) view.findViewById(R.id.btn_paylast);
                                    Button btn_comment = (Button) view.findViewById(R.id.btn_comment);
                                    Button btn_done = (Button) view.findViewById(R.id.btn_done);
                                    txt_date.setText("订单时间：" + item.date);
                                    txt_name.setText("项目名称：" + item.kinddata_name);
                                    // Glide loads the image from the URL string in the background
                                    // and fills the view when it arrives.
                                    Glide.with(mContext).load(item.kinddata_image).into(img_kindata);
                                    txt_paystate.setText("订单状态：" + item.paystate);
                                    txt_price.setText("价格：￥" + item.price);
                                    // The receiver lines appear only when isreceive is "1"; every
                                    // other value hides both lines.
                                    if (item.isreceive.equalsIgnoreCase("1")) {
                                        txt_receive_state.setText("接单状态：" + item.receive);
                                        txt_receive_user.setText("接单人：" + item.receiveusername);
                                    } else {
                                        txt_receive_state.setVisibility(View.GONE);
                                        txt_receive_user.setVisibility(View.GONE);
                                    }
                                    // For type "1" the balance button is hidden. For other types
                                    // it gets a listener that opens the same payurl as the pay
                                    // button, and its final visibility is decided again further
                                    // down.
                                    if (item.type.equalsIgnoreCase("1")) {
                                        btn_lastpay.setVisibility(View.GONE);
                                    } else {
                                        btn_lastpay.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(mContext, WebActivity.class);
                                                intent.putExtra("url", item.payurl);
                                                startActivity(intent);
                                            }
                                        });
                                    }

                                    // The pay button shows only when ispay is "0" and opens payurl
                                    // in WebActivity; onResume reloads the list after that screen
                                    // closes.
                                    if (item.ispay.equalsIgnoreCase("0")) {
                                        btn_pay.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(mContext, WebActivity.class);
                                                intent.putExtra("url", item.payurl);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        btn_pay.setVisibility(View.GONE);
                                    }
                                    // The button opening OrderBackActivity with the order id is
                                    // offered once ispay is "1", but the isclientcomment check at
                                    // the end of the row can still hide it.
                                    if (item.ispay.equalsIgnoreCase("1")) {
                                        btn_back.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String orderid = item.orderid;
                                                Intent intent = new Intent(mContext, OrderBackActivity.class);
                                                intent.putExtra("orderid", orderid);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        btn_back.setVisibility(View.GONE);
                                    }
                                    // Overrides the visibility set above: the balance button shows
                                    // only when islastpay is "0" and type is not "1". Example:
                                    // type "2" with islastpay "1" gets a listener above but ends
                                    // hidden here.
                                    if (item.islastpay.equalsIgnoreCase("0") && !item.type.equalsIgnoreCase("1")) {
                                        btn_lastpay.setVisibility(View.VISIBLE);
                                    } else {
                                        btn_lastpay.setVisibility(View.GONE);
                                    }
                                    // A comment button opening OrderCommentActivity for this order
                                    // appears only while isclientcomment is "0".
                                    if (item.isclientcomment.equalsIgnoreCase("0")) {
                                        btn_comment.setVisibility(View.VISIBLE);
                                        btn_comment.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String orderid = item.orderid;
                                                Intent intent = new Intent(mContext, OrderCommentActivity.class);
                                                intent.putExtra("orderid", orderid);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        btn_comment.setVisibility(View.GONE);
                                    }
                                    // Orders whose state is "0" get a done button; the order id is
                                    // copied into a final local so the click listener can use it.
                                    if (item.state.equalsIgnoreCase("0")) {
                                        btn_done.setVisibility(View.VISIBLE);
                                        final String orderid = item.orderid;
                                        btn_done.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Completes the order through the OrderDone2 service
                                                // on a new worker thread. On success it calls
                                                // loadData, which starts yet another thread with its
                                                // own progress dialog to redraw the list.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Looper.prepare();
                                                        StaticClass.iniToken();
                                                        showProgressDialog(mContext, "正在加载");
                                                        try {
                                                            String token = StaticClass.token;
                                                            JSONObject object = new JSONObject();
                                                            object.put("token", token);
                                                            object.put("orderid", orderid);
                                                            String result = StaticClass.LoadDataByService("OrderDone2", "param", object.toString());
                                                            if (new JSONObject(result).getString("result").equalsIgnoreCase("success")) {
                                                                loadData();
                                                            } else {
                                                                MessageBox(new JSONObject(result).getString("reasion"));
                                                            }
                                                        } catch (Exception ex) {
                                                            Logs.addLog(tag, ex);
                                                        }
                                                        // Reached after a success, a server refusal or a
                                                        // caught exception, so this request's progress
                                                        // dialog is hidden in each of those cases.
                                                        dismissProgressDialog();
                                                    }
                                                }).start();
                                            }
                                        });
                                    } else {
                                        btn_done.setVisibility(View.GONE);
                                    }
                                    // The balance lines are hidden only when islastpay is "-1";
                                    // every other value, such as "0" or "1", shows the balance
                                    // state and price.
                                    if (!item.islastpay.equalsIgnoreCase("-1")) {
                                        txt_lastpay_state.setText("尾款状态：" + item.lastpaystate);
                                        txt_lastprice.setText("尾款价格：￥" + item.lastprice);
                                    } else {
                                        txt_lastpay_state.setVisibility(View.GONE);
                                        txt_lastprice.setVisibility(View.GONE);
                                    }
                                    // Must stay after the ispay check above: once the client has
                                    // commented, the OrderBackActivity button is hidden even for a
                                    // paid order.
                                    if (item.isclientcomment.equalsIgnoreCase("1")) {
                                        btn_back.setVisibility(View.GONE);
                                    }
                                    layout_main.addView(view);
                                }
                            }
                        });
                    } else {
                        MessageBox(new JSONObject(result).getString("reasion"));
                    }
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
                // Runs whether or not the list request succeeded. It asks OrderCheck about an
                // unfinished order, and the ids and payurl from a success response feed the two
                // choices of the dialog.
                try {

                    String token = StaticClass.token;
                    JSONObject object = new JSONObject();
                    object.put("token", token);
                    object.put("userid", StaticClass.userid);
                    String result = StaticClass.LoadDataByService("OrderCheck", "param", object.toString());
                    if (new JSONObject(result).getString("result").equalsIgnoreCase("success")) {
                        final String ids = new JSONObject(result).getString("ids");
                        final String url = new JSONObject(result).getString("payurl");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Built inside runOnUiThread because a dialog must be created and
                                // shown on the UI thread.
                                final ConfirmDialog dialog = new ConfirmDialog(mContext);
                                dialog.setText("有未完成的订单", "继续付款", "放弃");
                                dialog.setCallback(new ConfirmDialog.callback() {
                                    @Override
                                    public void onGet() {
                                        // Continue: opens the unfinished order's payurl in
                                        // WebActivity and finishes this activity instead of
                                        // leaving it under the payment page.
                                        dialog.dismiss();
                                        Intent intent = new Intent(mContext, WebActivity.class);
                                        intent.putExtra("url", url);
                                        startActivity(intent);
                                        OrderListActivity.this.finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                        // Give up: sends the unfinished order ids to OrderDel on a
                                        // worker thread. Nothing is done with the response, and
                                        // the dialog closes at once without waiting for it or
                                        // reloading the list.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String token = StaticClass.token;
                                                    JSONObject object = new JSONObject();
                                                    object.put("token", token);
                                                    object.put("userid", StaticClass.userid);
                                                    object.put("ids", ids);
                                                    String result = StaticClass.LoadDataByService("OrderDel", "param", object.toString());
                                                    if (new JSONObject(result).getString("result").equalsIgnoreCase("success")) {

                                                    }
                                                } catch (Exception e) {
                                                    Logs.addLog(tag, e);
                                                }
                                            }
                                        }).start();
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }
                // Hides the dialog shown at the start of the thread, after both requests have
                // finished or failed.
                dismissProgressDialog();
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Reloads on every resume except the first, so returning from WebActivity,
        // OrderBackActivity or OrderCommentActivity shows the server's current order states.
        super.onResume();
        if (isfirst) {
            isfirst = false;
            return;
        }
        loadData();
    }

    /**
     * One order as sent by the server, kept entirely as strings. Flags such as ispay, islastpay,
     * isreceive, isclientcomment and state are compared with the text "0", "1" or "-1", never
     * parsed as numbers.
     */
    class orderItem {
        public String orderid;
        public String type;
        public String kinddata_name;
        public String kinddata_image;
        public String date;
        public String ispay;
        public String paystate;
        public String payids;
        public String payurl;
        public String islastpay;
        public String lastpaystate;
        public String isreceive;
        public String receive;
        public String isclientcomment;
        public String isservercomment;
        public String state;
        public String price;
        public String lastprice;
        public String receiveusername;
    }
}
