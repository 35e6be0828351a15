/*
 * Login screen that accepts a username and password or a QQ or Sina authorization, and links to
 * registration and password reset. Either login path posts to the server, and handleResponse
 * builds a LoginUser from the reply's "user" object and "token". The user is saved, and
 * "Notification_Me_Login" is broadcast once the success HUD closes. This fragment listens for that
 * same event and calls back(), and MeFragment also reloads on it. Authorization results arrive
 * later through the "AuthorizeNotification" event. Listeners are registered in onActivityCreated
 * and removed in onDestroy.
 */
package com.telnemex.user.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telnemex.R;
import com.telnemex.common.AuthorizeAPI;
import com.telnemex.common.ViewHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.MyHUD;
import com.telnemex.user.model.LoginUser;

import java.util.HashMap;

import org.df.runtime.ObjectRuntime;
import org.json.JSONObject;

import wq.widget.hud.WQHUD;

public class LoginFragment extends BaseFragment implements TextWatcher, View.OnClickListener, EventManager.EventListener {

    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button submitButton;
    private Button registerButton;
    private Button forgetPasswordButton;
    private ImageButton authorizeQQButton;
    private ImageButton authorizeSinaButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        submitButton = (Button) view.findViewById(R.id.submitButton);
        registerButton = (Button) view.findViewById(R.id.registerButton);
        forgetPasswordButton = (Button) view.findViewById(R.id.forgetPasswordButton);
        authorizeQQButton = (ImageButton) view.findViewById(R.id.authorizeQQButton);
        authorizeSinaButton = (ImageButton) view.findViewById(R.id.authorizeSinaButton);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewHelper.setupSubmitButton(submitButton);
        // Disabled until onTextChanged sees text in both fields.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        authorizeQQButton.setOnClickListener(this);
        authorizeSinaButton.setOnClickListener(this);
        // Both fields share this watcher, so a change to either one re-checks both.
        usernameEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        // While registered, any login, including one made on this screen, reaches onEvent;
        // onDestroy removes the registration.
        EventManager.registerEventListener("Notification_Me_Login", this);
        EventManager.registerEventListener("AuthorizeNotification", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.unregisterEventListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Editable username = usernameEditText.getText();
        Editable password = passwordEditText.getText();
        // Only this watcher method does work. For example, username "a" with an empty password
        // leaves the button disabled; once both are non-empty it is enabled.
        submitButton.setEnabled(!TextUtils.isEmpty(username) && !(TextUtils.isEmpty(password)));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void register() {
        Intent intent = CommonHelper.newFragmentActivityIntent(ValidateMobileFragment.class);
        // Registration and password reset open the same screen and differ only in this extra: 0
        // here, 1 in forgetPassword.
        intent.putExtra("type", 0);
        CommonHelper.startActivity(intent);
    }

    private void forgetPassword() {
        Intent intent = CommonHelper.newFragmentActivityIntent(ValidateMobileFragment.class);
        intent.putExtra("type", 1);
        CommonHelper.startActivity(intent);
    }

    private void submit() {
        HashMap<String, String> params = new HashMap<>();
        // Field text is sent exactly as typed, with no trimming.
        params.put("username", usernameEditText.getText().toString());
        params.put("password", passwordEditText.getText().toString());
        final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在登录...");
        execute(new APIRequest("user/login", params) {
            @Override
            public void onSuccess(APISuccessResponse response) {
                // The cast relies on handleResponse below returning a LoginUser.
                LoginUser user = (LoginUser) response.getObject();
                user.save();
                // The login event is sent only after the HUD is dismissed, so the success text
                // shows before onEvent calls back().
                hud.setupSuccess().setText("登录成功").dismissDelayed(new WQHUD.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        EventManager.sendEvent("Notification_Me_Login");
                    }
                });
            }

            @Override
            public Object handleResponse(JSONObject json) throws Throwable {
                // The reply must contain a "user" object and a "token" string. The org.json
                // getters throw when either is missing, and the throws clause passes that on to
                // the request.
                LoginUser user = ObjectRuntime.getObject(LoginUser.class, json.getJSONObject("user"));
                user.setToken(json.getString("token"));
                return user;
            }
        }, hud);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity; a click from any other view does nothing.
        if (v == submitButton) {
            submit();
        } else if (v == registerButton) {
            register();
        } else if (v == forgetPasswordButton) {
            forgetPassword();
        } else if (v == authorizeQQButton) {
            // The Type_QQ and Type_Sina passed here are the same type codes matched in the switch
            // in onEvent.
            AuthorizeAPI.getInstance().authorize(AuthorizeAPI.Type_QQ);
        } else if (v == authorizeSinaButton) {
            AuthorizeAPI.getInstance().authorize(AuthorizeAPI.Type_Sina);
        }
    }

    @Override
    public void onEvent(String eventName, Object... args) {
        // The same event is also sent by MeFragment's logout, so it calls back() here too whenever
        // this fragment is registered.
        if (eventName.equals("Notification_Me_Login")) {
            back();
        } else if (eventName.equals("AuthorizeNotification")) {
            // args[0] is cast to AuthorizeResult, so the sender must put the result first.
            AuthorizeAPI.AuthorizeResult result = (AuthorizeAPI.AuthorizeResult) args[0];
            if (result.isSuccess()) {
                String appId = null;
                String type = null;
                // A type other than Type_QQ or Type_Sina leaves both appId and type null.
                switch (result.getType()) {
                    case AuthorizeAPI.Type_QQ:
                        appId = "YOUR_QQ_APP_ID";
                        type = "QQ";
                        break;
                    case AuthorizeAPI.Type_Sina:
                        appId = "YOUR_SINA_APP_KEY";
                        type = "Sina";
                        break;
                }
                // This second login path sends the provider's appId, openId, access token and type
                // name. For example, Type_QQ sends type "QQ".
                final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在登录...");
                execute(new APIRequest("user/authorizeLogin", new Params().set("appId", appId)
                        .set("openId", result.getOpenId())
                        .set("accessToken", result.getToken())
                        .set("type", type)) {
                    @Override
                    public void onSuccess(APISuccessResponse response) {
                        LoginUser user = (LoginUser) response.getObject();
                        user.save();
                        hud.setupSuccess().setText("登录成功").dismissDelayed(new WQHUD.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                EventManager.sendEvent("Notification_Me_Login");
                            }
                        });
                    }

                    @Override
                    public Object handleResponse(JSONObject json) throws Throwable {
                        LoginUser user = ObjectRuntime.getObject(LoginUser.class, json.getJSONObject("user"));
                        user.setToken(json.getString("token"));
                        return user;
                    }
                }, hud);
            } else {
                //授权失败
                new MyHUD(getActivity()).setupFailure().setText(result.getErrorMsg()).show().dismissDelayed();
            }
        }
    }
}
