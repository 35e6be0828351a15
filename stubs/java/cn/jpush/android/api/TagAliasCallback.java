/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api), which no registry serves. Only the
 * members the app calls; see JPushInterface.
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * Told the outcome of setting an alias: code 0 is success.
 */
public interface TagAliasCallback {

    void gotResult(int code, String alias, Set<String> tags);
}
