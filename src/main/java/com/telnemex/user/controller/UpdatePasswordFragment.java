/*
 * Checks an old password and a new one typed twice, then posts oldPassword and password to
 * user/updatePassword under a loading HUD. Once the success HUD is dismissed, the screen goes
 * back. Unlike registration, it parses no reply and saves nothing, so the stored user and its
 * token stay as they were.
 */
package com.telnemex.user.controller;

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
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.view.MyHUD;

import java.util.HashMap;

import wq.widget.hud.WQHUD;

/**
 * Changes the logged-in user's password; API adds the token that names the user.
 */
public class UpdatePasswordFragment extends BaseFragment {

	private EditText oldPasswordEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private View submitButton;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.updatepassword_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		submitButton = (Button) view.findViewById(R.id.submitButton);
		oldPasswordEditText = (EditText) view.findViewById(R.id.oldPasswordEditText);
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
				update();
			}
		});
	}

	private void update() {
		// None of the three inputs is trimmed. Locally the old password is only checked for being
		// non-empty; whether it is right is left to the server, and the tests expect its refusal
		// to show in the HUD.
		String oldPassword = oldPasswordEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String confirmPassword = confirmPasswordEditText.getText().toString();
		if (TextUtils.isEmpty(oldPassword)) {
			MyHUD.showFailureText(getActivity(), "请输入原密码");
			return;
		}
		// Checks stop at the first failure: old "123456" with new "abcde" is refused for length
		// before the confirmation is compared.
		if (password.length() < 6) {
			MyHUD.showFailureText(getActivity(), "密码至少6位");
			return;
		}
		if (!password.equals(confirmPassword)) {
			MyHUD.showFailureText(getActivity(), "确认新密码失败");
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("oldPassword", oldPassword);
		params.put("password", password);
		final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在修改...");
		// There is no handleResponse override, so onSuccess relies only on the call succeeding,
		// not on anything in the reply.
		execute(new APIRequest("user/updatePassword", params) {

			@Override
			public void onSuccess(APISuccessResponse response) {
				hud.setupSuccess().setText("修改成功").dismissDelayed(new WQHUD.OnDismissListener() {
					@Override
					public void onDismiss() {
						// The screen goes back without calling setResult and without touching
						// LoginUser.
						back();
					}
				});
			}

		}, hud);
	}

}
