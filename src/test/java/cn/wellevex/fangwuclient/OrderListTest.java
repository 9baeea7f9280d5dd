package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.wellevex.classes.StaticClass;

import org.junit.Test;

public class OrderListTest extends ScreenTestBase {
    /**
     * Id of the paid order that list() placed; tests look up the server's record under it.
     */
    String orderid;

    /** Signs in with one paid order, taken by a worker, with a balance due; opens my orders. */
    OrderListActivity list() throws Exception {
        // Skips signing in when a test already did, so orders placed earlier stay with the same
        // signed-in user.
        if (!StaticClass.checkUser()) signIn();
        orderid = placeOrder();
        server.markPaid(orderid);
        server.receive(orderid, "李师傅");
        server.setBalance(orderid, "30");
        OrderListActivity list = open(OrderListActivity.class, new Intent(app, OrderListActivity.class));
        // Rows are loaded through a worker thread, and the list is ready once it has one row per
        // order on the server.
        until(() -> list.layout_main.getChildCount() == server.orders().size());
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View button(OrderListActivity list, int id) {
        return list.layout_main.getChildAt(0).findViewById(id);
    }

    @Test
    public void theRowsShow() throws Exception {
        View row = list().layout_main.getChildAt(0);
        assertEquals("项目名称：水电维修", text(row, R.id.txt_name));
        assertEquals("订单状态：已支付", text(row, R.id.txt_pay_state));
        assertEquals("接单人：李师傅", text(row, R.id.txt_receive_user));
        assertEquals("尾款价格：￥30", text(row, R.id.txt_lastprice));
        // A paid order hides its pay button.
        assertEquals(View.GONE, row.findViewById(R.id.btn_pay).getVisibility());
    }

    @Test
    public void payAndPayBalanceOpenThePayPage() throws Exception {
        signIn();
        String unpaid = placeOrder();
        OrderListActivity list = list();
        button(list, R.id.btn_paylast).performClick();
        // The newest order is the first row, so the paid order list() placed comes before the
        // unpaid one placed earlier.
        assertTrue(next(list, WebActivity.class).getIntent().getStringExtra("url").contains("/pay?ids=" + orderid));
        list.layout_main.getChildAt(1).findViewById(R.id.btn_pay).performClick();
        assertTrue(next(list, WebActivity.class).getIntent().getStringExtra("url").contains("/pay?ids=" + unpaid));
    }

    @Test
    public void aRefundRequestIsStored() throws Exception {
        OrderListActivity list = list();
        button(list, R.id.btn_back).performClick();
        OrderBackActivity back = next(list, OrderBackActivity.class);
        ((EditText) back.findViewById(R.id.edt_reasion)).setText("时间有变");
        back.findViewById(R.id.btn_orderback).performClick();
        untilToast("已退款成功，等待工作人员与您联系");
        assertEquals("时间有变", server.order(orderid).get("backreason"));
        assertTrue(back.isFinishing());
    }

    @Test
    public void aCommentIsStored() throws Exception {
        OrderListActivity list = list();
        button(list, R.id.btn_comment).performClick();
        OrderCommentActivity comment = next(list, OrderCommentActivity.class);
        ((RatingBar) comment.findViewById(R.id.rb_star)).setRating(4);
        ((RatingBar) comment.findViewById(R.id.rb_star2)).setRating(3.5f);
        ((EditText) comment.findViewById(R.id.edt_comment)).setText("师傅很准时");
        comment.findViewById(R.id.btn_ordercomment).performClick();
        untilToast("评价完成");
        // The ratings reach the server as float text, so 4 is stored as 4.0.
        assertEquals("4.0", server.order(orderid).get("comment_value"));
        assertEquals("3.5", server.order(orderid).get("comment_value2"));
        assertEquals("师傅很准时", server.order(orderid).get("comment_data"));
    }

    @Test
    public void confirmDoneMarksTheOrderDone() throws Exception {
        OrderListActivity list = list();
        button(list, R.id.btn_done).performClick();
        // The button hides once the change is taken, and only then is the stored state read.
        until(() -> button(list, R.id.btn_done).getVisibility() == View.GONE);
        assertEquals("1", server.order(orderid).get("state"));
    }
}
