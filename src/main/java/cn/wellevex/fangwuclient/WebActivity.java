/*
 * Loads the page in the url extra into a WebView with JavaScript on, and titles the screen with
 * the page's title each time a page finishes loading; the back button closes the screen.
 */
package cn.wellevex.fangwuclient;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;

/**
 * Shows the page of the "url" extra: slides, bottom rows and pay pages.
 */
public class WebActivity extends BaseActivity {
    ImageView btn_back;
    TextView txt_title;
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mContext = this;

        btn_back = (ImageView) findViewById(R.id.btn_back);
        txt_title = (TextView) findViewById(R.id.txt_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dash stays until the first page has finished loading.
        txt_title.setText("-");

        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in another browser.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                txt_title.setText(view.getTitle());
            }
        });
        // The home tab tests read this load back through getLastLoadedUrl.
        webview.loadUrl(getIntent().getStringExtra("url"));
    }
}
