// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served: the answer a
// handler gives; it is delivered to the page's callback.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
