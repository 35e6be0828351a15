/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves. Only the members
 * the app calls; see sso.SsoHandler.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Receives the outcome of a Weibo login.
 */
public interface WeiboAuthListener {

    /**
     * bundle holds uid, access_token and expires_in; read it with Oauth2AccessToken.parseAccessToken.
     */
    void onComplete(Bundle bundle);

    void onWeiboException(WeiboException e);

    void onCancel();
}
