/*
 * Verifies the SMS code sent to a mobile number and then opens registration or password reset.
 * When the activity is created, it requests a code through SMSSDK at once and starts a resend
 * countdown. The countdown runs on a Timer whose ticks go through a Handler that updates the
 * button. Submitting posts the entered code with mobile and zone to "user/validateCode", and after
 * the success HUD closes, type picks the next screen. A RESULT_OK from that screen is passed back
 * and this screen finishes.
 */
package com.telnemex.user.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.AbstractTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.smssdk.SMSSDK;

import com.telnemex.R;
import com.telnemex.common.ViewHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.MyHUD;

import java.util.Timer;
import java.util.TimerTask;

import wq.widget.hud.WQHUD;

public class ValidateCodeFragment extends BaseFragment {

	/**
	 * Must be set before onActivityCreated, because getCode sends the code request to it straight
	 * away.
	 */
	private String mobile;
	private String zone = "86";
	/**
	 * Selects the follow-up screen: 0 opens RegisterFragment, 1 opens ResetPasswordFragment, and
	 * any other value opens nothing.
	 */
	private int type;

	private EditText codeEditText;
	private Button codeButton;
	private Button submitButton;

	/**
	 * Seconds left before a resend is allowed; only the handler decrements it.
	 */
	private int codeTime;
	private Timer codeTimer;

	/**
	 * Timer ticks arrive on a background thread, so they become messages here and the button
	 * changes on the thread that owns this handler. Each tick shows the count and then decrements
	 * it: from 60, ticks show 60 down to 1, and the 61st tick sees 0, re-enables the button and
	 * cancels the timer.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (codeTime <= 0) {
				codeButton.setEnabled(true);
				codeButton.setText("重发验证码");
				// The null check covers a tick that was already queued after the timer had been
				// cancelled and cleared.
				if (codeTimer != null) {
					codeTimer.cancel();
					codeTimer = null;
				}
				return;
			}
			codeButton.setText("重发（" + codeTime-- + "）");
		}

	};

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.validatecode_fragment, container,
				false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		codeEditText = (EditText) view.findViewById(R.id.codeEditText);
		codeButton = (Button) view.findViewById(R.id.codeButton);
		submitButton = (Button) view.findViewById(R.id.submitButton);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ViewHelper.setupSubmitButton(submitButton);
		ViewHelper.setupSubmitButton(codeButton);

		codeEditText.addTextChangedListener(new AbstractTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				submitButton.setEnabled(!TextUtils.isEmpty(s));
			}

		});

		codeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getCode();
			}
		});

		// Submit starts disabled because the field starts empty and the watcher only fires on a
		// change.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next();
			}
		});

		// Requests the first code as soon as the screen is ready.
		getCode();
	}

	private void getCode() {
		SMSSDK.getVerificationCode(zone, mobile);
		// Disabled for the whole countdown so a second, overlapping timer cannot be started by the
		// button.
		codeButton.setEnabled(false);
		codeTime = 60;
		// Daemon timer whose first tick comes after one second and then every second.
		codeTimer = new Timer(true);
		codeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 1000, 1000);
	}

	private void next() {
		String code = codeEditText.getText().toString();
		// Only the length is checked locally; any code of four or more characters is sent to the
		// server.
		if (code == null || code.length() < 4) {
			MyHUD.showFailureText(getActivity(), "验证码错误");
			return;
		}

		final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在验证...");
		execute(
				new APIRequest("user/validateCode", new Params()
						.set("appKey", "YOUR_SMS_APP_KEY")
						.set("mobile", mobile).set("zone", zone)
						.set("code", code)) {

					@Override
					public void onSuccess(APISuccessResponse response) {
						hud.setupSuccess().setText("验证通过")
								.dismissDelayed(new WQHUD.OnDismissListener() {

									@Override
									public void onDismiss() {
										if (type == 0) { // 注册
											Intent intent = CommonHelper
													.newFragmentActivityIntent(RegisterFragment.class);
											intent.putExtra("mobile", mobile);
											CommonHelper
													.startActivityForResult(
															intent, 0);
										} else if (type == 1) { // 找回密码
											Intent intent = CommonHelper
													.newFragmentActivityIntent(ResetPasswordFragment.class);
											intent.putExtra("mobile", mobile);
											intent.putExtra("zone", zone);
											CommonHelper
													.startActivityForResult(
															intent, 0);
										}
									}
								});
					}
				}, hud);
	}

	/**
	 * When the registration or reset screen returns RESULT_OK, this screen passes it on and
	 * closes, so the chain of screens unwinds.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}
}
