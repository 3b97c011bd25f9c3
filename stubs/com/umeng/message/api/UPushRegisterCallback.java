// STAND-IN, not the Umeng SDK: the served Umeng push 6.0.1 (com.umeng.umsdk:push) has no
// com.umeng.message.api.UPushRegisterCallback. This is a plain stand-in for that interface only,
// with the two callbacks the app implements. It extends the served IUmengRegisterCallback, so a
// callback written against it is accepted by the real PushAgent.register(...) of 6.0.1.
package com.umeng.message.api;

import com.umeng.message.IUmengRegisterCallback;

public interface UPushRegisterCallback extends IUmengRegisterCallback {
    /** The device token from a successful registration. */
    @Override
    void onSuccess(String deviceToken);

    /** A failed registration: the SDK's error code and description. */
    @Override
    void onFailure(String errCode, String errDesc);
}
