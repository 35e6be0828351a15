/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api), which no registry serves. It is not a
 * push service: it records the alias the app sets and reports success. Only the members the app
 * calls.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * Push registration for this device.
 */
public class JPushInterface {

    /**
     * The alias last set; "" once cleared, null before any call. Tests read it.
     */
    public static volatile String alias;

    /**
     * Nothing to start: the stand-in keeps no connection.
     */
    public static void init(Context context) {
    }

    /**
     * Records alias ("" clears it) and calls back with code 0 at once.
     */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        JPushInterface.alias = alias;
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }
}
