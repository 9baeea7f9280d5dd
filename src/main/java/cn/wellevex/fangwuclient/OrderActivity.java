/*
 * Lets a logged-in user place an order for one service item, chosen by the intent extras "type"
 * and "kinddata_id". onCreate wires the form, the choice spinners and eight photo slots, then
 * loadData fetches the item detail, the user's tickets and any unfinished order on one worker
 * thread, posting view changes back to the UI thread. The price shown and submitted lives in
 * realpricea: the spinner, count and ticket handlers rewrite it and call showPrice, which takes
 * the selected ticket's price off before displaying. Photos come from the camera, are uploaded as
 * base64 JPEG and kept as imgItem entries whose ids go out with the order. Submitting builds a
 * JSON request on a worker thread and, on success, opens the returned pay URL in WebActivity.
 */
package cn.wellevex.fangwuclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.ConfirmDialog;
import cn.wellevex.classes.CountPicker;
import cn.wellevex.classes.CustomDatePicker;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for mContext, showProgressDialog, dismissProgressDialog and MessageBox;
 * every server call goes through StaticClass.LoadDataByService with a service name and a JSON
 * string.
 */
public class OrderActivity extends BaseActivity {

    /**
     * Tag passed to the Logs.addLog calls in the catch blocks below.
     */
    private String tag = "OrderActivity";

    ImageView btn_back;
    TextView txt_title;

    ImageView img_banner;
    TextView txt_price;
    TextView txt_info;
    EditText edt_name;
    EditText edt_tel;
    EditText edt_date;
    EditText edt_address;
    EditText edt_intro;
    Button btn_submit;
    /**
     * Built once by iniDatePicker; tapping edt_date opens it at the field's current text.
     */
    private CustomDatePicker customDatePicker;

    /**
     * img_2 and img_3 receive imageurl2 and imageurl3 from the item detail, while imageurl1 goes
     * to img_banner.
     */
    ImageView img_1, img_2, img_3;

    /**
     * sp_paytype, sp_bao and sp_jiesong map their position 0 or 1 onto the 0/1 flags below;
     * sp_ticket is filled from the ticket list in loadData.
     */
    Spinner sp_paytype, sp_bao, sp_jiesong, sp_ticket;
    /**
     * Rows holding the pay-type, insurance and pickup spinners; which ones are visible depends on
     * type_order, set in onCreate.
     */
    LinearLayout layout_paytype, layout_bao, layout_jiesong;
    /**
     * Quantity picker, shown only for type "1"; its callback stores the count in counta and
     * recomputes the price.
     */
    CountPicker txt_count;

    /**
     * Order type from the intent: "0", "1" and "2" pick the visible rows, the banner and the extra
     * request fields.
     */
    String type_order = "";
    /**
     * Item id from the intent, sent to both KindDataDetail and OrderCreate.
     */
    String kinddata_id = "";
    /**
     * 1 when the pay-type spinner is on position 1; sent as isbaojia for type "0" orders.
     */
    int baojia=0;
    /**
     * 1 when insurance is chosen; it also serves as a multiplier, so baoxian * baoprice adds the
     * fee only when set.
     */
    int baoxian = 0;
    /**
     * Quantity, starting at 1 so the price before any count change is one unit; sent as count for
     * type "1".
     */
    int counta = 1;
    /**
     * 1 when pickup is chosen; sent as isjiesong for type "1" and has no effect on the price.
     */
    int jiesong = 0;

    /**
     * Uploaded photos in slot order: entry i is drawn in img_upload(i+1), and the imageids go into
     * the order's images array in this order. Entries are added on the camera worker thread and
     * removed in delImages.
     */
    List<imgItem> listImages = new ArrayList<>();
    /**
     * Replaced with a fresh list each time the Ticket call succeeds; null before that.
     */
    List<ticketItem> listTicket;
    /**
     * Eight photo slots; showImages decides which are visible and which one shows the plus icon.
     */
    ImageView img_upload1, img_upload2, img_upload3, img_upload4, img_upload5, img_upload6, img_upload7, img_upload8;

