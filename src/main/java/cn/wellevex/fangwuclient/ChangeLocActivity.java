/*
 * Lets the user pick a position by panning a map under a marker. The marker starts at the shared
 * StaticClass.lat/lng and follows the camera centre. Each time a pan ends, the centre is
 * reverse-geocoded, and a successful result updates StaticClass.city, StaticClass.address and the
 * location label on StaticClass.tab1. Only the confirm button writes the marker position back to
 * StaticClass.lat/lng, so leaving with Back keeps the old coordinates even though city and address
 * may already have changed. The MapView's lifecycle calls are forwarded from the activity's own.
 */
package cn.wellevex.fangwuclient;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.StaticClass;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class ChangeLocActivity extends BaseActivity {
	TextView btn_control;
	ImageView btn_back;
	TextView txt_title;
	MapView mapView;
	AMap aMap;
	Marker marker;
	GeocodeSearch geocodeSearch;

	LatLng loc;
	private String tag = "ChangeLocActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeloc);
		mContext = this;
		btn_back = (ImageView) findViewById(R.id.btn_back);
		txt_title = (TextView) findViewById(R.id.txt_title);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		txt_title.setText("选择位置");
		btn_control = (TextView) findViewById(R.id.btn_control);
		btn_control.setText("确定");
		btn_control.setVisibility(View.VISIBLE);
		btn_control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The marker tracks the camera centre, so this is the last panned position, or the
				// starting coordinates if the map was never moved.
				StaticClass.lat = marker.getPosition().latitude;
				StaticClass.lng = marker.getPosition().longitude;
				finish();
			}
		});
		mapView = (MapView) findViewById(R.id.map);
		// AMap's MapView needs the saved state here, plus the matching onResume, onPause,
		// onSaveInstanceState and onDestroy calls forwarded below.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		LatLng latLng = new LatLng(StaticClass.lat, StaticClass.lng);
		marker = aMap.addMarker(new MarkerOptions().position(latLng).snippet(
				"DefaultMarker"));
		// The camera is centred on the starting point first and then zoomed to level 16.
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition arg0) {
				// While a pan is in progress only the marker moves. Geocoding waits for
				// onCameraChangeFinish, so one query is sent per gesture rather than one for every
				// intermediate position.
				loc = arg0.target;
				marker.setPosition(loc);
			}

			@Override
			public void onCameraChangeFinish(CameraPosition arg0) {
				loc = arg0.target;
				marker.setPosition(loc);
				LatLonPoint latLonPoint = new LatLonPoint(loc.latitude,
						loc.longitude);
				// Searches within 200 metres of the point using AMap coordinates; the result
				// arrives asynchronously in onRegeocodeSearched.
				RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
						GeocodeSearch.AMAP);
				// Relies on geocodeSearch, which is assigned just below, being set before any pan
				// can finish.
				geocodeSearch.getFromLocationAsyn(query);
			}
		});
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch
				.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					@Override
					/**
					 * 逆地理编码回调
					 */
					public void onRegeocodeSearched(RegeocodeResult result,
							int rCode) {
						// Any non-success code, or a result with no formatted address, leaves the
						// shared city, address and label untouched.
						if (rCode == AMapException.CODE_AMAP_SUCCESS) {
							if (result != null
									&& result.getRegeocodeAddress() != null
									&& result.getRegeocodeAddress()
											.getFormatAddress() != null) {
								StaticClass.city = result.getRegeocodeAddress()
										.getCity();
								StaticClass.address = result
										.getRegeocodeAddress()
										.getFormatAddress();
								StaticClass.tab1.txt_loc
										.setText(StaticClass.city);
							}
						}
					}

					@Override
					/**
					 * 地理编码查询回调
					 */
					public void onGeocodeSearched(GeocodeResult result,
							int rCode) {

					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
