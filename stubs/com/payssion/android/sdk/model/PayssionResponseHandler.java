// Stand-in for the Payssion SDK (com.payssion.android.sdk), which is not served: the callback
// interface that the app's Payssion handlers implement (start, finish, success, error).
package com.payssion.android.sdk.model;

public interface PayssionResponseHandler {
    void onStart();

    void onFinish();

    void onSuccess(PayssionResponse response);

    void onError(int statusCode, String message, Throwable e);
}
