/*
 * Shows a bundled HTML "about" page in a WebView, picking the asset file by the device language,
 * with a progress bar shown in its place until the page finishes loading. onCreateView wires the
 * views and the loading listener, onActivityCreated starts the load, and onStop/onResume hide and
 * restore the page. onDestroy tears down the WebView and drops every view reference.
 */
package com.evdavel.zsight.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evdavel.zsight.activity.R;

import java.util.Locale;

/**********************************************************
 * 功能描述：关于
 **********************************************************/
public class AboutFragment extends Fragment
{
    /** 布局对象 */
    private View mLayout;

    /** 网页 */
    private WebView mWebView;

    /** 加载提示 */
    private ProgressBar mLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated layout is kept and reused when the view is recreated, but the views and
        // listener below are looked up and attached again each time.
        if (mLayout == null)
        {
            // Inflating with no parent leaves the root without layout params, so match-parent
            // params are set by hand on the next line.
            mLayout = inflater.inflate(R.layout.about, null);
            mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mWebView = (WebView) mLayout.findViewById(R.id.about);
        mLoading = (ProgressBar) mLayout.findViewById(R.id.about_loading);

        // 设置网页为utf-8的编码
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // 由被点击连接打开
        mWebView.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                // A finished load swaps the spinner for the page.
                mLoading.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // 显示加载
                mLoading.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });
        // Starts with only the spinner visible, so a half-loaded page is never shown.
        mLoading.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The language must be exactly "zh" (any case), while any language code containing "es"
        // selects the Spanish page; for example "fr" falls through to about.html.
        if (language.equalsIgnoreCase("zh"))
        {
            mWebView.loadUrl("file:///android_asset/about_zh.html");
        }
        else if (language.contains("es"))
        {
            mWebView.loadUrl("file:///android_asset/about_es.html");
        }
        else
        {
            mWebView.loadUrl("file:///android_asset/about.html");
        }
    }

    @Override
    public void onResume()
    {
        // Brings back the WebView that onStop hid, but only if the spinner is no longer shown,
        // meaning the page has already finished loading.
        if (!mLoading.isShown() && mWebView.getVisibility() != View.VISIBLE)
        {
            mWebView.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onStop()
    {
        mWebView.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        mLoading = null;
        // Detaches the children from the root layout before the WebView is destroyed.
        if (mLayout instanceof LinearLayout)
        {
            ((LinearLayout) mLayout).removeAllViews();
        }
        if (mWebView != null)
        {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mWebView = null;
        mLayout = null;
        super.onDestroy();
    }
}
