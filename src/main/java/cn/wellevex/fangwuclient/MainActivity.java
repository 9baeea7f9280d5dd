/*
 * Hosts the app's four-tab main screen and sets up shared global state. On Android 6.0 and up,
 * launch first secures runtime permissions through EasyPermissions, and only then runs iniData.
 * iniData checks for updates, records the screen size, sends the user to login if needed, starts
 * one location fix, reads the device id and builds the four tab fragments. Those fragments, the
 * location and the device id are kept in StaticClass fields. Tab clicks and gridClick set tabIndex
 * and call iniTab, which swaps the matching fragment into layout_main and highlights its icon and
 * label.
 */
package cn.wellevex.fangwuclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.UpdateClass;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements
        EasyPermissions.PermissionCallbacks {
    /**
     * Label attached to every entry this activity passes to Logs.addLog.
     */
    private String tag = "MainActivity";
    ImageView img_tab1;
    ImageView img_tab2;
    ImageView img_tab3;
    ImageView img_tab4;
    RelativeLayout layout_tab1;
    RelativeLayout layout_tab2;
    RelativeLayout layout_tab3;
    RelativeLayout layout_tab4;
    TextView txt_tab1;
    TextView txt_tab2;
    TextView txt_tab3;
    TextView txt_tab4;
    ScrollView scroll;
    /**
     * Selected tab, 0 to 3 for tab1 to tab4; only iniTab reads it, so set it before calling
     * iniTab.
     */
    int tabIndex = 0;
    /**
     * Saved state from onCreate is kept here because iniData may run later, after the permission
     * reply, and still needs it to restore the tab fragments.
     */
    Bundle bundle;
    /**
     * Request code sent with the permission request; onPermissionsGranted acts only on this code.
     */
    public int permissionCode = 1;
    /**
     * Created only in iniData, so it stays null whenever iniData never ran, for example when
     * permissions are refused.
     */
    AMapLocationClient locationClient =  null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The inherited mContext is set to this activity, and iniData, the dialogs and the tab
        // fragments all use it.
        mContext = this;
        bundle = savedInstanceState;

        // Below Android 6.0 permissions are granted at install time, so there is nothing to ask
        // and setup starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        } else {
            iniData();
        }
    }

    /**
     * 获取权限
     */
    public void requestPermission() {
        // All of these are asked for together. If every one is already held, setup starts now;
        // otherwise EasyPermissions shows the rationale and the system prompt, and the answer
        // comes back through onRequestPermissionsResult to onPermissionsGranted or
        // onPermissionsDenied.
        String[] perms= { Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,Manifest.permission.CHANGE_WIFI_STATE,Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,Manifest.permission.CALL_PHONE} ;
        if (EasyPermissions.hasPermissions(this,perms))
        {
            iniData();
        }
        else
        {
            EasyPermissions.requestPermissions(this,
                    "应用需要进行权限授权",
                    permissionCode,
                    perms);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // EasyPermissions splits the result into granted and denied lists and calls the matching
        // PermissionCallbacks methods below on this activity.
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        //将请求结果传递EasyPermission库处理
        EasyPermissions.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults,
                this);
    }
    @Override
    public void onPermissionsGranted(int requestCode,
                                     List<String> perms) {
        // Only the request made in requestPermission starts iniData, and only once the phone state
        // that iniData reads the device id with is granted too; other request codes are ignored.
        if(requestCode==permissionCode && EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE))
        {
            iniData();
        }
    }
    /**
     * 权限被拒绝时，提示用户去设置界面打开
     */
    @Override
    public void onPermissionsDenied(int requestCode,
                                    List<String> perms) {

        // Cancel only closes the dialog, so the setup in iniData does not run in this launch;
        // Settings leaves the app for its permission page.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("当前应用缺少权限,请去设置界面打开\n"
                + "打开之后按两次返回键可回到该应用");
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                //点击取消以后的逻辑

            }
        });
        builder.setPositiveButton("设置",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //点击设置以后的逻辑
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI names this app, so the system settings open this app's own
                // detail page, where permissions can be switched on.
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Runs once permissions allow. It fills the StaticClass state that the tabs and the location
     * callback read, then wires the tab bar and shows the tab held in tabIndex, which is 0 on a
     * fresh start.
     */
    private void iniData()
    {
        Logs.mContext=mContext;

        // The flag is cleared after the check, so a later run of iniData skips the version check
        // unless something sets StaticClass.isUpdate again.
        if (StaticClass.isUpdate) {
            UpdateClass.CheckVersion(mContext);
            StaticClass.isUpdate = false;
        }

        XiaomiUpdateAgent.update(mContext);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Screen width and height in pixels are stored globally in StaticClass.
        StaticClass.screenWidth = dm.widthPixels;
        StaticClass.screenHeight = dm.heightPixels;

        // With no logged-in user the login screen opens on top, but the setup below still runs, so
        // this activity is ready underneath.
        if(!StaticClass.checkUser())
            startActivity(new Intent(mContext,LoginActivity.class));

        AMapLocationClientOption locationOption = null;

        //声明定位回调监听器
        AMapLocationListener mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // Only a successful fix is used; any other error code shows a failure message and
                // sends nothing to the server.
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    //可在其中解析amapLocation获取相应内容。
                    double lat=amapLocation.getLatitude();
                    double lng = amapLocation.getLongitude();
                    String province = amapLocation.getProvince();
                    String city = amapLocation.getCity();
                    String district = amapLocation.getDistrict();
                    String street = amapLocation.getStreet();
                    String address = amapLocation.getAddress();


                    // The city is shown in the first tab's location label, and the coordinates,
                    // city and address are stored in StaticClass for shared use.
                    StaticClass.tab1.txt_loc.setText(city);
                    StaticClass.lat=lat;
                    StaticClass.lng=lng;
                    StaticClass.city=city;
                    StaticClass.address=address;

                    showProgressDialog(mContext,"正在加载");

                    try {
                        // The token is refreshed before it is read. The device id is sent as flag,
                        // along with the coordinates and every address part, to the DeviceLocation
                        // service.
                        StaticClass.iniToken();

                        String token = StaticClass.token;
                        String flag=StaticClass.imei;

                        JSONObject json = new JSONObject();
                        json.put("token", token);
                        json.put("flag", flag);
                        json.put("latitude", lat);
                        json.put("longitude", lng);
                        json.put("province", province);
                        json.put("city", city);
                        json.put("district", district);
                        json.put("street", street);
                        json.put("address", address);

                        String result = StaticClass.LoadDataByService("DeviceLocation", "param", json.toString());
                        JSONObject jsonObj = new JSONObject(result);
                        String result_code = jsonObj.getString("result");
                        if (result_code.equalsIgnoreCase("success")) {

                        }
                        else {

                        }
                    } catch (Exception e) {
                        // A failed request or an unreadable reply is only logged; the progress
                        // dialog is still closed after the catch.
                        Logs.addLog(tag, e);
                    }

                    dismissProgressDialog();

                } else {
                    //定位失败
                    MessageBox("定位失败");
                }
            }


        };


        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        locationClient.setLocationListener(mLocationListener);

        // setOnceLocation(true) makes the client deliver one fix and then stop, so the listener
        // runs once per startLocation call. setNeedAddress fills the province, city, district,
        // street and address that the listener sends.
        locationOption = new AMapLocationClientOption();
        //获取一次定位结果：
        //该方法默认为false。
        locationOption.setOnceLocation(true);
        //设置是否返回地址信息（默认返回地址信息）
        locationOption.setNeedAddress(true);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.stopLocation();
        // stopLocation is called just before this, so the start always begins from a stopped
        // client.
        locationClient.startLocation();

        StaticClass.stHelper = new SettingHelper(mContext);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Stored in StaticClass.imei, which the location callback reads as flag when the fix
        // arrives.
        StaticClass.imei=  telephonyManager.getDeviceId();

        // On recreation the tab that was on show is taken back from the saved state under the key
        // onSaveInstanceState put it under; the others are made anew.
        if (bundle != null && bundle.containsKey("Tab1Activity"))
            StaticClass.tab1 = (Tab1Activity) getSupportFragmentManager().getFragment(bundle, "Tab1Activity");
        else
            StaticClass.tab1 = new Tab1Activity();
        if (bundle != null && bundle.containsKey("Tab2Activity"))
            StaticClass.tab2 = (Tab2Activity) getSupportFragmentManager().getFragment(bundle, "Tab2Activity");
        else
            StaticClass.tab2 = new Tab2Activity();
        if (bundle != null && bundle.containsKey("Tab3Activity"))
            StaticClass.tab3 = (Tab3Activity) getSupportFragmentManager().getFragment(bundle, "Tab3Activity");
        else
            StaticClass.tab3 = new Tab3Activity();
        if (bundle != null && bundle.containsKey("Tab4Activity"))
            StaticClass.tab4 = (Tab4Activity) getSupportFragmentManager().getFragment(bundle, "Tab4Activity");
        else
            StaticClass.tab4 = new Tab4Activity();

        // Every tab, whether restored or new, gets this activity as its context.
        StaticClass.tab1.mContext=mContext;
        StaticClass.tab2.mContext=mContext;
        StaticClass.tab3.mContext=mContext;
        StaticClass.tab4.mContext=mContext;

        layout_tab1 = (RelativeLayout) findViewById(R.id.layout_tab1);
        layout_tab2 = (RelativeLayout) findViewById(R.id.layout_tab2);
        layout_tab3 = (RelativeLayout) findViewById(R.id.layout_tab3);
        layout_tab4 = (RelativeLayout) findViewById(R.id.layout_tab4);
        img_tab1 = (ImageView) findViewById(R.id.img_tab1);
        img_tab2 = (ImageView) findViewById(R.id.img_tab2);
        img_tab3 = (ImageView) findViewById(R.id.img_tab3);
        img_tab4 = (ImageView) findViewById(R.id.img_tab4);
        txt_tab1 = (TextView) findViewById(R.id.txt_tab1);
        txt_tab2 = (TextView) findViewById(R.id.txt_tab2);
        txt_tab3 = (TextView) findViewById(R.id.txt_tab3);
        txt_tab4 = (TextView) findViewById(R.id.txt_tab4);
        // Each tab button only sets its index, 0 to 3, and leaves the switch to iniTab.
        layout_tab1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tabIndex = 0;
                iniTab();
            }
        });
        layout_tab2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tabIndex = 1;
                iniTab();
            }
        });
        layout_tab3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tabIndex = 2;
                iniTab();
            }
        });
        layout_tab4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tabIndex = 3;
                iniTab();
            }
        });

        scroll=(ScrollView)findViewById(R.id.scroll);
        // Shows the tab in tabIndex, which is 0 after a fresh start.
        iniTab();
    }
    /**
     * Switches to the second tab, then stores kind_id on that tab's fragment through
     * StaticClass.tab2.
     */
    public void gridClick(String kind_id)
    {
        tabIndex = 1;
        iniTab();
        StaticClass.tab2.kind_id=kind_id;
    }
    /**
     * Each case gives one tab its selected icon (_1) and color tab_color1, gives the other three
     * their _0 icon and tab_color0, and replaces the content of layout_main with that tab's
     * fragment. A tabIndex outside 0 to 3 changes nothing. Example: tabIndex 2 lights tab3_1 and
     * shows StaticClass.tab3.
     */
    public void iniTab() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        switch (tabIndex) {
            case 0:
                img_tab1.setImageResource(R.mipmap.tab1_1);
                img_tab2.setImageResource(R.mipmap.tab2_0);
                img_tab3.setImageResource(R.mipmap.tab3_0);
                img_tab4.setImageResource(R.mipmap.tab4_0);
                txt_tab1.setTextColor(getResources().getColor(R.color.tab_color1));
                txt_tab2.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab3.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab4.setTextColor(getResources().getColor(R.color.tab_color0));
                transaction.replace(R.id.layout_main, StaticClass.tab1).commit();
                break;
            case 1:
                img_tab1.setImageResource(R.mipmap.tab1_0);
                img_tab2.setImageResource(R.mipmap.tab2_1);
                img_tab3.setImageResource(R.mipmap.tab3_0);
                img_tab4.setImageResource(R.mipmap.tab4_0);
                txt_tab1.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab2.setTextColor(getResources().getColor(R.color.tab_color1));
                txt_tab3.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab4.setTextColor(getResources().getColor(R.color.tab_color0));
                transaction.replace(R.id.layout_main, StaticClass.tab2).commit();
                break;
            case 2:
                img_tab1.setImageResource(R.mipmap.tab1_0);
                img_tab2.setImageResource(R.mipmap.tab2_0);
                img_tab3.setImageResource(R.mipmap.tab3_1);
                img_tab4.setImageResource(R.mipmap.tab4_0);
                txt_tab1.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab2.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab3.setTextColor(getResources().getColor(R.color.tab_color1));
                txt_tab4.setTextColor(getResources().getColor(R.color.tab_color0));
                transaction.replace(R.id.layout_main, StaticClass.tab3).commit();
                break;
            case 3:
                // The fourth tab needs a logged-in user. Without one the login screen opens, and
                // the icons, colors and shown fragment stay as they were.
                if(!StaticClass.checkUser()) {
                    startActivity(new Intent(mContext,LoginActivity.class));
                    return;
                }
                img_tab1.setImageResource(R.mipmap.tab1_0);
                img_tab2.setImageResource(R.mipmap.tab2_0);
                img_tab3.setImageResource(R.mipmap.tab3_0);
                img_tab4.setImageResource(R.mipmap.tab4_1);
                txt_tab1.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab2.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab3.setTextColor(getResources().getColor(R.color.tab_color0));
                txt_tab4.setTextColor(getResources().getColor(R.color.tab_color1));
                transaction.replace(R.id.layout_main, StaticClass.tab4).commit();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when iniData never ran; otherwise it is released together with the
        // activity.
        if (locationClient != null) locationClient.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab on show is in the FragmentManager, since iniTab replaces the others.
        FragmentManager fm = getSupportFragmentManager();
        if (StaticClass.tab1 != null && StaticClass.tab1.isAdded())
            fm.putFragment(outState, "Tab1Activity", StaticClass.tab1);
        if (StaticClass.tab2 != null && StaticClass.tab2.isAdded())
            fm.putFragment(outState, "Tab2Activity", StaticClass.tab2);
        if (StaticClass.tab3 != null && StaticClass.tab3.isAdded())
            fm.putFragment(outState, "Tab3Activity", StaticClass.tab3);
        if (StaticClass.tab4 != null && StaticClass.tab4.isAdded())
            fm.putFragment(outState, "Tab4Activity", StaticClass.tab4);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the screen directly; it asks for confirmation first.
        dialog();// 退出程序提示
    }




    /**
     * Confirm finishes this activity and ends the process; cancel just closes the dialog and the
     * app stays on this screen.
     */
    protected void dialog() {  // 退出APP对话框退出APP，不是回退桌面
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivity.this.finish();
                        System.exit(1);
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
