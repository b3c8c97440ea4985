/*
 * Loads a URL into a WebView that fills the fragment. The URL comes from getUrl, which reads the
 * newInstance argument; subclasses such as WebChatScreen override it and need no arguments.
 */
package com.jaltatec.wasel.ui.home.more.webpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.BaseFragment;

/**
 * A web page inside the app.
 */
public class WebPageFragment extends BaseFragment {
    private static final String ARG_URL = "url";

    public static WebPageFragment newInstance(String url) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    protected String getUrl() {
        return getArguments().getString(ARG_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_web, container, false);
        // A plain WebViewClient keeps pages the user follows inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl());
        return webView;
    }
}
