package com.telnemex.common;

import android.graphics.Bitmap;

/**
 * App-wide settings and the shared icons. The icons are decoded once by MyAppliction.onCreate.
 */
public class CommonDefine {

    /**
     * Base url of the API server. Not final, so a run or a test can point it at the server's
     * actual port; the system property "telnemex.apihost" sets it at start.
     */
    public static String APIHOST = System.getProperty("telnemex.apihost", "http://localhost:8080");

    public static Bitmap TopicLikeIcon;
    public static Bitmap TopicLikedIcon;
    public static Bitmap TopicCommentIcon;
    public static Bitmap TopicForwardIcon;
    public static Bitmap TopicPlayIcon;
    public static Bitmap UserDefaultAvatar;
}
