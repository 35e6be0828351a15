/*
 * Sends each backend call as a POST and turns the reply into a success or failure callback on the
 * request. Every call builds a new HTTP client with a 10-second timeout and headers for the
 * package name, version name, platform and channel. When a user is logged in, the token is added
 * both as a header and as a form parameter. A reply whose result field is true is parsed by the
 * request's own handleResponse and passed to onSuccess. A false result becomes a failure carrying
 * the server's error code and message, and network or parse errors give a generic failure. All
 * four outcomes are logged with the URL and the parameters.
 */
package com.telnemex.common;

import com.telnemex.common.model.APIFailureResponse;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.main.MyAppliction;
import com.telnemex.user.model.LoginUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONObject;

public class API {
    public static final String TAG = "API";

    public static RequestHandle execute(APIRequest request) {
        // These header values stay null if reading them throws, and the request is still sent.
        String id = null;
        String version = null;
        String platform = "android";
        String channel = null;
        try {
            id = MyAppliction.instance.getPackageName();
            version = ContextHelper.getVersionName(MyAppliction.instance);
            channel = MyAppliction.CHANNEL_NAME;
        } catch (Exception e) {
            e.printStackTrace();
        }


        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds, so this is 10 seconds.
        client.setTimeout(10000);
        client.addHeader("id", id);
        client.addHeader("version", version);
        client.addHeader("platform", platform);
        client.addHeader("channel", channel);

        final String url = request.getUrl();
        // Wraps the request's params in a Params, which is then used for both the form body and
        // printLog.
        final Params params = new Params(request.getParams());
        if (LoginUser.isLogin()) {
            params.set("token", String.valueOf(LoginUser.getMe().getToken()));
            client.addHeader("token", String.valueOf(LoginUser.getMe().getToken()));
        }
        // The full address is APIHOST, a slash, and the request's relative URL, for example
        // channel/getAllList.
        RequestHandle rh = client.post(CommonDefine.APIHOST + "/" + url, new RequestParams(params), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getBoolean throws if result is missing or is not a boolean, and the catch
                    // below turns that into a failure.
                    boolean result = response.getBoolean("result");
                    if (result) {
                        APISuccessResponse successResponse = new APISuccessResponse();

                        successResponse.setResponse(response);
                        // handleResponse runs before onSuccess, so the success callback already
                        // holds the parsed object.
                        successResponse.setObject(request.handleResponse(response));
                        request.onSuccess(successResponse);
                        printLog(statusCode, url, params, null);
                    } else {
                        JSONObject error = response.getJSONObject("error");
                        String code = error.getString("code");
                        String message = error.getString("message");
                        APIFailureResponse failureResponse = new APIFailureResponse(message);
                        failureResponse.setCode(code);
                        request.onFailure(failureResponse);
                        printLog(statusCode, url, params, failureResponse);
                    }
                } catch (Throwable e) {
                    APIFailureResponse failureResponse = new APIFailureResponse(e);
                    failureResponse.setResponse(response);
                    request.onFailure(failureResponse);
                    printLog(statusCode, url, params, e);

                }
            }


            // Called for a failed reply whose body parsed as JSON. That body is kept on the
            // failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                APIFailureResponse failureResponse = new APIFailureResponse("访问服务器失败");
                failureResponse.setResponse(errorResponse);
                request.onFailure(failureResponse);
                printLog(statusCode, url, params, failureResponse);
            }


            // Called when the body is plain text or absent, so only the generic message is passed
            // on.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                APIFailureResponse failureResponse = new APIFailureResponse("访问服务器失败");
                request.onFailure(failureResponse);
                printLog(statusCode, url, params, failureResponse);
            }
        });
        return rh;
    }

    /**
     * Builds a query-string-style line such as 200:HOST/comment/add?topicId=5&text=hi, with the
     * pairs in the map's key order. It logs at info level when there is no throwable and at error
     * level otherwise.
     */
    private static void printLog(int state, String url, Map<String, String> params, Throwable throwable) {
        StringBuilder builder = new StringBuilder(state + ":" + CommonDefine.APIHOST + "/" + url);
        int i = 0;
        for (String key : params.keySet()) {
            // The first pair gets '?' and each later pair gets '&'.
            builder.append(i == 0 ? "?" : "&");
            builder.append(key);
            builder.append("=");
            // the login token is masked so it never reaches the log
            builder.append("token".equals(key) ? "***" : params.get(key));
            i++;
        }
        if (throwable == null) {
            MyLog.i(TAG, builder.toString());
        } else {
            MyLog.e(TAG, builder.toString());
        }
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }


}
