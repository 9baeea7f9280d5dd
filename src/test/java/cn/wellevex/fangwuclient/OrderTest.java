package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.NumberPicker;

import appserver.AppServer;
import cn.wellevex.classes.ConfirmDialog;
import cn.wellevex.classes.StaticClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class OrderTest extends ScreenTestBase {
    OrderActivity order(String type, String kinddataId) throws Exception {
        if (!StaticClass.checkUser()) signIn();
        // Only an empty address is replaced, so a test can set another address first, as the
        // Qingdao test does.
        if (StaticClass.address.isEmpty()) StaticClass.address = "山东省青岛市市南区香港中路1号";
        Intent intent = new Intent(app, OrderActivity.class).putExtra("type", type).putExtra("kinddata_id", kinddataId);
        OrderActivity order = open(OrderActivity.class, intent);
        until(() -> order.sp_ticket.getAdapter() != null && order.txt_price.getText().length() > 0);
        // One more idle runs whatever the loading posted after the condition first held.
        ShadowLooper.idleMainLooper();
        return order;
    }

    static String price(OrderActivity order) {
        ShadowLooper.idleMainLooper();
        return order.txt_price.getText().toString();
    }

    @Test
    public void detailAndPriceWithTheFirstCouponShow() throws Exception {
        OrderActivity order = order("0", "101");
        assertEquals("水电维修", order.txt_title.getText().toString());
        assertEquals("上门检修水管、电路，更换配件另计。", order.txt_info.getText().toString());
        // With the first coupon selected by default, item 101 costs 70.0.
        assertEquals("￥70.0", price(order));
    }

    @Test
    public void insuranceCouponAndCountChangeThePriceTogether() throws Exception {
        OrderActivity order = order("1", "201");
        // Traced: one item is 290; insurance option 1 adds 2 (292); the second coupon adds 5 more
        // (297); a second item adds 300 (597); dropping insurance takes off 2 (595). Insurance is
        // therefore charged once per order, not per item.
        assertEquals("￥290.0", price(order));
        order.sp_bao.setSelection(1);
        assertEquals("￥292.0", price(order));
        order.sp_ticket.setSelection(1);
        assertEquals("￥297.0", price(order));
        order.txt_count.findViewById(R.id.btn_plus).performClick();
        assertEquals("￥597.0", price(order));
        order.sp_bao.setSelection(0);
        assertEquals("￥595.0", price(order));
    }

    @Test
    public void theCountChangesThePrice() throws Exception {
        OrderActivity order = order("1", "201");
        // From one item at 290, a plus gives 590, and two minuses bring it back to 290, so the
        // count is expected not to go below one.
        order.txt_count.findViewById(R.id.btn_plus).performClick();
        assertEquals("￥590.0", price(order));
        order.txt_count.findViewById(R.id.btn_minus).performClick();
        order.txt_count.findViewById(R.id.btn_minus).performClick();
        assertEquals("￥290.0", price(order));
    }

    @Test
    public void submitStoresTheOrderWithItsPickedDateAndOpensThePayPage() throws Exception {
        OrderActivity order = order("0", "101");
        order.edt_tel.setText("13800000001");
        order.edt_date.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        int[] wheels = {R.id.np_year, R.id.np_month, R.id.np_day, R.id.np_hour, R.id.np_minute};
        int[] values = {2030, 5, 6, 7, 8};
        // The wheels are set to 2030, month 5, day 6, 7:08, and the field shows them zero-padded
        // as yyyy-MM-dd HH:mm.
        for (int i = 0; i < wheels.length; i++) ((NumberPicker) picker.findViewById(wheels[i])).setValue(values[i]);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals("2030-05-06 07:08", order.edt_date.getText().toString());
        order.btn_submit.performClick();
        until(order::isFinishing);
        AppServer.Order stored = server.orders().get(0);
        assertEquals("13800000001", stored.get("tel"));
        assertEquals("2030-05-06 07:08", stored.get("date"));
        assertEquals("70.0", stored.get("realprice"));
        // The default first coupon is stored as ticket id 1, with the price after it.
        assertEquals("1", stored.get("ticketid"));
        Intent pay = shadowOf(order).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getStringExtra("url").contains("/pay?ids=" + stored.get("orderid")));
    }

    @Test
    public void anEmptyPhoneNumberIsRefused() throws Exception {
        OrderActivity order = order("0", "101");
        // Submit is tapped with the phone field left empty, and nothing may reach the server.
        order.btn_submit.performClick();
        untilToast("手机号不能为空");
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void anAddressOutsideQingdaoHidesSubmit() throws Exception {
        // Set before order() so that its Qingdao default is not applied.
        StaticClass.address = "北京市东城区";
        OrderActivity order = order("0", "101");
        untilToast("很抱歉，目前只服务于青岛地区");
        assertEquals(View.GONE, order.btn_submit.getVisibility());
    }

    @Test
    public void aPhotoIsUploadedAndShownAndALongPressRemovesIt() throws Exception {
        OrderActivity order = order("0", "101");
        order.img_upload1.performClick();
        Intent camera = shadowOf(order).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a small bitmap under "data", as a camera thumbnail reply does.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(order).receiveResult(camera, Activity.RESULT_OK, photo);
        // The upload runs on a worker thread, and the second slot shows once the first photo is
        // in.
        until(() -> order.img_upload2.getVisibility() == View.VISIBLE);
        assertEquals(1, order.listImages.size());
        // The kept image id must name a file the server received.
        assertNotNull(server.upload(order.listImages.get(0).imageid));
        order.img_upload1.performLongClick();
        AlertDialog dialog = shownDialog("提示");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, order.listImages.size());
        assertEquals(View.GONE, order.img_upload2.getVisibility());
    }

    @Test
    public void anUnfinishedOrderCanBePaidOrAbandoned() throws Exception {
        signIn();
        // An unpaid order placed before the screen opens makes the screen ask about that order
        // first.
        String first = placeOrder();
        OrderActivity order = open(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("type", "0").putExtra("kinddata_id", "101"));
        until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent pay = shadowOf(order).getNextStartedActivity();
        assertTrue(pay.getStringExtra("url").contains("/pay?ids=" + first));
        assertTrue(order.isFinishing());

        OrderActivity again = open(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("type", "0").putExtra("kinddata_id", "101"));
        // The first screen's dialog stays the latest until the new one shows, so the owner check
        // waits for the new screen's prompt.
        until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().getOwnerActivity() != order);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Cancel deletes the earlier order on the server and leaves the new screen open for a
        // fresh order.
        until(() -> "1".equals(server.order(first).get("deleted")));
        assertFalse(again.isFinishing());
    }
}
