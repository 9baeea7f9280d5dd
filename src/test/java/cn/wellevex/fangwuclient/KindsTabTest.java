/*
 * Opens the main screen's second tab and checks that the catalogue loads as four titled sections
 * with their item counts. It then taps one item and checks which order screen it starts and the
 * extras it passes.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wellevex.classes.StaticClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class KindsTabTest extends ScreenTestBase {
    static String title(View view) {
        return ((TextView) view.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void sectionsShowTheirItemsAndAnItemOrdersIt() {
        MainActivity main = startMain();
        // startMain has already started the sign-in screen for the signed-out user, so dropping it
        // keeps the item's intent next.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.layout_tab2).performClick();
        ShadowLooper.idleMainLooper();
        LinearLayout sections = StaticClass.tab2.layout_main;
        until(() -> sections.getChildCount() == 4);
        String[] titles = {"家庭维修", "搬家服务", "安装服务", "家政保洁"};
        int[] items = {2, 1, 2, 1};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], title(sections.getChildAt(i)));
            assertEquals(items[i], ((ViewGroup) sections.getChildAt(i).findViewById(R.id.layout_grid)).getChildCount());
        }
        // Section 2 is the install section, and its second item is the one tapped below.
        ViewGroup install = sections.getChildAt(2).findViewById(R.id.layout_grid);
        assertEquals("卫浴安装", title(install.getChildAt(1)));
        install.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("302", order.getStringExtra("kinddata_id"));
        assertEquals("2", order.getStringExtra("type"));
    }
}
