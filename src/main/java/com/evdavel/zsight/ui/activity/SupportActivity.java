/*
 * Shows a help page in a WebView, choosing one of two help addresses by whether the app language
 * is Chinese and loading it without cache. A progress bar stands in for the page while it loads.
 * onCreate and onPageStarted show the bar, and onPageFinished swaps in the WebView. onStop hides
 * the WebView, and onResume reveals it again if the bar is not showing. onDestroy destroys the
 * WebView and drops the view references.
 */
package com.evdavel.zsight.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.Utils;

/**
 * @Description:帮助与支持
 */
public class SupportActivity extends BaseActivity {

    private View mLayout;
    private WebView mWebView;
    private ProgressBar mLoading;

    @Override
    public void doOnChange(boolean selfChange) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate. initView uses backBtn from BaseActivity, so
        // that field must be set by the time super.onCreate returns.
        setContentView(R.layout.activity_support);
        super.onCreate(savedInstanceState);

        initView();
        mWebView = (WebView) findViewById(R.id.wv_support);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mLoading = (ProgressBar) findViewById(R.id.pbar_loading);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoading.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoading.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });
        // getLanguageEnv must return non-null here because equals is called on its result; any
        // value other than "zh" gets the non-Chinese help page.
        if(Utils.getLanguageEnv().equals("zh")) {
            mWebView.loadUrl("http://www.vendor-cn.example/help_list_android");
        }else {
            mWebView.loadUrl("http://www.vendor.example/help_list_android");
        }
        // These run after loadUrl, so the page stays hidden behind the progress bar until
        // onPageFinished makes it visible.
        mLoading.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    @Override
    public void doOnReceive(Context context, Intent intent) {
    }

    @Override
    public void doHandlerMessage(Message msg) {
    }

    private void initView() {
        setTitleStatus(R.id.back, View.VISIBLE);
        setTitleStatus(R.id.title_right_button, View.INVISIBLE);
        setTitleContent(R.string.support);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // isShown is false when the bar is hidden, so a page that finished loading before onStop
        // is shown again. While a page is still loading, the WebView stays hidden until
        // onPageFinished.
        if(!mLoading.isShown() && mWebView.getVisibility() != View.VISIBLE) {
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        mWebView.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mLoading = null;
        if(mLayout instanceof LinearLayout) {
            ((LinearLayout)mLayout).removeAllViews();
        }
        if(mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mWebView = null;
        mLayout = null;
        super.onDestroy();
    }
}
