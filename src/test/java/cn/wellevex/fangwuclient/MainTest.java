/*
 * Starts MainActivity in several situations and checks what follows. With all permissions granted
 * it sets up the tabs and sends a signed-out user to sign in, and denied permissions lead to a
 * dialog that opens the app's settings. Rotations keep the tabs working, and back asks before
 * quitting. An older installed version is offered a download, and a simulated location fix reaches
 * the server. Most tests begin with startMain, which grants ScreenTestBase's permission list
 * before setup.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.wellevex.classes.StaticClass;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainTest extends ScreenTestBase {
    @Test
    public void grantedSetsUpTheTabsAndAsksToSignIn() {
        MainActivity main = startMain();
        // The base leaves userid at 0, so the first screen started is the sign-in screen.
        next(main, LoginActivity.class);
        assertNotNull(StaticClass.tab4);
        // tab1's grid is filled from the server through a worker thread and may still be null at
        // first; four entries are expected.
        until(() -> StaticClass.tab1.layout_grid != null && StaticClass.tab1.layout_grid.getChildCount() == 4);
        TextView tab1 = (TextView) main.findViewById(R.id.txt_tab1);
        assertEquals(main.getResources().getColor(R.color.tab_color1), tab1.getCurrentTextColor());
    }

    @Test
    public void turningThePhoneKeepsTheTabsWorking() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Built through a controller rather than startMain, so that the same screen can be
        // recreated.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        turn(screen);
        screen.get().findViewById(R.id.layout_tab2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(StaticClass.tab2.isAdded());
        turn(screen);
        screen.get().findViewById(R.id.layout_tab1).performClick();
        ShadowLooper.idleMainLooper();
        until(() -> StaticClass.tab1.isAdded() && StaticClass.tab1.layout_grid.getChildCount() == 4);
    }

    /**
     * Turns the phone once the app's worker threads have posted all they had. A device runs those
     * posts before the turn; Robolectric's recreate would run them on the destroyed screen.
     */
    private static void turn(ActivityController<MainActivity> screen) {
        until(ScreenTestBase::workersDone);
        ShadowLooper.idleMainLooper();
        screen.recreate();
    }

    @Test
    public void deniedShowsTheDialogLeadingToSettings() {
        // No permissions are granted, and the result callback is called by hand with every entry
        // denied, as the system would deliver it.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        int[] denied = new int[PERMISSIONS.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Cleared so the settings intent is the next one read below.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(main.permissionCode, PERMISSIONS, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("当前应用缺少权限"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeniedPhoneStateAsksForSettingsInsteadOfSettingUp() {
        // Every permission but READ_PHONE_STATE is granted, and the TelephonyManager shadow
        // refuses it too.
        String[] others = Arrays.stream(PERMISSIONS).filter(p -> !p.equals(Manifest.permission.READ_PHONE_STATE)).toArray(String[]::new);
        shadowOf(app).grantPermissions(others);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        int[] results = new int[PERMISSIONS.length];
        // The array starts as zeros, which is PERMISSION_GRANTED, so only the phone-state entry
        // reports a denial.
        results[Arrays.asList(PERMISSIONS).indexOf(Manifest.permission.READ_PHONE_STATE)] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(main.permissionCode, PERMISSIONS, results);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("当前应用缺少权限"));
        // A null location client shows that the screen did not go on to set up.
        assertNull(main.locationClient);
    }

    @Test
    public void fourthTabAsksASignedOutUserToSignIn() {
        MainActivity main = startMain();
        // Drops the sign-in screen that startMain already opened, so the next intent is the one
        // the fourth tab starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.layout_tab4).performClick();
        next(main, LoginActivity.class);
    }

    @Test
    public void backAsksBeforeQuitting() {
        MainActivity main = startMain();
        main.onBackPressed();
        AlertDialog dialog = shownDialog("提示");
        assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog, and the screen must stay open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aNewerVersionIsOffered() {
        // The installed version code is set to 0 before MainActivity starts, so the version the
        // server reports is expected to count as newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        MainActivity main = startMain();
        AlertDialog dialog = shownDialog("发现新版本");
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith("/page/download"));
    }

    @Test
    public void aLocationFixReachesTheServer() throws Exception {
        startMain();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // A fix is fed every 200 ms, up to 50 times or about ten seconds, until the server holds a
        // location. The real sleep lets worker threads post, and the looper is advanced by the
        // same time so timed callbacks come due.
        for (int i = 0; i < 50 && server.locations().isEmpty(); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(36.07);
            fix.setLongitude(120.38);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            Thread.sleep(200);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        Map<String, String> stored = server.locations().get(0);
        assertEquals(36.07, Double.parseDouble(stored.get("latitude")), 0.01);
        assertEquals(120.38, Double.parseDouble(stored.get("longitude")), 0.01);
        assertEquals(36.07, StaticClass.lat, 0.01);
        // The city is expected to stay as empty as the base set it.
        assertEquals("", StaticClass.city);
    }
}
