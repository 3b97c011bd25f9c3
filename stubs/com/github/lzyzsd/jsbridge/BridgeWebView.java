// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served. A WebView
// with a message bridge between the page and the app, with the library's page-side API
// (window.WebViewJavascriptBridge: callHandler, registerHandler, init and the
// WebViewJavascriptBridgeReady event). Instead of the library's yy:// URLs, the page side talks to
// the app through a JavaScript interface object; handlers run and callbacks answer on the main
// thread. Only the members the app calls are here.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    /** The name of the JavaScript interface object the page side calls. */
    public static final String JS_INTERFACE_NAME = "WebViewJavascriptBridgeNative";

    static final String BRIDGE_SCRIPT = "(function() {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var nativeBridge = window." + JS_INTERFACE_NAME + ";"
            + "var callbacks = {}; var handlers = {}; var defaultHandler = null; var uid = 1;"
            + "function toText(d) { return (d === undefined || d === null) ? null : (typeof d === 'string' ? d : JSON.stringify(d)); }"
            + "function callHandler(name, data, callback) {"
            + "  var id = null;"
            + "  if (callback) { id = 'cb_' + (uid++) + '_' + new Date().getTime(); callbacks[id] = callback; }"
            + "  nativeBridge.send(name, toText(data), id);"
            + "}"
            + "function registerHandler(name, handler) { handlers[name] = handler; }"
            + "function init(handler) { defaultHandler = handler; }"
            + "function _handleMessageFromNative(json) {"
            + "  var message = JSON.parse(json);"
            + "  if (message.responseId) {"
            + "    var callback = callbacks[message.responseId];"
            + "    if (callback) { delete callbacks[message.responseId]; callback(message.responseData); }"
            + "    return;"
            + "  }"
            + "  var handler = handlers[message.handlerName] || defaultHandler;"
            + "  var respond = function(d) { if (message.callbackId) { nativeBridge.response(message.callbackId, toText(d)); } };"
            + "  if (handler) { handler(message.data, respond); }"
            + "}"
            + "window.WebViewJavascriptBridge = { init: init, callHandler: callHandler,"
            + "  registerHandler: registerHandler, _handleMessageFromNative: _handleMessageFromNative };"
            + "var event = document.createEvent('Events'); event.initEvent('WebViewJavascriptBridgeReady');"
            + "event.bridge = window.WebViewJavascriptBridge; document.dispatchEvent(event);"
            + "})();";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
        addJavascriptInterface(new PageBridge(), JS_INTERFACE_NAME);
    }

    /** Handlers the page calls by name; a later registration under the same name replaces it. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    /** Calls a handler the page registered; its answer goes to callBack. */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            if (data != null) {
                message.put("data", data);
            }
            if (callBack != null) {
                String callbackId = "JAVA_CB_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            return;
        }
        dispatchToPage(message);
    }

    /** Puts the page side of the bridge into the loaded page. */
    void loadBridgeScript() {
        evaluateJavascript("javascript:" + BRIDGE_SCRIPT, null);
    }

    private void dispatchToPage(JSONObject message) {
        final String script = "javascript:WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ");";
        runOnMain(() -> evaluateJavascript(script, null));
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /** What the page side calls; the page calls it off the main thread. */
    public class PageBridge {
        /** The page calls the app's handler handlerName; callbackId names the page's callback, or is null. */
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            runOnMain(() -> {
                BridgeHandler handler = messageHandlers.get(handlerName);
                if (handler == null) {
                    return;
                }
                handler.handler(data, responseData -> {
                    if (callbackId == null) {
                        return;
                    }
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        if (responseData != null) {
                            response.put("responseData", responseData);
                        }
                    } catch (JSONException e) {
                        return;
                    }
                    dispatchToPage(response);
                });
            });
        }

        /** The page answers a call the app made through callHandler. */
        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            runOnMain(() -> {
                CallBackFunction callBack = responseCallbacks.remove(callbackId);
                if (callBack != null) {
                    callBack.onCallBack(data);
                }
            });
        }
    }
}
