/*
 * Runs QQ and Weibo login through their SDKs and reports each outcome as an AuthorizeResult event
 * under AuthorizeNotification. authorize starts the chosen login from the first activity in
 * BaseActivity's stack. Results come back through the SDK listeners, so the hosting activity must
 * forward its onActivityResult here for either SDK to finish. Success events carry the type, open
 * id, token and expiry, while cancel and failure events carry only the type and a fixed message.
 * One lazily built singleton holds the SDK objects and the cached listeners, and it keeps the
 * Weibo SSO handler only while a Weibo login is pending.
 */
package com.telnemex.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.telnemex.common.controller.BaseActivity;
import com.telnemex.common.controller.EventManager;
import com.telnemex.main.MyAppliction;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class AuthorizeAPI {
    private static String TAG = AuthorizeAPI.class.getSimpleName();
    public static final String AuthorizeNotification = "AuthorizeNotification";
    public static final int Type_QQ = 0;
    public static final int Type_Sina = 1;

    private static final String AuthorizeErrorMsg_Cancel = "取消授权";
    private static final String AuthorizeErrorMsg_Failure = "授权失败";

    /**
     * Created only inside this class. success defaults to false, so cancel and failure events
     * differ only by errorMsg.
     */
    public class AuthorizeResult {
        String errorMsg;
        String openId;
        boolean success;
        String token;
        long expirationDate;
        int type;

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getOpenId() {
            return openId;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getToken() {
            return token;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    private static AuthorizeAPI instance;
    private IUiListener mQQAuthorizeListener;
    private WeiboAuthListener mSinaAuthorizeListener;
    /**
     * The Tencent client and the Weibo AuthInfo are built with the application instance when the
     * singleton is first created.
     */
    private Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", MyAppliction.instance);
    /**
     * Set only between a Weibo authorize call and its callback. onActivityResult forwards to it
     * only while it is set.
     */
    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo = new AuthInfo(MyAppliction.instance, "YOUR_WEIBO_APP_KEY", "http://www.redirect.example", null);

    /**
     * Creates the instance on the first call, without any locking.
     */
    public static AuthorizeAPI getInstance() {
        if (instance == null) {
            instance = new AuthorizeAPI();
        }
        return instance;
    }

    private AuthorizeAPI() {

    }

    /**
     * Built once and reused, so the listener passed to login is the same one later given to
     * onActivityResultData.
     */
    private IUiListener getQQAuthorizeListener() {
        if (mQQAuthorizeListener == null) {
            mQQAuthorizeListener = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    try {
                        // A cast or missing-key error is swallowed silently. The session check
                        // below then decides success from whatever state mTencent already holds.
                        JSONObject jsonObject = (JSONObject) o;
                        String token = jsonObject.getString("access_token");
                        String expires = jsonObject.getString("expires_in");
                        String openId = jsonObject.getString("openid");
                        // The stored session is updated only when all three values are non-empty.
                        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                                && !TextUtils.isEmpty(openId)) {
                            mTencent.setAccessToken(token, expires);
                            mTencent.setOpenId(openId);
                        }
                    } catch (Exception e) {
                    }
                    if (mTencent.isSessionValid()) {
                        AuthorizeResult authorizeResult = new AuthorizeResult();
                        authorizeResult.success = true;
                        authorizeResult.type = Type_QQ;
                        authorizeResult.openId = mTencent.getOpenId();
                        authorizeResult.token = mTencent.getAccessToken();
                        authorizeResult.expirationDate = mTencent.getExpiresIn();
                        EventManager.sendEvent(AuthorizeNotification, authorizeResult);
                    } else {
                        sendAuthorizeFailureEvent(Type_QQ);
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    sendAuthorizeFailureEvent(Type_QQ);
                }

                @Override
                public void onCancel() {
                    sendAuthorizeCancelEvent(Type_QQ);
                }
            };
        }
        return mQQAuthorizeListener;
    }

    public WeiboAuthListener getSinaAuthorizeListener() {
        if (mSinaAuthorizeListener == null) {
            mSinaAuthorizeListener = new WeiboAuthListener() {

                @Override
                public void onComplete(Bundle bundle) {
                    try {
                        // Any exception while parsing is reported as a failure. The finally block
                        // clears the SSO handler on every path.
                        Oauth2AccessToken oauth2AccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                        if (oauth2AccessToken.isSessionValid()) {
                            AuthorizeResult authorizeResult = new AuthorizeResult();
                            authorizeResult.success = true;
                            authorizeResult.type = Type_Sina;
                            authorizeResult.openId = oauth2AccessToken.getUid();
                            authorizeResult.token = oauth2AccessToken.getToken();
                            authorizeResult.expirationDate = oauth2AccessToken.getExpiresTime();
                            EventManager.sendEvent(AuthorizeNotification, authorizeResult);
                        } else {
                            sendAuthorizeFailureEvent(Type_Sina);
                        }
                    } catch (Exception e) {
                        sendAuthorizeFailureEvent(Type_Sina);
                    } finally {
                        mSsoHandler = null;
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    sendAuthorizeFailureEvent(Type_Sina);
                    // Clearing the handler stops onActivityResult from forwarding later results to
                    // a login that has already ended.
                    mSsoHandler = null;
                }

                @Override
                public void onCancel() {
                    sendAuthorizeCancelEvent(Type_Sina);
                    mSsoHandler = null;
                }
            };
        }
        return mSinaAuthorizeListener;
    }


    public void authorize(int type) {
        if (type == Type_QQ) {
            // Uses the first activity in BaseActivity.activityStack as the login host. A type
            // other than Type_QQ or Type_Sina does nothing.
            mTencent.login(BaseActivity.activityStack.getFirst(), null, getQQAuthorizeListener());
        } else if (type == Type_Sina) {
            // A new SsoHandler is made for each Weibo login and kept so that onActivityResult can
            // pass the result to it.
            mSsoHandler = new SsoHandler(BaseActivity.activityStack.getFirst(), mAuthInfo);
            mSsoHandler.authorize(getSinaAuthorizeListener());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the QQ login activity
        if (requestCode == 11101) {
            // Routes the QQ result to the same cached listener that login used.
            Tencent.onActivityResultData(requestCode, resultCode, data, getQQAuthorizeListener());
        }
        // Every result is also offered to a pending Weibo handler, whichever request code it has.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }


    /**
     * Cancel and failure events differ only in their message.
     */
    private void sendAuthorizeCancelEvent(int type) {
        AuthorizeResult authorizeResult = new AuthorizeResult();
        authorizeResult.type = type;
        authorizeResult.errorMsg = AuthorizeErrorMsg_Cancel;
        EventManager.sendEvent(AuthorizeNotification, authorizeResult);
    }

    private void sendAuthorizeFailureEvent(int type) {
        AuthorizeResult authorizeResult = new AuthorizeResult();
        authorizeResult.type = type;
        authorizeResult.errorMsg = AuthorizeErrorMsg_Failure;
        EventManager.sendEvent(AuthorizeNotification, authorizeResult);

    }


}
