/*
 * Walks the account features end to end from the main activity's Me tab: password login, login
 * through an outside sign-in, registration and password reset through the mobile and code screens,
 * the Me tab's rows and logout, and changing the avatar, nickname and password. Screens are opened
 * with open or openWhenStarted as the front activity starts them. They are closed with closes,
 * which hands each result back to its caller, so a chain is closed from the last screen to the
 * first. After each change the test checks LoginUser, the cache file and the visible texts, and
 * often logs in again from scratch to show the server kept the change.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

import com.facebook.drawee.view.GenericDraweeView;
import com.telnemex.common.model.Params;
import com.telnemex.main.MainActivity;
import com.telnemex.user.controller.LoginFragment;
import com.telnemex.user.controller.MeInfoFragment;
import com.telnemex.user.controller.MyFriendFragment;
import com.telnemex.user.controller.MyMessageFragment;
import com.telnemex.user.controller.MyTopicFragment;
import com.telnemex.user.controller.UpdateNicknameFragment;
import com.telnemex.user.controller.UpdatePasswordFragment;
import com.telnemex.user.model.LoginUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.jpush.android.api.JPushInterface;

/**
 * The account screens run as a user runs them: from the launcher's Me tab, typing into the
 * real fields and clicking the real buttons, against the API server replacement.
 */
public class AccountScreensTest extends AccountTestBase {

    @Test
    public void loginWithPassword() {
        MainActivity main = launch();
        View me = openMeTab(main);
        // While logged out, the header row shows the login prompt and opens LoginFragment.
        clickRow(me, "点击登录");
        LoginFragment login = open();
        type(login, R.id.usernameEditText, "13800000001");
        type(login, R.id.passwordEditText, "123456");
        click(login, R.id.submitButton);
        // closes waits for the login activity to finish, then passes its result back to the main
        // activity.
        closes(login);
        assertEquals("小明", LoginUser.getMe().getNickname());
        assertEquals("1", JPushInterface.alias);
        assertTrue(new File(main.getCacheDir(), "me").exists());
        // The Me tab shows the nickname without being reopened.
        assertTrue(texts(me).contains("小明"));
        // Later calls carry the token: this one needs a logged-in user.
        assertTrue(call("user/getUploadToken", new Params().set("bucket", "avatar")).has("token"));
    }

    @Test
    public void loginWithQQ() {
        View me = openMeTab(launch());
        clickRow(me, "点击登录");
        LoginFragment login = open();
        // The sign-in classes answer "complete" unless a test sets otherwise, so one click logs
        // in.
        click(login, R.id.authorizeQQButton);
        closes(login);
        String nickname = LoginUser.getMe().getNickname();
        assertTrue(nickname, nickname.startsWith("QQ用户"));
        assertTrue(texts(me).contains(nickname));
    }

    @Test
    public void register() {
        View me = openMeTab(launch());
        clickRow(me, "点击登录");
        LoginFragment login = open();
        // Registration starts from the login screen, which makes it the head of a chain of four
        // screens.
        click(login, R.id.registerButton);
        Fragment mobile = open();
        type(mobile, R.id.mobileEditText, "13900000009");
        click(mobile, R.id.submitButton);
        // The code screen starts only after the mobile check's HUD, so the test waits for it.
        Fragment code = openWhenStarted();
        settle("SMS code", () -> TestApp.server.getSmsCode("13900000009") != null);
        // The code typed is the one the server recorded for this mobile.
        type(code, R.id.codeEditText, TestApp.server.getSmsCode("13900000009"));
        click(code, R.id.submitButton);
        Fragment register = openWhenStarted();
        type(register, R.id.nicknameEditText, "新人");
        type(register, R.id.passwordEditText, "abcdef");
        type(register, R.id.confirmPasswordEditText, "abcdef");
        click(register, R.id.submitButton);
        // Closed last-started first: each closes waits for that screen to finish, then hands its
        // result to the screen that started it, and that screen finishes in turn.
        closes(register);
        closes(code);
        closes(mobile);
        closes(login);
        assertTrue(texts(me).contains("新人"));
        LoginUser.clear();
        // Logging out and back in with the new mobile and password shows the account exists on the
        // server.
        assertEquals("新人", login("13900000009", "abcdef").getNickname());
    }

    @Test
    public void resetForgottenPassword() {
        View me = openMeTab(launch());
        clickRow(me, "点击登录");
        LoginFragment login = open();
        // The reset chain also starts at the login screen, which is still open once the chain has
        // closed.
        click(login, R.id.forgetPasswordButton);
        Fragment mobile = open();
        type(mobile, R.id.mobileEditText, "13800000002");
        click(mobile, R.id.submitButton);
        Fragment code = openWhenStarted();
        settle("SMS code", () -> TestApp.server.getSmsCode("13800000002") != null);
        type(code, R.id.codeEditText, TestApp.server.getSmsCode("13800000002"));
        click(code, R.id.submitButton);
        Fragment reset = openWhenStarted();
        type(reset, R.id.passwordEditText, "654321");
        type(reset, R.id.confirmPasswordEditText, "654321");
        click(reset, R.id.submitButton);
        closes(reset);
        closes(code);
        closes(mobile);
        type(login, R.id.usernameEditText, "13800000002");
        type(login, R.id.passwordEditText, "123456");
        click(login, R.id.submitButton);
        // The old password no longer works, and the login screen stays open for another try.
        settle("wrong password", () -> hud().contains("用户名或密码错误"));
        type(login, R.id.passwordEditText, "654321");
        click(login, R.id.submitButton);
        closes(login);
        assertEquals("小红", LoginUser.getMe().getNickname());
    }

