package com.telnemex.main;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.telnemex.BuildConfig;
import com.telnemex.R;
import com.telnemex.common.CommonDefine;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;

/**
 * The Application. It keeps the app-wide instance, inflater and screen size, and starts the
 * image pipeline, the push and SMS services and CommonDefine's icons.
 */
public class MyAppliction extends Application {

    /**
     * Distribution channel sent with every API call.
     */
    public static final String CHANNEL_NAME = BuildConfig.FLAVOR;

    public static MyAppliction instance;
    public static LayoutInflater inflater;
    /**
     * Screen size in pixels at start.
     */
    public static int windowWidth;
    public static int windowHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        inflater = LayoutInflater.from(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;

        // The pipeline's Java decoders work on every platform, the JVM tests included.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);

        JPushInterface.init(this);
        SMSSDK.initSDK(this, "YOUR_SMS_APP_KEY", "YOUR_SMS_APP_SECRET");

        CommonDefine.TopicLikeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.topic_like);
        CommonDefine.TopicLikedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.topic_liked);
        CommonDefine.TopicCommentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.topic_comment);
        CommonDefine.TopicForwardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.topic_forward);
        CommonDefine.TopicPlayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.topic_play);
        CommonDefine.UserDefaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.user_default_avatar);
    }
}
