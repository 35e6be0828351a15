/*
 * Collects a mobile number and asks "user/isRegisterMobile" whether it is already registered
 * before moving on to ValidateCodeFragment. The type field decides which answer is accepted: 0
 * needs an unregistered number, 1 a registered one. The mobile and type go on the intent for the
 * code screen. A RESULT_OK coming back from it is passed on and this screen finishes.
 */
package com.telnemex.user.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.AbstractTextWatcher;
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
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.MyHUD;

import java.util.HashMap;

import org.json.JSONObject;

import wq.widget.hud.WQHUD;

public class ValidateMobileFragment extends BaseFragment {

	private EditText mobileEditText;
	private Button submitButton;

	private int type;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.validatemobile_fragment, container,
				false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mobileEditText = (EditText) view.findViewById(R.id.mobileEditText);
		submitButton = (Button) view.findViewById(R.id.submitButton);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ViewHelper.setupSubmitButton(submitButton);

		// Submit is enabled only while the field holds text, and it starts disabled because the
		// field starts empty.
		mobileEditText.addTextChangedListener(new AbstractTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				submitButton.setEnabled(!TextUtils.isEmpty(s));
			}

		});

		submitButton.setEnabled(false);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	private void next() {
		final String mobile = mobileEditText.getText().toString();
		// Input shorter than 11 characters is refused locally; longer input is sent as it is.
		if (mobile.length() < 11) {
			MyHUD.showFailureText(getActivity(), "请输入正确的手机号码");
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在验证...");
		execute(new APIRequest("user/isRegisterMobile", params) {

			@Override
			public void onSuccess(APISuccessResponse response) {
				boolean isRegisterMobile = (Boolean) response.getObject();
				// Registration needs an unregistered number, so an existing one stops here.
				if (type == 0 && isRegisterMobile) {
					hud.setupFailure().setText("手机号码已注册").dismissDelayed();
					return;
				}
				// Password reset needs an existing account, so an unknown number stops here.
				if (type == 1 && !isRegisterMobile) {
					hud.setupFailure().setText("手机号码未注册").dismissDelayed();
					return;
				}

				// Any type other than 0 or 1 skips both checks and proceeds.
				hud.setupSuccess().setText("验证通过")
						.dismissDelayed(new WQHUD.OnDismissListener() {

							@Override
							public void onDismiss() {
								Intent intent = CommonHelper
										.newFragmentActivityIntent(ValidateCodeFragment.class);
								intent.putExtra("mobile", mobile);
								// Carries type forward so the code screen picks registration or
								// reset.
								intent.putExtra("type", type);
								CommonHelper.startActivityForResult(intent, 0);
							}
						});
			}

			@Override
			public Object handleResponse(JSONObject result) throws Throwable {
				// The parsed flag is boxed here and unboxed again in onSuccess.
				return result.getBoolean("isRegisterMobile");
			}
		}, hud);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the code screen means the flow finished, so it is passed on and this
		// screen closes too.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
