/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no registry serves. It is not a
 * sign-in service: login() answers the listener on the main looper with the outcome named by
 * nextOutcome, so that AuthorizeAPI's success, cancel and failure paths can each be run. Only the
 * members the app calls.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * One QQ session for an app id: login, then the token and openid kept here.
 */
public class Tencent {

    /**
     * Test switch: what the next login() reports, "complete" (the default), "cancel" or "error".
     */
    public static String nextOutcome = "complete";

    /**
     * Lifetime, in seconds, of the tokens that login() hands out.
     */
    private static final long EXPIRES_IN = 90L * 24 * 3600;

    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresTime;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * On complete the listener gets openid (the same for the same app id and package, so a later
     * login finds the same account), a fresh access_token and expires_in (seconds, as text).
     */
    public void login(final Activity activity, String scope, final IUiListener listener) {
        final String outcome = nextOutcome;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("cancel".equals(outcome)) {
                    listener.onCancel();
                } else if ("error".equals(outcome)) {
                    listener.onError(new UiError());
                } else {
                    JSONObject o = new JSONObject();
                    try {
                        String id = UUID.nameUUIDFromBytes((appId + "/" + activity.getPackageName()).getBytes("UTF-8")).toString();
                        o.put("openid", id.replace("-", "").toUpperCase());
                        o.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                        o.put("expires_in", String.valueOf(EXPIRES_IN));
                    } catch (Exception e) {
                        listener.onError(new UiError());
                        return;
                    }
                    listener.onComplete(o);
                }
            }
        });
    }

    /**
     * login() starts no login activity and answers its listener itself, so no result of this SDK's
     * own ever arrives here; other results are not for it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /**
     * expiresIn is the lifetime in seconds from now.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresTime;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * When the token expires, in epoch milliseconds.
     */
    public long getExpiresIn() {
        return expiresTime;
    }
}
