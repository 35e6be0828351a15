/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no registry serves. Only the
 * members the app calls; see Tencent.
 */
package com.tencent.tauth;

/**
 * Why a QQ login failed.
 */
public class UiError {
}
