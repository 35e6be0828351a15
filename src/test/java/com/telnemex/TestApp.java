package com.telnemex;

import com.facebook.soloader.SoLoader;
import com.telnemex.common.CommonDefine;
import com.telnemex.main.MyAppliction;

import apiserver.ApiServer;

/**
 * The app as Robolectric hosts it: a fresh API server replacement from stubs/ runs on a free local
 * port that CommonDefine.APIHOST and the JVM's http proxy (the Qiniu upload host) point at, and
 * Fresco's SoLoader runs in test mode, as the JVM has no native libraries of the app.
 */
public class TestApp extends MyAppliction {

    public static ApiServer server;

    @Override
    public void onCreate() {
        // A new server for each test (Robolectric makes the application anew for each), so
        // every test starts from the seed data.
        if (server != null) {
            server.stop();
        }
        server = ApiServer.start(0, "stubs/data");
        CommonDefine.APIHOST = server.getBaseUrl();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
