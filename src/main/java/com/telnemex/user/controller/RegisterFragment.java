/*
 * Reads a nickname and a password typed twice, checks them locally, then posts mobile, password
 * and nickname to user/register under a loading HUD. The reply becomes a LoginUser in
 * handleResponse, which onSuccess stores at once. Only after the success HUD is dismissed does the
 * fragment send the login event, set RESULT_OK and go back. Each failed local check shows its
 * message and returns before any request is built.
 */
package com.telnemex.user.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telnemex.R;
import com.telnemex.common.ViewHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.view.MyHUD;
import com.telnemex.user.model.LoginUser;

import java.util.HashMap;

import org.df.runtime.ObjectRuntime;
import org.json.JSONObject;

import wq.widget.hud.WQHUD;

/**
 * Creates an account for the mobile checked by ValidateCodeFragment (the "mobile" extra lands in
 * the field of that name), logs the new user in and returns RESULT_OK so the whole chain closes.
 */
public class RegisterFragment extends BaseFragment {

	private EditText nicknameEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private View submitButton;
	private String mobile;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.register_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		submitButton = (Button) view.findViewById(R.id.submitButton);
		nicknameEditText = (EditText) view.findViewById(R.id.nicknameEditText);
		passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
		confirmPasswordEditText = (EditText) view.findViewById(R.id.confirmPasswordEditText);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ViewHelper.setupSubmitButton(submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	private void register() {
		// Only the nickname is trimmed, so a field of two spaces counts as empty and fails the
		// first check; passwords are taken as typed, so spaces count toward the six characters.
		String nickname = nicknameEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString();
		String confirmPassword = confirmPasswordEditText.getText().toString();
		// LoginUser.save() ignores a user without a nickname, so one is required.
		if (TextUtils.isEmpty(nickname)) {
			MyHUD.showFailureText(getActivity(), "请输入昵称");
			return;
		}
		// Checks run in order and stop at the first failure: nickname "新人" with password "abc"
		// stops here, before the confirmation is compared.
		if (password.length() < 6) {
			MyHUD.showFailureText(getActivity(), "密码至少6位");
			return;
		}
		if (!password.equals(confirmPassword)) {
			MyHUD.showFailureText(getActivity(), "确认密码失败");
			return;
		}

		// mobile is sent as the field holds it; the form has no input for it.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("password", password);
		params.put("nickname", nickname);
		final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在注册...");
		// The loading HUD goes to execute along with the request, and the success path reuses that
		// same HUD rather than opening a new one.
		execute(new APIRequest("user/register", params) {

			@Override
			public Object handleResponse(JSONObject json) throws Throwable {
				// Same reply shape as user/login: "user" plus a top-level "token".
				LoginUser user = ObjectRuntime.getObject(LoginUser.class, json.getJSONObject("user"));
				// The token sits beside the user object rather than inside it, so it is copied in
				// before the user is returned; onSuccess reads it back through
				// response.getObject() and casts it.
				user.setToken(json.getString("token"));
				return user;
			}

			@Override
			public void onSuccess(APISuccessResponse response) {
				LoginUser user = (LoginUser) response.getObject();
				// Stored at once, while the event, the result and back all wait for the success
				// HUD to be dismissed after its delay.
				user.save();
				hud.setupSuccess().setText("注册成功").dismissDelayed(new WQHUD.OnDismissListener() {
					@Override
					public void onDismiss() {
						// The login event also closes a LoginFragment that started the chain.
						EventManager.sendEvent("Notification_Me_Login");
						// RESULT_OK is what lets the calling screens close with this one; the
						// rules test shows that leaving a screen by back, without it, keeps the
						// earlier screen open.
						setResult(Activity.RESULT_OK);
						back();
					}
				});
			}

		}, hud);
	}

}
