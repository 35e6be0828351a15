/*
 * Checks the account screens' rules against the test server, using AccountTestBase's helpers to
 * open screens, type, click and wait on the HUD. Each test launches the app first. Several feed
 * bad input and then assert that the form stayed open and no next screen started. Others follow
 * LoginUser's cache file and its in-memory copy across a simulated restart, or the outcomes of the
 * sign-in buttons. The refuses helper fills a form and expects one failure message; restart drops
 * the static user and the push alias by reflection.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;
import com.telnemex.common.model.Params;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.user.controller.LoginFragment;
import com.telnemex.user.controller.RegisterFragment;
import com.telnemex.user.controller.ResetPasswordFragment;
import com.telnemex.user.controller.UpdateNicknameFragment;
import com.telnemex.user.controller.UpdatePasswordFragment;
import com.telnemex.user.controller.ValidateCodeFragment;
import com.telnemex.user.controller.ValidateMobileFragment;
import com.telnemex.user.model.LoginUser;

import org.df.runtime.ObjectRuntime;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import cn.jpush.android.api.JPushInterface;

/**
 * The rules the account screens rest on: field checks, the result chain of the register and reset
 * screens, LoginUser's cache file and AuthorizeAPI's outcomes.
 */
public class AccountRulesTest extends AccountTestBase {

    /**
     * On the login screen submit needs both username and password, so either one alone, or a
     * cleared field, turns it off.
     */
    @Test
    public void submitButtonsFollowTheirFields() {
        launch();
        Fragment login = start(CommonHelper.newFragmentActivityIntent(LoginFragment.class));
        View submit = login.getView().findViewById(R.id.submitButton);
        assertFalse(submit.isEnabled());
        type(login, R.id.passwordEditText, "123456");
        assertFalse("password only", submit.isEnabled());
        type(login, R.id.usernameEditText, "13800000001");
        assertTrue(submit.isEnabled());
        type(login, R.id.passwordEditText, "");
        assertFalse("username only", submit.isEnabled());

        // Both validation screens have a single field, so one character turns submit on and
        // clearing it turns submit off again; the field id is picked per screen.
        for (Class screen : new Class[]{ValidateMobileFragment.class, ValidateCodeFragment.class}) {
            Fragment fragment = start(CommonHelper.newFragmentActivityIntent(screen).putExtra("mobile", "13900000001"));
            int field = screen == ValidateMobileFragment.class ? R.id.mobileEditText : R.id.codeEditText;
            submit = fragment.getView().findViewById(R.id.submitButton);
            assertFalse(submit.isEnabled());
            type(fragment, field, "1");
            assertTrue(submit.isEnabled());
            type(fragment, field, "");
            assertFalse(submit.isEnabled());
        }

        // The nickname screen needs a logged-in user; its field starts with the current nickname,
        // so submit stays off until the text differs.
        login("13800000001", "123456");
        Fragment nickname = start(CommonHelper.newFragmentActivityIntent(UpdateNicknameFragment.class));
        submit = nickname.getView().findViewById(R.id.submitButton);
        assertFalse("the unchanged nickname", submit.isEnabled());
        type(nickname, R.id.nicknameEditText, " \t ");
        assertFalse("whitespace only", submit.isEnabled());
        // Spaces around a name are allowed as long as something remains inside them; spaces and a
        // tab alone are not.
        type(nickname, R.id.nicknameEditText, " 明 ");
        assertTrue(submit.isEnabled());
    }

    @Test
    public void mobileCheckRefusesShortAndWrongNumbers() {
        launch();
        // Each case is the type extra, the mobile and the expected message. Ten digits fail the
        // format check, type 0 refuses a registered mobile and type 1 refuses an unregistered one.
        String[][] cases = {
                {"0", "1380000000", "请输入正确的手机号码"},
                {"0", "13800000001", "手机号码已注册"},
                {"1", "13900000001", "手机号码未注册"},
        };
        for (String[] c : cases) {
            Fragment mobile = start(CommonHelper.newFragmentActivityIntent(ValidateMobileFragment.class)
                    .putExtra("type", Integer.parseInt(c[0])));
            type(mobile, R.id.mobileEditText, c[1]);
            click(mobile, R.id.submitButton);
            // Waiting for the HUD to close before the next case keeps hud() from matching the
            // previous case's message.
            settle(c[2], () -> hud().contains(c[2]));
            settle("HUD gone", () -> !hudShown());
            // A refused mobile starts no code screen.
            assertNull(c[1], shadowOf(mobile.getActivity()).peekNextStartedActivityForResult());
        }
    }

