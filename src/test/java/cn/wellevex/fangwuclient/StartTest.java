package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ScreenTestBase {
    @Test
    public void gateGoesOnToSplashThenMain() {
        NetActivity net = Robolectric.setupActivity(NetActivity.class);
        net.findViewById(R.id.btn_net).performClick();
        FirstActivity first = next(net, FirstActivity.class);
        assertTrue(net.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gateWithoutNetworkStays() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NetActivity net = Robolectric.setupActivity(NetActivity.class);
        net.findViewById(R.id.btn_net).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(net).getNextStartedActivity());
        assertFalse(net.isFinishing());
    }
}
