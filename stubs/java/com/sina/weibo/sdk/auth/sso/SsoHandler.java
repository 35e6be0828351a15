/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves. It is not a
 * sign-in service: authorize() answers the listener on the main looper with the outcome named by
 * nextOutcome, so that AuthorizeAPI's success, cancel and failure paths can each be run. Only the
 * members the app calls.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

/**
 * Runs one Weibo login for an activity.
 */
public class SsoHandler {

    /**
     * Test switch: what the next authorize() reports, "complete" (the default), "cancel" or
     * "error".
     */
    public static String nextOutcome = "complete";

    /**
     * Lifetime, in seconds, of the tokens that authorize() hands out.
     */
    private static final long EXPIRES_IN = 30L * 24 * 3600;

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /**
     * On complete the listener gets uid (a number, the same for the same app key and package, so
     * a later login finds the same account), a fresh access_token and expires_in (seconds, as
     * text).
     */
    public void authorize(final WeiboAuthListener listener) {
        final String outcome = nextOutcome;
        final String seed = authInfo.getAppKey() + "/" + activity.getPackageName();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("cancel".equals(outcome)) {
                    listener.onCancel();
                } else if ("error".equals(outcome)) {
                    listener.onWeiboException(new WeiboException("Weibo login failed"));
                } else {
                    Bundle bundle = new Bundle();
                    long uid = UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
                    bundle.putString("uid", String.valueOf(uid));
                    bundle.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
                    bundle.putString("expires_in", String.valueOf(EXPIRES_IN));
                    listener.onComplete(bundle);
                }
            }
        });
    }

    /**
     * authorize() starts no Weibo activity and answers its listener itself, so no result of this
     * SDK's own ever arrives here; other results are not for it.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
