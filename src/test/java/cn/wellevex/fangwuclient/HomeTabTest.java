/*
 * Tests the home tab inside a started MainActivity: banner slides, kind tiles, the shop and sample
 * buttons and the bottom rows, each judged by the screen or tab it leads to. Content arrives
 * asynchronously from the server, so each test first waits with until for the views it needs.
 * clickAndNext idles the main looper so posted work can run, then returns the next started intent,
 * or null when nothing was started.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wellevex.classes.StaticClass;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class HomeTabTest extends ScreenTestBase {
    MainActivity main;
    Tab1Activity home;

    @Before
    public void openHome() {
        main = startMain();
        // Drops the intents MainActivity started by itself, so getNextStartedActivity sees only
        // the ones the tests cause.
        shadowOf(main).clearNextStartedActivities();
        home = StaticClass.tab1;
    }

    Intent clickAndNext(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The banner's picture, once the first slide is shown in it. */
    ImageView slide() {
        // The tests rely on child 0 showing whichever slide is current as the banner moves on.
        ImageView slide = (ImageView) home.banner.getChildAt(0);
        until(() -> slide.getDrawable() != null);
        return slide;
    }

    @Test
    public void slideShowsAndOpensItsPage() {
        slide().performClick();
        WebActivity web = next(main, WebActivity.class);
        assertTrue(shadowOf(web.webview).getLastLoadedUrl().endsWith("/page/newuser"));
    }

    @Test
    public void slidesMoveOnAndOneWithoutPageIsNoLink() {
        ImageView slide = slide();
        // Idling three seconds moves the banner to the next slide, here the spring page; the next
        // three seconds reach a slide with no page, and clicking it starts nothing.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(clickAndNext(slide).getStringExtra("url").endsWith("/page/spring"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(clickAndNext(slide));
    }

    @Test
    public void kindTileOpensTheKindsTabAtItsKind() {
        until(() -> home.layout_grid.getChildCount() == 4);
        View tile = home.layout_grid.getChildAt(2);
        assertEquals("安装服务", ((TextView) tile.findViewById(R.id.txt_title)).getText().toString());
        tile.performClick();
        ShadowLooper.idleMainLooper();
        // The tile at index 2 is the third kind, whose id is 3.
        assertEquals("3", StaticClass.tab2.kind_id);
        assertSame(StaticClass.tab2, main.getSupportFragmentManager().findFragmentById(R.id.layout_main));
        TextView tab2 = (TextView) main.findViewById(R.id.txt_tab2);
        // tab_color1 marks the tab that is chosen.
        assertEquals(main.getResources().getColor(R.color.tab_color1), tab2.getCurrentTextColor());
        until(() -> main.scroll.getScrollY() > 0);
    }

    @Test
    public void shopButtonOrdersTheShopItem() {
        until(() -> home.btn_shop.hasOnClickListeners());
        Intent order = clickAndNext(home.btn_shop);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("401", order.getStringExtra("kinddata_id"));
        assertEquals("1", order.getStringExtra("type"));
    }

    @Test
    public void sampleButtonOpensTheSamplesTab() {
        home.btn_sample.performClick();
        ShadowLooper.idleMainLooper();
        assertSame(StaticClass.tab3, main.getSupportFragmentManager().findFragmentById(R.id.layout_main));
        LinearLayout rows = StaticClass.tab3.layout_main;
        // The samples tab fills its rows after a server reply, so the test waits for the row count
        // before comparing the titles in order.
        until(() -> rows.getChildCount() == 3);
        String[] titles = {"老房水电改造案例", "三居室搬家案例", "新房开荒保洁案例"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
    }

    @Test
    public void bottomRowsShowAndOpenTheirPages() {
        until(() -> home.layout_main.getChildCount() == 2);
        Intent page = clickAndNext(home.layout_main.getChildAt(1));
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/page/about"));
    }
}
