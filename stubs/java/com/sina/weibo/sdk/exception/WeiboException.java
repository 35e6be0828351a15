/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves. Only the members
 * the app calls; see sso.SsoHandler.
 */
package com.sina.weibo.sdk.exception;

/**
 * A failed Weibo call.
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
