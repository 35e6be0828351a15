/*
 * Shows the logged-in user's avatar and nickname and lets the user change them. onViewCreated
 * binds the views, and onActivityCreated wires three rows: the avatar row opens an image picker,
 * and the nickname and password rows each open their own screen. reloadData copies values from
 * LoginUser into the views at start and on each "Notification_Me_Info" event. A picked image goes
 * through onActivityResult to uploadAvatar, which gets an upload token, uploads the compressed
 * bytes with the Qiniu UploadManager, then sends the new key to the API and saves the returned
 * avatar in LoginUser.
 */
package com.telnemex.user.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.BitmapHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.MyHUD;
import com.telnemex.user.model.LoginUser;
import com.telnemex.user.view.UserAvatarView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.util.HashMap;

import org.json.JSONObject;

public class MeInfoFragment extends BaseFragment implements EventManager.EventListener {

	private UserAvatarView avatarView;
	private TextView nicknameView;
	private View avatarItem;
	private View nicknameItem;
	private View passwordItem;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.meinfo_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		avatarView = (UserAvatarView) view.findViewById(R.id.avatarView);
		nicknameView = (TextView) view.findViewById(R.id.nicknameView);
		avatarItem = view.findViewById(R.id.avatarItem);
		nicknameItem = view.findViewById(R.id.nicknameItem);
		passwordItem = view.findViewById(R.id.passwordItem);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		avatarItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Asks the picker for a 1:1 crop scaled to 100x100 and returned inline.
				// onActivityResult reads the bitmap back from the "data" extra under request code
				// EDIT_AVATAR.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", true);
				intent.putExtra("scaleUpIfNeeded", true);
				intent.putExtra("outputX", 100);
				intent.putExtra("outputY", 100);
				intent.putExtra("return-data", true);
				CommonHelper.startActivityForResult(intent, EDIT_AVATAR);
			}
		});

		nicknameItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHelper.startActivity(CommonHelper.newFragmentActivityIntent(UpdateNicknameFragment.class));
			}
		});

		passwordItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHelper.startActivity(CommonHelper.newFragmentActivityIntent(UpdatePasswordFragment.class));
			}
		});

		// Fills the views once at start; later changes arrive through the event registered next.
		reloadData();

		// Registered here and removed in onDestroy, so the listener does not outlive the fragment.
		EventManager.registerEventListener("Notification_Me_Info", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventManager.unregisterEventListener(this);
	}

	@Override
	public void onEvent(String name, Object... args) {
		reloadData();
	}

	/**
	 * When no one is logged in, the avatar view is recycled and the nickname set to null, so
	 * nothing from a previous user stays on screen.
	 */
	public void reloadData() {
		if (LoginUser.isLogin()) {
			LoginUser user = LoginUser.getMe();
			avatarView.setImageURL(user.getAvatar());
			nicknameView.setText(user.getNickname());
		}
		else {
			avatarView.recycle();
			nicknameView.setText(null);
		}
	}

	//==================================[修改头像]=======================================//

	public static final int EDIT_AVATAR = 0;
	public static final int EDIT_AVATAR_CROP = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning here keeps a cancelled pick from reading a possibly null Intent.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		// Only EDIT_AVATAR is handled; any other request code falls through the switch with no
		// effect.
		switch (requestCode) {
			case EDIT_AVATAR:
				Bitmap bitmap1 = data.getParcelableExtra("data");
				// Most pickers return only the picked image's Uri, without the inline bitmap.
				if (bitmap1 == null && data.getData() != null) {
					try {
						bitmap1 = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
					} catch (Exception e) {
						// left null: shown below as an image that can't be read
					}
				}
				// Reached when neither the inline bitmap nor the Uri gave an image; the failure
				// HUD is shown and no upload starts.
				if (bitmap1 == null) {
					MyHUD.showFailureText(getActivity(), "解析图片错误");
					break;
				}
				uploadAvatar(bitmap1);
				break;
		}
	}

	/**
	 * Runs three steps in order, each started only from the success of the one before: fetch a
	 * token for bucket "avatar", upload the bytes with it, then send the new key to
	 * user/updateAvatar. The same HUD is passed along, relabelled at each step, and closes on
	 * success or on an upload failure.
	 */
	private void uploadAvatar(final Bitmap bitmap) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("bucket", "avatar");
		final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在认证...");
		execute(new APIRequest("user/getUploadToken", params) {

			@Override
			public Object handleResponse(JSONObject object) throws Throwable {
				return object.getString("token");
			}

			@Override
			public void onSuccess(APISuccessResponse response) {
				String token = (String) response.getObject();
				hud.setupLoading().setText("正在上传头像...");
				// The bitmap is compressed with a size argument of 100 * 1024 = 102400.
				byte[] data = BitmapHelper.compress2ByteArray(bitmap, 100 * 1024);
				// The key is the user id, an underscore and the time in whole seconds: id 42 at
				// 1500000000500 ms gives "42_1500000000".
				String key = LoginUser.getMe().getId() + "_" + System.currentTimeMillis() / 1000;
				UploadManager upload = new UploadManager();
				upload.put(data, key, token, new UpCompletionHandler() {

					@Override
					public void complete(String key, ResponseInfo info, JSONObject response) {
						// On an upload failure user/updateAvatar is not called, and the HUD shows
						// the upload's error text.
						if (info.isOK()) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("avatar", key);
							hud.setupLoading().setText("正在更新信息...");
							execute(new APIRequest("user/updateAvatar", params) {

								@Override
								public Object handleResponse(JSONObject object) throws Throwable {
									return object.getString("avatar");
								}

								@Override
								public void onSuccess(APISuccessResponse response) {
									String avatar = (String) response.getObject();
									LoginUser user = LoginUser.getMe();
									// The avatar value returned by the server, not the uploaded
									// key, is stored, saved and then shown.
									user.setAvatar(avatar);
									user.save();
									avatarView.setImageURL(user.getAvatar());
									hud.setupSuccess().setText("修改成功").dismissDelayed();
								}

							}, hud);
						}
						else {
							hud.setupFailure().setText(info.error).dismissDelayed();
						}
					}

				}, null);
			}

		}, hud);
	}

}