    @Test
    public void meTabEntries() {
        MainActivity main = launch();
        View me = openMeTab(main);
        // While logged out, every row leads to LoginFragment; startedScreen consumes each start,
        // so the next row's check sees only its own.
        for (String entry : new String[]{"点击登录", "我的消息", "我的囧贴", "我的好友"}) {
            clickRow(me, entry);
            assertEquals(entry, LoginFragment.class, startedScreen(main));
        }
        assertFalse(texts(me).contains("退出登录"));
        // Logging in outside the UI still updates the Me tab, so the test waits for the header to
        // show the nickname.
        login("13800000003", "123456");
        settle("header", () -> texts(me).contains("阿强"));
        Class[] screens = {MeInfoFragment.class, MyMessageFragment.class, MyTopicFragment.class, MyFriendFragment.class};
        String[] rows = {"阿强", "我的消息", "我的囧贴", "我的好友"};
        // Once logged in, the header and each row open their own screens, matched by index across
        // the two arrays.
        for (int i = 0; i < rows.length; i++) {
            clickRow(me, rows[i]);
            assertEquals(rows[i], screens[i], startedScreen(main));
        }
        clickRow(me, "退出登录");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("确定退出登录吗？"));
        // Confirming the dialog logs out: the header returns to the prompt and the cache file is
        // removed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle("logged out", () -> texts(me).contains("点击登录"));
        assertFalse(LoginUser.isLogin());
        assertFalse(new File(main.getCacheDir(), "me").exists());
    }

    @Test
    public void changeAvatar() throws Exception {
        // Logging in before launch makes the Me tab show the nickname straight away.
        login("13800000001", "123456");
        View me = openMeTab(launch());
        clickRow(me, "小明");
        MeInfoFragment info = open();
        click(info, R.id.avatarItem);
        ShadowActivity.IntentForResult pick = shadowOf(info.getActivity()).getNextStartedActivityForResult();
        // Tapping the avatar item asks another app for content.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The gallery hands back the cropped picture, as asked by "return-data".
        Intent picked = new Intent().putExtra("data", picture());
        // The result arrives as if the gallery had returned the bitmap in the "data" extra.
        shadowOf(info.getActivity()).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        settle("avatar saved", () -> hud().contains("修改成功"));
        String avatar = LoginUser.getMe().getAvatar();
        // The stored avatar is a URL on the test server: the base URL, then /files/1_ and digits,
        // such as /files/1_1234.
        assertTrue(avatar, avatar.matches(TestApp.server.getBaseUrl() + "/files/1_\\d+"));
        GenericDraweeView avatarView = (GenericDraweeView) info.getView().findViewById(R.id.avatarView);
        // The view's request names the new avatar, and the picture came back from the server.
        settle("avatar shown", () -> String.valueOf(avatarView.getController()).contains(avatar)
                && avatarView.getHierarchy().hasImage());
        // Most galleries hand back only the picked image's Uri.
        ContentResolver resolver = info.getActivity().getContentResolver();
        // An image is put into the media provider so that it can be returned by Uri only.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(Files.readAllBytes(Paths.get("stubs/data/image4.png")));
        }
        // The first success dialog is kept, so the second wait needs a new dialog and cannot pass
        // on the old text.
        Dialog first = ShadowDialog.getLatestDialog();
        click(info, R.id.avatarItem);
        pick = shadowOf(info.getActivity()).getNextStartedActivityForResult();
        shadowOf(info.getActivity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle("avatar saved again", () -> ShadowDialog.getLatestDialog() != first && hud().contains("修改成功"));
        // The info screen's nickname and password items start their own screens.
        click(info, R.id.nicknameItem);
        assertEquals(UpdateNicknameFragment.class, startedScreen(info.getActivity()));
        click(info, R.id.passwordItem);
        assertEquals(UpdatePasswordFragment.class, startedScreen(info.getActivity()));
    }

    @Test
    public void changeNickname() {
        login("13800000001", "123456");
        View me = openMeTab(launch());
        clickRow(me, "小明");
        MeInfoFragment info = open();
        click(info, R.id.nicknameItem);
        Fragment nickname = open();
        // Spaces around the name are dropped: "  大明 " is stored and shown as "大明".
        type(nickname, R.id.nicknameEditText, "  大明 ");
        click(nickname, R.id.submitButton);
        closes(nickname);
        assertEquals("大明", LoginUser.getMe().getNickname());
        // Both the info screen and the Me tab show the new nickname without being reopened.
        assertTrue(texts(info.getView()).contains("大明"));
        assertTrue(texts(me).contains("大明"));
    }

    @Test
    public void changePassword() {
        login("13800000004", "123456");
        View me = openMeTab(launch());
        clickRow(me, "老王");
        MeInfoFragment info = open();
        click(info, R.id.passwordItem);
        Fragment password = open();
        type(password, R.id.oldPasswordEditText, "123456");
        type(password, R.id.passwordEditText, "pass4321");
        type(password, R.id.confirmPasswordEditText, "pass4321");
        click(password, R.id.submitButton);
        closes(password);
        // Logging out and back in with the new password shows the server changed it.
        LoginUser.clear();
        assertEquals("老王", login("13800000004", "pass4321").getNickname());
    }

    /** A picture as the gallery hands it back. */
    static Bitmap picture() throws Exception {
        // Decodes a PNG from the test data into the Bitmap that a gallery would hand back.
        byte[] png = Files.readAllBytes(Paths.get("stubs/data/image1.png"));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
