/*
 * Edits the logged-in user's nickname. The field starts with the current nickname, and the submit
 * button is enabled only while the trimmed text is not empty. onClick sends the text to
 * user/updateNickname, stores the nickname the server returns in LoginUser, saves it, and goes
 * back when the success HUD is dismissed.
 */
package com.telnemex.user.controller;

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
import com.telnemex.common.view.MyHUD;
import com.telnemex.user.model.LoginUser;

import java.util.HashMap;

import org.json.JSONObject;

import wq.widget.hud.WQHUD;

/**
 * The fragment itself is the submit button's click listener.
 */
public class UpdateNicknameFragment extends BaseFragment implements View.OnClickListener {

	private Button submitButton;
	private EditText nicknameEditText;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.updatenickname_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		submitButton = (Button) view.findViewById(R.id.submitButton);
		nicknameEditText = (EditText) view.findViewById(R.id.nicknameEditText);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ViewHelper.setupSubmitButton(submitButton);

		submitButton.setOnClickListener(this);
		nicknameEditText.addTextChangedListener(new AbstractTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Trims only for this check: "  " disables the button, while " Tom " enables it.
				submitButton.setEnabled(!TextUtils.isEmpty(nicknameEditText.getText().toString().trim()));
			}

		});

		// setText fires the watcher, which enables the button for a non-empty nickname; the next
		// line turns it off again, so the button stays off until the text is edited.
		nicknameEditText.setText(LoginUser.getMe().getNickname());
		submitButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		//修改昵称
		HashMap<String, String> params = new HashMap<String, String>();
		// Sends the text as typed, untrimmed.
		params.put("nickname", nicknameEditText.getText().toString());
		final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在修改...");
		execute(new APIRequest("user/updateNickname", params) {

			@Override
			public Object handleResponse(JSONObject object) throws Throwable {
				return object.getString("nickname");
			}

			@Override
			public void onSuccess(APISuccessResponse response) {
				// Stores the nickname the server returns rather than the one typed.
				String nickname = (String) response.getObject();
				LoginUser user = LoginUser.getMe();
				user.setNickname(nickname);
				user.save();
				hud.setupSuccess().setText("修改成功").dismissDelayed(new WQHUD.OnDismissListener() {
					@Override
					public void onDismiss() {
						back();
					}
				});
			}

		}, hud);
	}

}
