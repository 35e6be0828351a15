/*
 * Stand-in for the SMSSDK verification-code service (cn.smssdk), which no registry serves. It asks
 * the API server replacement (CommonDefine.APIHOST + "/sms/sendCode") to issue a code for the
 * mobile; that server prints the code and later checks it in user/validateCode. Only the members
 * the app calls.
 */
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import com.telnemex.common.CommonDefine;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends verification codes by SMS.
 */
public class SMSSDK {

    private static final String TAG = "SMSSDK";

    /**
     * The stand-in needs no setup.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    /**
     * Posts the form fields zone and mobile on a background thread and returns at once; a failure
     * is only logged, as the user can ask again.
     */
    public static void getVerificationCode(final String zone, final String mobile) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    byte[] body = ("zone=" + URLEncoder.encode(String.valueOf(zone), "UTF-8")
                            + "&mobile=" + URLEncoder.encode(String.valueOf(mobile), "UTF-8")).getBytes("UTF-8");
                    connection = (HttpURLConnection) new URL(CommonDefine.APIHOST + "/sms/sendCode").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        while (in.read() != -1) {
                        }
                        in.close();
                    }
                    Log.i(TAG, "sendCode " + mobile + ": " + status);
                } catch (Exception e) {
                    Log.e(TAG, "sendCode " + mobile + " failed", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }
}
