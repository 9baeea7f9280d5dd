package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import cn.wellevex.classes.StaticClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class OrderTest extends ScreenTestBase {
    OrderActivity order(String type, String kinddataId) throws Exception {
        signIn();
        StaticClass.address = "山东省青岛市市南区香港中路1号";
        Intent intent = new Intent(app, OrderActivity.class).putExtra("type", type).putExtra("kinddata_id", kinddataId);
        return open(OrderActivity.class, intent);
    }

    @Test
    public void detailAndPriceShow() throws Exception {
        OrderActivity order = order("0", "101");
        until(() -> order.txt_title.getText().toString().equals("水电维修") && order.sp_ticket.getAdapter() != null);
        ShadowLooper.idleMainLooper();
        assertEquals("￥70.0", order.txt_price.getText().toString());
    }
}
