/*
 * Checks that confirming on the location screen writes the map's current centre and the geocoded
 * city and address into StaticClass, then closes the screen.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.wellevex.classes.StaticClass;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ChangeLocTest extends ScreenTestBase {
    @Test
    public void confirmKeepsThePointUnderTheMarker() {
        StaticClass.lat = 36.06;
        StaticClass.lng = 120.38;
        ChangeLocActivity loc = open(ChangeLocActivity.class, new Intent(app, ChangeLocActivity.class));
        // Moves the map from the start point 36.06, 120.38 to 36.10, 120.45; idling the main
        // looper lets the camera change be handled before the confirm click.
        loc.aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(36.10, 120.45)));
        ShadowLooper.idleMainLooper();
        // The geocoding of the chosen point set these.
        StaticClass.city = "青岛市";
        StaticClass.address = "山东省青岛市崂山区";
        loc.btn_control.performClick();
        assertEquals(36.10, StaticClass.lat, 0.001);
        assertEquals(120.45, StaticClass.lng, 0.001);
        assertEquals("青岛市", StaticClass.city);
        assertEquals("山东省青岛市崂山区", StaticClass.address);
        assertTrue(loc.isFinishing());
    }
}
