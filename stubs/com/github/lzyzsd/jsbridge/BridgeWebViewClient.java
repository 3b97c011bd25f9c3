// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served: the client
// puts the bridge's page side (window.WebViewJavascriptBridge) into each page once it has loaded,
// as the library does.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (webView != null) {
            webView.loadBridgeScript();
        }
    }
}
