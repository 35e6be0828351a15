/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no registry serves. Only the
 * members the app calls; see Tencent.
 */
package com.tencent.tauth;

/**
 * Receives the outcome of a QQ login.
 */
public interface IUiListener {

    /**
     * o is a JSONObject with openid, access_token and expires_in.
     */
    void onComplete(Object o);

    void onError(UiError uiError);

    void onCancel();
}
