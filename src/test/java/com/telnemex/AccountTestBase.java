package com.telnemex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;
import com.telnemex.common.API;
import com.telnemex.common.controller.BaseActivity;
import com.telnemex.common.controller.FragmentActivity;
import com.telnemex.common.model.APIFailureResponse;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.main.MainActivity;
import com.telnemex.user.controller.MeFragment;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the account tests: screens opened, closed and answered as Android does, the main
 * looper run with its clock moving (HUD delays), and taps and typing on the real views.
 */
public abstract class AccountTestBase extends AppTestBase {

    /** A screen the test opened: its controller, the activity that started it and the request. */
    private static class Screen {
        ActivityController<FragmentActivity> controller;
        Activity caller;
        int requestCode;
    }

    private final Map<Activity, Screen> screens = new HashMap<Activity, Screen>();

    /**
     * Screens still open are destroyed, so their fragments stop listening to the app's events, and
     * the sign-in stand-ins answer "complete" again.
     */
    @After
    public void destroyScreens() {
        Tencent.nextOutcome = "complete";
        SsoHandler.nextOutcome = "complete";
        for (Screen screen : screens.values()) {
            screen.controller.pause().stop().destroy();
        }
        screens.clear();
    }

    /** Starts the intent's screen from the front activity, as the app's links do, and opens it. */
    <T extends Fragment> T start(Intent intent) {
        CommonHelper.startActivity(intent);
        return open();
    }

    /** Opens the screen the front activity last started, as Android does, and gives its fragment. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T open() {
        Screen screen = new Screen();
        screen.caller = BaseActivity.activityStack.getFirst();
        ShadowActivity.IntentForResult started = shadowOf(screen.caller).getNextStartedActivityForResult();
        assertNotNull("no screen was started", started);
        shadowOf(screen.caller).getNextStartedActivity();
        screen.requestCode = started.requestCode;
        screen.controller = Robolectric.buildActivity(FragmentActivity.class, started.intent).setup();
        screens.put(screen.controller.get(), screen);
        idle();
        return (T) screen.controller.get().getFragment();
    }

    /** Opens the next screen once the front one has started it (after its HUD, say). */
    <T extends Fragment> T openWhenStarted() {
        settle("next screen", () -> shadowOf(BaseActivity.activityStack.getFirst()).peekNextStartedActivityForResult() != null);
        return open();
    }

    /**
     * Waits until the fragment's screen finishes, then destroys it and hands its result to the
     * activity that started it for one, as Android does.
     */
    void closes(Fragment fragment) {
        Activity activity = fragment.getActivity();
        settle(fragment.getClass().getSimpleName() + " closes", activity::isFinishing);
        Screen screen = screens.remove(activity);
        screen.controller.pause().stop().destroy();
        if (screen.requestCode >= 0) {
            shadowOf(screen.caller).callOnActivityResult(screen.requestCode,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        idle();
    }

    /** The fragment class of the screen that from last started, consumed. */
    static Class startedScreen(Activity from) {
        shadowOf(from).getNextStartedActivityForResult();
        return (Class) shadowOf(from).getNextStartedActivity().getSerializableExtra("class");
    }

    /** Idles the main looper, moving its clock on (HUD delays, animations), until cond holds. */
    static void settle(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Clicks the Me tab and returns the Me tab's view. */
    static View openMeTab(MainActivity main) {
        main.findViewById(R.id.tabMe).performClick();
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MeFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Me tab");
    }

    /** Taps the list row that shows text. */
    static void clickRow(View root, String text) {
        ListView list = findAll(root, ListView.class).get(0);
        settle("row " + text, () -> texts(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
    }

    static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    static void click(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    static boolean hudShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The text of the HUD shown last, "" before any. */
    static String hud() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Calls the API as the app does and gives the reply; fails on a refusal. */
    static JSONObject call(String url, Params params) {
        final JSONObject[] reply = new JSONObject[1];
        API.execute(new APIRequest(url, params) {
            @Override
            public void onSuccess(APISuccessResponse response) {
                reply[0] = response.getResponse();
            }

            @Override
            public void onFailure(APIFailureResponse response) {
                throw new AssertionError(url + ": " + response.getMessage());
            }
        });
        waitFor(url, () -> reply[0] != null);
        return reply[0];
    }
}