    @Test
    public void codeCheckRefusesShortAndWrongCodes() {
        launch();
        Fragment code = start(CommonHelper.newFragmentActivityIntent(ValidateCodeFragment.class)
                .putExtra("mobile", "13900000001").putExtra("type", 0));
        // The code screen has the server send an SMS code when it opens, so the test waits until
        // the server holds one for this mobile.
        settle("SMS code", () -> TestApp.server.getSmsCode("13900000001") != null);
        type(code, R.id.codeEditText, "123");
        // performClick without idling: the exact HUD text is read at once, so a three-digit code
        // must be refused locally.
        code.getView().findViewById(R.id.submitButton).performClick();
        assertEquals("refused without asking the server", "验证码错误|", hud());
        // Picks a code that surely differs from the real one: a real "0000" gives "1111", and any
        // other code gives "0000".
        String wrong = TestApp.server.getSmsCode("13900000001").equals("0000") ? "1111" : "0000";
        type(code, R.id.codeEditText, wrong);
        click(code, R.id.submitButton);
        settle("server's refusal", () -> hud().contains("验证码错误"));
        settle("HUD gone", () -> !hudShown());
        assertNull(shadowOf(code.getActivity()).peekNextStartedActivityForResult());
    }

    @Test
    public void passwordFormsRefuseBadInput() {
        launch();
        Fragment reset = start(CommonHelper.newFragmentActivityIntent(ResetPasswordFragment.class)
                .putExtra("mobile", "13800000002"));
        // The reset form has neither a nickname nor an old password field, so refuses skips the
        // empty first value.
        refuses(reset, "密码至少6位", "", "12345", "12345");
        refuses(reset, "确认新密码失败", "", "123457", "123458");
        Fragment register = start(CommonHelper.newFragmentActivityIntent(RegisterFragment.class)
                .putExtra("mobile", "13900000001"));
        // Two spaces trim to nothing, so the nickname check fires even though the passwords are
        // valid and match.
        refuses(register, "请输入昵称", "  ", "abcdef", "abcdef");
        refuses(register, "密码至少6位", "新人", "abc", "abc");
        refuses(register, "确认密码失败", "新人", "abcdef", "abcdeg");
        login("13800000002", "123456");
        Fragment update = start(CommonHelper.newFragmentActivityIntent(UpdatePasswordFragment.class));
        refuses(update, "请输入原密码", "", "abcdef", "abcdef");
        refuses(update, "密码至少6位", "123456", "abcde", "abcde");
        refuses(update, "确认新密码失败", "123456", "abcdef", "abcdeF");
        // Here every local check passes, so the request goes out and the server refuses the wrong
        // old password.
        refuses(update, "原密码错误", "654321", "abcdef", "abcdef");
        // Nothing above reached the server's accounts.
        LoginUser.clear();
        // The old password still logs in and the register mobile is still unregistered, so neither
        // the update form nor the register form changed an account.
        assertEquals("小红", login("13800000002", "123456").getNickname());
        assertEquals(Boolean.FALSE, call("user/isRegisterMobile", new Params().set("mobile", "13900000001"))
                .optBoolean("isRegisterMobile"));
    }

    @Test
    public void chainClosesOnlyOnSuccess() {
        launch();
        Fragment mobile = start(CommonHelper.newFragmentActivityIntent(ValidateMobileFragment.class)
                .putExtra("type", 0));
        type(mobile, R.id.mobileEditText, "13900000001");
        click(mobile, R.id.submitButton);
        Fragment code = openWhenStarted();
        assertEquals(ValidateCodeFragment.class, code.getClass());
        click(code, R.id.backButton);
        closes(code);
        // Leaving the code screen by back returns no RESULT_OK, so the mobile screen stays open
        // instead of closing with it.
        assertFalse("a code screen left by back keeps the mobile screen", mobile.getActivity().isFinishing());
    }

