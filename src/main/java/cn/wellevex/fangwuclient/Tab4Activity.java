/*
 * Builds the My tab from StaticClass's user fields when the view is created. It sets the nickname
 * text and loads the head image with Glide when headimg is set. It wires three rows that each
 * start a screen through open, and a row that calls the service number. The fields are read only
 * in onCreateView, so a change in StaticClass shows only after the view is created again.
 */
package cn.wellevex.fangwuclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseFragment;
import cn.wellevex.classes.StaticClass;

import com.bumptech.glide.Glide;

/**
 * My tab, shown to a signed-in user: head image and nickname, my orders, my address, feedback
 * and a call to the service number.
 */
public class Tab4Activity extends BaseFragment {

    ImageView img_head;
    TextView txt_nickname;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.activity_tab4, container, false);

        img_head = (ImageView) view.findViewById(R.id.img_head);
        txt_nickname = (TextView) view.findViewById(R.id.txt_nickname);
        txt_nickname.setText(StaticClass.nickname);
        // An empty headimg leaves the layout's own picture in place.
        if (!StaticClass.headimg.equalsIgnoreCase(""))
            Glide.with(mContext).load(StaticClass.headimg).into(img_head);

        open(view, R.id.layout_order, OrderListActivity.class);
        open(view, R.id.layout_location, LocationActivity.class);
        open(view, R.id.layout_callback, CallbackActivity.class);
        view.findViewById(R.id.layout_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once instead of opening the dialer, and it needs the
                // CALL_PHONE permission.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + StaticClass.systel)));
            }
        });
        return view;
    }

    private void open(View view, int id, final Class<?> screen) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, screen));
            }
        });
    }
}
