/*
 * Lets the user set a new password for the account given by mobile, which the caller sets through
 * setMobile. reset checks the two fields locally, then sends mobile and password to
 * user/resetPassword. On success it sets RESULT_OK and goes back once the success HUD is
 * dismissed.
 */
package com.telnemex.user.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class ResetPasswordFragment extends BaseFragment {

	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private View submitButton;
	/**
	 * Not read from the layout; it is sent as given in the request, so it must be set before reset
	 * runs.
	 */
	private String mobile;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.resetpassword_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		submitButton = (Button) view.findViewById(R.id.submitButton);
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
				reset();
			}
		});
	}

	private void reset() {
		String password = passwordEditText.getText().toString();
		String confirmPassword = confirmPasswordEditText.getText().toString();
		// Counts characters of the raw text: "abc12" (5) fails here while "abc123" passes.
		if (password.length() < 6) {
			MyHUD.showFailureText(getActivity(), "密码至少6位");
			return;
		}
		// Checked only after the length check, so a short password reports the length error even
		// when the two fields differ.
		if (!password.equals(confirmPassword)) {
			MyHUD.showFailureText(getActivity(), "确认新密码失败");
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("password", password);
		final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在重置密码...");
		execute(new APIRequest("user/resetPassword", params) {

			@Override
			public void onSuccess(APISuccessResponse response) {
				hud.setupSuccess().setText("重置成功").dismissDelayed(new WQHUD.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Runs inside the dismiss callback, so the caller gets RESULT_OK only
						// after the success message has been shown.
						setResult(Activity.RESULT_OK);
						back();
					}
				});
			}

		}, hud);
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

}