    @Test
    public void loginUserSurvivesARestartAndClearForgetsIt() throws Exception {
        launch();
        LoginUser user = login("13800000003", "123456");
        // Login writes the user to a file named "me" in the app's cache directory.
        File file = new File(TestApp.instance.getCacheDir(), "me");
        assertTrue(file.exists());
        // With the in-memory user dropped, getMe reads the same id and token back from the file.
        restart();
        assertEquals(user.getId(), LoginUser.getMe().getId());
        assertEquals(user.getToken(), LoginUser.getMe().getToken());
        assertEquals("the alias is set again", "3", JPushInterface.alias);
        // The token read back goes with later calls: this one needs a logged-in user.
        assertTrue(call("user/getUploadToken", new Params().set("bucket", "avatar")).has("token"));

        // clear deletes the file and empties the alias, so after another restart nothing is
        // loaded.
        LoginUser.clear();
        assertFalse(file.exists());
        assertEquals("", JPushInterface.alias);
        restart();
        assertFalse(LoginUser.isLogin());

        ObjectRuntime.getObject(LoginUser.class, new JSONObject().put("id", 5)).save();
        assertFalse("a user without nickname is not kept", LoginUser.isLogin());
        // If the file does not hold a user, getMe gives null instead of failing.
        FileOutputStream out = new FileOutputStream(file);
        out.write("not a user".getBytes());
        out.close();
        assertNull(LoginUser.getMe());
    }

    @Test
    public void authorizeReportsCancelFailureAndSuccess() {
        launch();
        LoginFragment login = start(CommonHelper.newFragmentActivityIntent(LoginFragment.class));
        String[][] cases = {{"cancel", "取消授权"}, {"error", "授权失败"}};
        // For each sign-in button, cancel and error each show their own message, log nobody in and
        // leave the login screen open.
        for (int button : new int[]{R.id.authorizeQQButton, R.id.authorizeSinaButton}) {
            for (String[] c : cases) {
                // Both sign-in classes get the same outcome, so whichever button is clicked
                // answers with it.
                Tencent.nextOutcome = c[0];
                SsoHandler.nextOutcome = c[0];
                click(login, button);
                settle(c[1], () -> hud().contains(c[1]));
                settle("HUD gone", () -> !hudShown());
                assertFalse(LoginUser.isLogin());
                assertFalse(login.getActivity().isFinishing());
            }
        }
        // A completed authorization logs in a user with a generated nickname and closes the login
        // screen.
        SsoHandler.nextOutcome = "complete";
        click(login, R.id.authorizeSinaButton);
        closes(login);
        assertTrue(LoginUser.getMe().getNickname(), LoginUser.getMe().getNickname().startsWith("微博用户"));
    }

    // ---------------------------------------------------------------- helpers

    /** Fills the three fields (the first is the nickname or old password, if the form has one). */
    private void refuses(Fragment form, String message, String first, String password, String confirm) {
        // Only the register form takes a nickname first; the other forms take an old password.
        int firstField = form instanceof RegisterFragment ? R.id.nicknameEditText : R.id.oldPasswordEditText;
        // Forms without that first field, such as reset, skip it.
        if (form.getView().findViewById(firstField) != null) {
            type(form, firstField, first);
        }
        type(form, R.id.passwordEditText, password);
        type(form, R.id.confirmPasswordEditText, confirm);
        click(form, R.id.submitButton);
        settle(message, () -> hud().contains(message));
        settle("HUD gone", () -> !hudShown());
        // A refused form never finishes its activity.
        assertFalse(message, form.getActivity().isFinishing());
    }

    /** Forgets the user in memory only, as a new start of the app does. */
    private static void restart() throws Exception {
        // The static field holds the user read from the file; nulling it makes the next getMe read
        // the file again, as a fresh start of the app would.
        Field me = LoginUser.class.getDeclaredField("me");
        me.setAccessible(true);
        me.set(null, null);
        // The alias is set to null rather than "", so the alias assertion after a restart shows
        // that the reload set it again.
        JPushInterface.alias = null;
    }
}
