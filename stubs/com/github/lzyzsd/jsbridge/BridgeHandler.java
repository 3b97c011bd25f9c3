// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served: a handler the
// app registers under a name; the page calls it through window.WebViewJavascriptBridge.callHandler.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
