/*
 * Signs in before starting the main screen and opens the fourth tab. It checks that the tab shows
 * the user's nickname, that each entry starts its screen or a call, and that the address entry
 * opens the location screen filled with the stored address.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.wellevex.classes.StaticClass;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MyTabTest extends ScreenTestBase {
    MainActivity main;

    @Before
    public void openMyTab() throws Exception {
        // Signing in first makes the fourth tab show the account rather than send the user to the
        // sign-in screen.
        signIn();
        main = startMain();
        main.findViewById(R.id.layout_tab4).performClick();
        ShadowLooper.idleMainLooper();
        // Cleared after setup so that click() reads only the intent its entry started.
        shadowOf(main).clearNextStartedActivities();
    }

    void tap(int entry) {
        StaticClass.tab4.getView().findViewById(entry).performClick();
        ShadowLooper.idleMainLooper();
    }

    Intent click(int entry) {
        tap(entry);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsTheNicknameAndEachEntryStartsItsScreen() {
        assertEquals("测试用户", ((TextView) main.findViewById(R.id.txt_nickname)).getText().toString());
        assertEquals(OrderListActivity.class.getName(), click(R.id.layout_order).getComponent().getClassName());
        assertEquals(CallbackActivity.class.getName(), click(R.id.layout_callback).getComponent().getClassName());
        Intent call = click(R.id.layout_tel);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0532-80001234", call.getDataString());
    }

    @Test
    public void myAddressShowsTheStoredAddress() {
        // Set before the tap so the location screen finds it when it opens.
        StaticClass.address = "山东省青岛市市南区香港中路1号";
        tap(R.id.layout_location);
        LocationActivity location = next(main, LocationActivity.class);
        assertEquals(StaticClass.address, location.edt_location.getText().toString());
    }
}