    /**
     * Shared by all eight slots, so tapping any slot, including one that already shows a picture,
     * starts a new camera capture rather than replacing that picture.
     */
    View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            useCamera();
        }
    };

    /**
     * Maps the long-pressed slot to its list index 0 to 7; delImages asks before anything is
     * removed.
     */
    View.OnLongClickListener delLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.img_upload1:
                    delImages(0);
                    break;
                case R.id.img_upload2:
                    delImages(1);
                    break;
                case R.id.img_upload3:
                    delImages(2);
                    break;
                case R.id.img_upload4:
                    delImages(3);
                    break;
                case R.id.img_upload5:
                    delImages(4);
                    break;
                case R.id.img_upload6:
                    delImages(5);
                    break;
                case R.id.img_upload7:
                    delImages(6);
                    break;
                case R.id.img_upload8:
                    delImages(7);
                    break;
            }
            // Returning true consumes the long press, so the click listener does not also fire and
            // open the camera.
            return true;
        }
    };

    /**
     * Request code that onActivityResult checks to recognise the camera result.
     */
    int REQUEST_CAMERA = 1;

    /**
     * pricea is the unit price and workpricea the "workprice" value, both parsed from the item
     * detail; realpricea is what is shown and submitted, after showPrice has taken the ticket off.
     */
    float pricea = 0, workpricea = 0, realpricea = 0;

    /**
     * Insurance fee, added once and not per unit: with pricea 50, counta 3 and insurance on,
     * realpricea becomes 50 * 3 + 2 = 152 before any ticket is taken off.
     */
    float baoprice = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        mContext = this;

        // Both extras are read before the login check; type_order then drives the switch below,
        // loadData and the submit handler.
        type_order = getIntent().getStringExtra("type");
        kinddata_id = getIntent().getStringExtra("kinddata_id");

        // When no user is logged in, this opens the login screen and closes this one; the early
        // return skips all view setup, so nothing below runs.
        if (!StaticClass.checkUser()) {
            startActivity(new Intent(mContext, LoginActivity.class));
            finish();
            return;
        }

        btn_back = (ImageView) findViewById(R.id.btn_back);
        txt_title = (TextView) findViewById(R.id.txt_title);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Placeholder until the title arrives from KindDataDetail.
        txt_title.setText("-");

        img_banner = (ImageView) findViewById(R.id.img_banner);
        txt_price = (TextView) findViewById(R.id.txt_price);
        txt_info = (TextView) findViewById(R.id.txt_info);


        edt_name = (EditText) findViewById(R.id.edt_name);
        edt_tel = (EditText) findViewById(R.id.edt_tel);
        edt_date = (EditText) findViewById(R.id.edt_date);
        edt_address = (EditText) findViewById(R.id.edt_address);
        edt_intro = (EditText) findViewById(R.id.edt_intro);

        btn_submit = (Button) findViewById(R.id.btn_submit);

        // Must run after edt_date is found, because it writes the current time into that field as
        // the default.
        iniDatePicker();

        edt_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDatePicker.show(edt_date.getText().toString());
            }
        });

        img_1 = (ImageView) findViewById(R.id.img_1);
        img_2 = (ImageView) findViewById(R.id.img_2);
        img_3 = (ImageView) findViewById(R.id.img_3);

        sp_paytype = (Spinner) findViewById(R.id.sp_paytype);
        sp_bao = (Spinner) findViewById(R.id.sp_bao);

        // Position 0 prices the order at pricea and position 1 at workpricea; loadData later sets
        // this selection according to the type.
        String[] paytypes = {"立即下单", "上门报价"};
        ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, paytypes);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_paytype.setAdapter(aa);
        sp_paytype.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The price is replaced outright here, so any count or insurance added earlier is
                // dropped; showPrice then takes the current ticket off.
                if (i == 0) {
                    baojia = 0;
                    realpricea = pricea;
                } else if (i == 1) {
                    baojia = 1;
                    realpricea = workpricea;
                }

                showPrice();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        String[] baotypes = {"不购买保险", "购买保险"};
        ArrayAdapter aabao = new ArrayAdapter(this, android.R.layout.simple_spinner_item, baotypes);
        aabao.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_bao.setAdapter(aabao);
        sp_bao.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The price is recomputed from pricea and counta, and baoprice is added only at
                // position 1: pricea 30 with counta 2 gives 60 or 62 before the ticket.
                if (i == 0) {
                    baoxian = 0;
                    realpricea = pricea*counta;
                } else if (i == 1) {
                    baoxian = 1;
                    realpricea = pricea*counta+baoprice;
                }

                showPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        sp_jiesong = (Spinner) findViewById(R.id.sp_jiesong);

        String[] jiesongtypes = {"不接送", "接送"};
        ArrayAdapter aajiesong = new ArrayAdapter(this, android.R.layout.simple_spinner_item, jiesongtypes);
        aajiesong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_jiesong.setAdapter(aajiesong);
        sp_jiesong.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    jiesong = 0;
                } else if (i == 1) {
                    jiesong = 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        layout_jiesong = (LinearLayout) findViewById(R.id.layout_jiesong);
        layout_bao = (LinearLayout) findViewById(R.id.layout_bao);
        layout_paytype = (LinearLayout) findViewById(R.id.layout_paytype);

        sp_ticket = (Spinner) findViewById(R.id.sp_ticket);

        // Type "0" shows only the pay-type row, type "1" shows insurance and pickup, and type "2"
        // hides all three; any other value keeps the layout's own visibility.
        switch (type_order) {
            case "0":
                layout_paytype.setVisibility(View.VISIBLE);
                layout_bao.setVisibility(View.GONE);
                layout_jiesong.setVisibility(View.GONE);

                break;
            case "1":
                layout_paytype.setVisibility(View.GONE);
                layout_bao.setVisibility(View.VISIBLE);
                layout_jiesong.setVisibility(View.VISIBLE);
                break;
            case "2":
                layout_paytype.setVisibility(View.GONE);
                layout_bao.setVisibility(View.GONE);
                layout_jiesong.setVisibility(View.GONE);

                break;
        }

        // Starts the background loading. It touches only views found above, and its UI updates are
        // posted, so they run after onCreate returns.
        loadData();

        txt_count = (CountPicker) findViewById(R.id.txt_count);
        txt_count.setCallback(new CountPicker.callback() {
            @Override
            public void countChange(int count) {
                counta = count;
                // Same formula as the insurance spinner: pricea 40, count 2 and no insurance gives
                // 80.
                realpricea = pricea*counta+baoxian*baoprice;
                showPrice();
            }
        });

        if(type_order.equalsIgnoreCase("1")) {
            txt_count.setVisibility(View.VISIBLE);
        }else {
            txt_count.setVisibility(View.GONE);
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is built and sent on a new thread; the result is reported through
                // MessageBox or startActivity.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Gives this plain thread a Looper, which any Handler created on it needs;
                        // each worker thread below starts the same way.
                        Looper.prepare();
                        // Refreshes StaticClass.token before it is copied into the request.
                        StaticClass.iniToken();
                        showProgressDialog(mContext, "正在加载");
                        try {
                            String name = edt_name.getText().toString();
                            String tel = edt_tel.getText().toString();
                            // Only the phone number is checked. When it is empty, the progress
                            // dialog is closed here because the return skips the dismiss at the
                            // end.
                            if (tel.equalsIgnoreCase("")) {
                                dismissProgressDialog();
                                MessageBox("手机号不能为空");
                                return;
                            }
                            String address = edt_address.getText().toString();
                            String intro = edt_intro.getText().toString();
                            String date = edt_date.getText().toString();

                            String price = String.valueOf(pricea);
                            String realprice = String.valueOf(realpricea);

                            String token = StaticClass.token;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("token", token);
                            jsonObject.put("kinddata_id", kinddata_id);
                            jsonObject.put("userid", StaticClass.userid);
                            jsonObject.put("type", type_order);

                            // Sends the selected ticket's id, or "0" when no ticket has been
                            // chosen.
                            jsonObject.put("ticketid", ticket!=null?ticket.id:"0");
                            jsonObject.put("name", name);
                            jsonObject.put("tel", tel);
                            jsonObject.put("address", address);
                            jsonObject.put("intro", intro);
                            jsonObject.put("date", date);
                            jsonObject.put("extra", "");
                            // price is the unit price, and realprice is the displayed total after
                            // the ticket.
                            jsonObject.put("price", price);
                            jsonObject.put("realprice", realprice);

                            // The extra fields depend on the type: isbaojia for "0"; isbaoxian,
                            // count and isjiesong for "1"; none for "2".
                            if (type_order.equalsIgnoreCase("0")) {
                                jsonObject.put("isbaojia", String.valueOf(baojia));
                            } else if (type_order.equalsIgnoreCase("1")) {
                                String isbaoxian = String.valueOf(baoxian);
                                String count = String.valueOf(counta);
                                String isjiesong = String.valueOf(jiesong);

                                jsonObject.put("isbaoxian", isbaoxian);
                                jsonObject.put("count", count);
                                jsonObject.put("isjiesong", isjiesong);
                            } else if (type_order.equalsIgnoreCase("2")) {

                            }



                            // Image ids go in listImages order, so deleting a photo also drops its
                            // id from the order.
                            JSONArray arrImageIDs = new JSONArray();
                            for (int i = 0; i < listImages.size(); ++i) {
                                arrImageIDs.put(listImages.get(i).imageid);
                            }

                            jsonObject.put("images", arrImageIDs);


                            String content = jsonObject.toString();
                            // Blocking service call on this worker thread; a reply without
                            // "result" makes parsing throw, and the catch logs it.
                            String result = StaticClass.LoadDataByService("OrderCreate", "param", content);
                            JSONObject object = new JSONObject(result);
                            String data = object.getString("result");
                            // On success the server's payurl opens in WebActivity and this screen
                            // closes; on failure the reply's "reasion" text is shown and the form
                            // stays open.
                            if (data.equalsIgnoreCase("success")) {
                                String ids = new JSONObject(result).getString("ids");
                                String payurl = new JSONObject(result).getString("payurl");
                                Intent intent = new Intent(mContext, WebActivity.class);
                                intent.putExtra("url", payurl);
                                startActivity(intent);
                                dismissProgressDialog();
                                finish();
                            } else {
                                data = new JSONObject(result).getString("reasion");
                                MessageBox(data);
                            }
                        } catch (Exception ex) {
                            // Network and JSON errors are only logged; the dismissProgressDialog
                            // after the catch still closes the dialog.
                            Logs.addLog(tag, ex);
                        }

                        dismissProgressDialog();
                    }
                }).start();
            }
        });


        // When the stored address lacks the fixed place name, a message appears and the submit
        // button is hidden, so no order can be sent from this screen.
        if(!StaticClass.address.contains("青岛")){
            MessageBox("很抱歉，目前只服务于青岛地区");
            btn_submit.setVisibility(View.GONE);
        }

        img_upload1 = (ImageView) findViewById(R.id.img_upload1);
        img_upload2 = (ImageView) findViewById(R.id.img_upload2);
        img_upload3 = (ImageView) findViewById(R.id.img_upload3);
        img_upload4 = (ImageView) findViewById(R.id.img_upload4);
        img_upload5 = (ImageView) findViewById(R.id.img_upload5);
        img_upload6 = (ImageView) findViewById(R.id.img_upload6);
        img_upload7 = (ImageView) findViewById(R.id.img_upload7);
        img_upload8 = (ImageView) findViewById(R.id.img_upload8);

        img_upload1.setOnClickListener(uploadClickListener);
        img_upload2.setOnClickListener(uploadClickListener);
        img_upload3.setOnClickListener(uploadClickListener);
        img_upload4.setOnClickListener(uploadClickListener);
        img_upload5.setOnClickListener(uploadClickListener);
        img_upload6.setOnClickListener(uploadClickListener);
        img_upload7.setOnClickListener(uploadClickListener);
        img_upload8.setOnClickListener(uploadClickListener);

        img_upload1.setOnLongClickListener(delLongClickListener);
        img_upload2.setOnLongClickListener(delLongClickListener);
        img_upload3.setOnLongClickListener(delLongClickListener);
        img_upload4.setOnLongClickListener(delLongClickListener);
        img_upload5.setOnLongClickListener(delLongClickListener);
        img_upload6.setOnLongClickListener(delLongClickListener);
        img_upload7.setOnLongClickListener(delLongClickListener);
        img_upload8.setOnLongClickListener(delLongClickListener);

        // Runs last because it reads the eight slot views just found; with an empty list only
        // img_upload1 is shown, holding the plus icon.
        showImages();
    }

    /**
     * Asks for confirmation, then removes listImages[index] and redraws. The size check covers a
     * long press on the plus slot, whose index equals the list size; then nothing is removed, but
     * the slots are still redrawn.
     */
    private void delImages(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("是否删除该图片?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (index < listImages.size()) {
                    listImages.remove(index);
                }
                showImages();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Hides every slot first. For each picture i, slot i+1 gets that picture and slot i+2 is made
     * visible; the switch after the loop puts the plus icon into the slot right after the last
     * picture. For example, two pictures fill img_upload1 and img_upload2, and img_upload3 shows
     * the plus icon.
     */
    private void showImages() {
        img_upload1.setVisibility(View.GONE);
        img_upload2.setVisibility(View.GONE);
        img_upload3.setVisibility(View.GONE);
        img_upload4.setVisibility(View.GONE);
        img_upload5.setVisibility(View.GONE);
        img_upload6.setVisibility(View.GONE);
        img_upload7.setVisibility(View.GONE);
        img_upload8.setVisibility(View.GONE);

        for (int i = 0; i < listImages.size(); ++i) {
            imgItem item = listImages.get(i);
            switch (i) {
                case 0:
                    img_upload1.setVisibility(View.VISIBLE);
                    img_upload2.setVisibility(View.VISIBLE);

                    // Loading by URL replaces the plus icon this slot may have held from an
                    // earlier redraw.
                    Glide.with(mContext).load(item.imageurl).into(img_upload1);

                    break;
                case 1:
                    img_upload2.setVisibility(View.VISIBLE);
                    img_upload3.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(item.imageurl).into(img_upload2);

                    break;
                case 2:
                    img_upload3.setVisibility(View.VISIBLE);
                    img_upload4.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(item.imageurl).into(img_upload3);

                    break;
                case 3:
                    img_upload4.setVisibility(View.VISIBLE);
                    img_upload5.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(item.imageurl).into(img_upload4);

                    break;
                case 4:
                    img_upload5.setVisibility(View.VISIBLE);
                    img_upload6.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(item.imageurl).into(img_upload5);

                    break;
                case 5:
                    img_upload6.setVisibility(View.VISIBLE);
                    img_upload7.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(item.imageurl).into(img_upload6);

                    break;
                case 6:
                    img_upload7.setVisibility(View.VISIBLE);
                    img_upload8.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(item.imageurl).into(img_upload7);

                    break;
                case 7:
                    img_upload8.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(item.imageurl).into(img_upload8);

                    break;
            }
        }

        // There is no case for size 8, so a full list leaves no slot with the plus icon.
        switch (listImages.size()) {
            case 0:
                img_upload1.setVisibility(View.VISIBLE);
                img_upload1.setImageResource(R.mipmap.img_plus);
                break;
            case 1:
                img_upload2.setVisibility(View.VISIBLE);
                img_upload2.setImageResource(R.mipmap.img_plus);
                break;
            case 2:
                img_upload3.setVisibility(View.VISIBLE);
                img_upload3.setImageResource(R.mipmap.img_plus);
                break;
            case 3:
                img_upload4.setVisibility(View.VISIBLE);
                img_upload4.setImageResource(R.mipmap.img_plus);
                break;
            case 4:
                img_upload5.setVisibility(View.VISIBLE);
                img_upload5.setImageResource(R.mipmap.img_plus);
                break;
            case 5:
                img_upload6.setVisibility(View.VISIBLE);
                img_upload6.setImageResource(R.mipmap.img_plus);
                break;
            case 6:
                img_upload7.setVisibility(View.VISIBLE);
                img_upload7.setImageResource(R.mipmap.img_plus);
                break;
            case 7:
                img_upload8.setVisibility(View.VISIBLE);
                img_upload8.setImageResource(R.mipmap.img_plus);
                break;
        }


    }

    /**
     * Starts the system camera without an output file, so the result carries only the bitmap in
     * the "data" extra that onActivityResult reads.
     */
    private void useCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Bitmap to base64
     */
    public String imageToBase64(Bitmap bitmap) {
        // Stays null when the bitmap is null or compression throws IOException; otherwise it
        // becomes the quality-100 JPEG encoded with Base64.DEFAULT, which wraps lines.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // ByteArrayOutputStream.close has no effect, so reading the bytes after it and
                // closing again in finally both work.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for REQUEST_CAMERA is handled; cancelled captures and other
        // request codes are ignored.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            final Bundle extras = data.getExtras();
            // No extras means no bitmap, so nothing is uploaded.
            if (extras == null) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    StaticClass.iniToken();
                    showProgressDialog(mContext, "正在加载");
                    try {
                        // The captured bitmap is encoded first and recycled right after, because
                        // only the base64 string is needed from here on.
                        Bitmap bitmap = (Bitmap) extras.get("data");
                        String imagedata = imageToBase64(bitmap);

                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }

                        String token = StaticClass.token;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("token", token);
                        // imagedata holds the base64 JPEG, and ext tells the service its format.
                        jsonObject.put("imagedata", imagedata);
                        jsonObject.put("ext", "jpg");

                        String content = jsonObject.toString();
                        String result = StaticClass.LoadDataByService("ImageUpload", "param", content);
                        JSONObject object = new JSONObject(result);
                        String data = object.getString("result");
                        if (data.equalsIgnoreCase("success")) {
                            String imageurl = new JSONObject(result).getString("imageurl");
                            String imageid = new JSONObject(result).getString("imageid");
                            imgItem item = new imgItem();
                            item.imageurl = imageurl;
                            item.imageid = imageid;
                            // The new entry goes at the end, so it appears in the slot that held
                            // the plus icon.
                            listImages.add(item);
                        } else {
                            MessageBox(new JSONObject(result).getString("reasion"));
                        }

                        // Posting to a slot view runs showImages on the UI thread after the add
                        // above, so the redraw includes the new picture; it also runs after a
                        // failed upload.
                        img_upload1.post(new Runnable() {
                            @Override
                            public void run() {
                                showImages();
                            }
                        });
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                    dismissProgressDialog();
                }
            }).start();
        }
    }

    private void iniDatePicker() {
        try {
            String now;

            // The default text uses the same pattern as the picker's end value, and the picker's
            // range runs from this moment to that end.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.CHINA);
            now = sdf.format(new Date());
            edt_date.setText(now);

            customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
                @Override
                public void handle(String time) { // 回调接口，获得选中的时间
                    edt_date.setText(time);
                }
            }, now, "2100-01-01 00:00");
            customDatePicker.showSpecificTime(true); // 显示时和分
            customDatePicker.setIsLoop(true); // 允许循环滚动
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }

    }

    /**
     * Sets the banner by type and pre-fills the address, then makes three calls in order on one
     * worker thread: KindDataDetail, Ticket and OrderCheck. Each call has its own try, so a
     * failure is logged and the next call still runs; every view change is posted to the UI
     * thread.
     */
    private void loadData() {
        switch (type_order) {
            case "0":
                img_banner.setImageResource(R.mipmap.img_banner0);
                break;
            case "1":
                img_banner.setImageResource(R.mipmap.img_banner1);
                break;
            case "2":
                img_banner.setImageResource(R.mipmap.img_banner0);
                break;
        }

        // The address is pre-filled only when one is stored, and the user can still edit it.
        if (!StaticClass.address.equalsIgnoreCase("")) {
            edt_address.setText(StaticClass.address);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                StaticClass.iniToken();

                try {
                    String token = StaticClass.token;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", token);
                    jsonObject.put("kinddata_id", kinddata_id);
                    String content = jsonObject.toString();
                    String result = StaticClass.LoadDataByService("KindDataDetail", "param", content);
                    JSONObject object = new JSONObject(result);
                    String data = object.getString("result");
                    if (data.equalsIgnoreCase("success")) {
                        final String title = new JSONObject(result).getString("title");
                        final String info = new JSONObject(result).getString("info");
                        final String imageurl1 = new JSONObject(result).getString("imageurl1");
                        final String imageurl2 = new JSONObject(result).getString("imageurl2");
                        final String imageurl3 = new JSONObject(result).getString("imageurl3");
                        // Both prices are parsed from strings and set on the worker thread before
                        // the posted runnable below reads them.
                        pricea = Float.valueOf(new JSONObject(result).getString("price"));
                        workpricea = Float.valueOf(new JSONObject(result).getString("workprice"));



                        img_banner.post(new Runnable() {
                            @Override
                            public void run() {
                                txt_title.setText(title);
                                txt_info.setText(info);
                                // The price starts from the unit price, or from workpricea for
                                // type "2", and showPrice then takes off any ticket already
                                // selected.
                                realpricea = pricea;
                                if (!imageurl1.equalsIgnoreCase("")) {
                                    Glide.with(mContext).load(imageurl1).into(img_banner);
                                }
                                if (!imageurl2.equalsIgnoreCase("")) {
                                    Glide.with(mContext).load(imageurl2).into(img_2);
                                }
                                if (!imageurl3.equalsIgnoreCase("")) {
                                    Glide.with(mContext).load(imageurl3).into(img_3);
                                }

                                if (type_order.equalsIgnoreCase("2")) {
                                    realpricea = workpricea;
                                }

                                showPrice();
                            }
                        });

                        // Type "0" fixes position 0 and type "1" fixes position 1 by disabling the
                        // spinner; other types leave it selectable, starting at 0.
                        sp_paytype.post(new Runnable() {
                            @Override
                            public void run() {
                                if (type_order.equalsIgnoreCase("0")) {
                                    sp_paytype.setSelection(0);
                                    sp_paytype.setEnabled(false);
                                } else if (type_order.equalsIgnoreCase("1")) {
                                    sp_paytype.setSelection(1);
                                    sp_paytype.setEnabled(false);
                                } else {
                                    sp_paytype.setSelection(0);
                                }

                            }
                        });
                    } else {
                        MessageBox(new JSONObject(result).getString("reasion"));
                    }
                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }


                try {
                    String token = StaticClass.token;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", token);
                    jsonObject.put("userid", StaticClass.userid);
                    String content = jsonObject.toString();
                    String result = StaticClass.LoadDataByService("Ticket", "param", content);
                    JSONObject object = new JSONObject(result);
                    String data = object.getString("result");
                    if (data.equalsIgnoreCase("success")) {
                        JSONArray arrDatas = new JSONObject(result).getJSONArray("datas");

                        // Ticket prices are parsed as floats, both for the spinner labels and for
                        // the price arithmetic.
                        listTicket = new ArrayList<>();
                        for (int i = 0; i < arrDatas.length(); ++i) {
                            ticketItem item = new ticketItem();
                            item.id = arrDatas.getJSONObject(i).getString("ticketid");
                            item.name = arrDatas.getJSONObject(i).getString("ticketname");
                            item.price = Float.valueOf(arrDatas.getJSONObject(i).getString("ticketprice"));

                            listTicket.add(item);
                        }

                        sp_ticket.post(new Runnable() {
                            @Override
                            public void run() {
                                String[] tickets;
                                // With no tickets the spinner shows one placeholder entry, and the
                                // listener's early return keeps ticket null.
                                if (listTicket.size() == 0) {
                                    tickets = new String[]{"无"};
                                } else {
                                    tickets = new String[listTicket.size()];
                                    for (int i = 0; i < listTicket.size(); ++i) {
                                        tickets[i] = listTicket.get(i).name +" ￥"+ listTicket.get(i).price;
                                    }
                                }
                                ArrayAdapter aaticket = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, tickets);
                                aaticket.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                sp_ticket.setAdapter(aaticket);
                                sp_ticket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        if(listTicket.size()==0)return;

                                        // showPrice takes the coupon off, so the one it replaces goes back first.
                                        if (ticket != null) realpricea += ticket.price;
                                        ticket = listTicket.get(i);
                                        showPrice();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });
                            }
                        });

                        // Picks the first ticket by default. This runnable is posted after the
                        // adapter runnable on the same queue, so listTicket and the adapter are
                        // already in place when it runs.
                        if (arrDatas.length() > 0) {
                            sp_ticket.post(new Runnable() {
                                @Override
                                public void run() {
                                    ticket = listTicket.get(0);
                                    showPrice();
                                }
                            });
                        }

                    } else {
                        MessageBox(new JSONObject(result).getString("reasion"));
                    }
                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }


                try {
                    String token = StaticClass.token;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", token);
                    jsonObject.put("userid", StaticClass.userid);
                    String content = jsonObject.toString();
                    String result = StaticClass.LoadDataByService("OrderCheck", "param", content);
                    JSONObject object = new JSONObject(result);
                    String data = object.getString("result");
                    if (data.equalsIgnoreCase("success")) {
                        // Success here means an unfinished order exists; its ids and payurl are
                        // kept for the dialog.
                        final String ids = new JSONObject(result).getString("ids");
                        final String payurl = new JSONObject(result).getString("payurl");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Continue opens the pending order's payurl and closes this
                                // screen; abandon sends OrderDel for those ids on a new thread and
                                // leaves the form open.
                                final ConfirmDialog dialog = new ConfirmDialog(mContext);
                                dialog.setText("有未完成的订单", "继续付款", "放弃");
                                dialog.setCallback(new ConfirmDialog.callback() {
                                    @Override
                                    public void onGet() {
                                        dialog.dismiss();

                                        Intent intent = new Intent(mContext, WebActivity.class);
                                        intent.putExtra("url", payurl);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String token = StaticClass.token;
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("token", token);
                                                    jsonObject.put("userid", StaticClass.userid);
                                                    jsonObject.put("ids", ids);

                                                    String content = jsonObject.toString();
                                                    String result = StaticClass.LoadDataByService("OrderDel", "param", content);
                                                    JSONObject object = new JSONObject(result);
                                                    String data = object.getString("result");
                                                    if (data.equalsIgnoreCase("success")) {

                                                    } else {

                                                    }
                                                } catch (Exception ex) {
                                                    Logs.addLog(tag, ex);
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

            }
        }).start();
    }

    /**
     * Subtracts the selected ticket from realpricea in place and shows the result, so callers must
     * set realpricea to the full price before each call; for example, realpricea 152 with a ticket
     * of 10 shows ￥142.0.
     */
    private void showPrice() {
        if (ticket != null) {
            realpricea -= ticket.price;
        }

        txt_price.setText("￥"+String.valueOf(realpricea));
    }

    /**
     * The ticket currently selected; while it is null, showPrice subtracts nothing and the order
     * sends ticketid "0".
     */
    ticketItem ticket = null;
    /**
     * One entry from the Ticket call: id is sent as ticketid, name and price label the spinner
     * entry, and price is what showPrice subtracts.
     */
    class ticketItem {
        private String id = "";
        private String name = "";
        private float price = 0;
    }

    /**
     * One uploaded photo: imageurl is what Glide draws in its slot, and imageid is what the order
     * sends.
     */
    class imgItem {
        public String imageurl = "";
        public String imageid = "";
    }
}
