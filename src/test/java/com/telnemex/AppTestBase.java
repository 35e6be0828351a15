package com.telnemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnemex.common.API;
import com.telnemex.common.controller.BaseActivity;
import com.telnemex.common.controller.FragmentActivity;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.main.MainActivity;
import com.telnemex.user.model.LoginUser;

import org.df.runtime.ObjectRuntime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its users do: from the launcher, against the API server replacement that
 * TestApp starts, idling the main looper while replies are awaited.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetAppStatics() {
        // The app's own statics outlive a test in Robolectric's sandbox.
        BaseActivity.activityStack.clear();
        LoginUser.clear();
        idle();
    }

    /**
     * Runs what is due on the main looper one task at a time, the clock moving 1 ms after each,
     * so that an animation that reposts itself (WQScroller) reaches its end as on a device.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 5000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }

    /** Idles the main looper (where loopj and EventManager deliver) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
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

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Logs a seeded user in through the app's API, as LoginFragment does, for tests of screens that
     * start logged in (LoginFragment itself has its own test).
     */
    public static LoginUser login(String mobile, String password) {
        API.execute(new APIRequest("user/login", new Params().set("username", mobile).set("password", password)) {
            @Override
            public Object handleResponse(JSONObject json) throws Throwable {
                LoginUser user = ObjectRuntime.getObject(LoginUser.class, json.getJSONObject("user"));
                user.setToken(json.getString("token"));
                return user;
            }

            @Override
            public void onSuccess(APISuccessResponse response) {
                ((LoginUser) response.getObject()).save();
            }
        });
        waitFor("login", LoginUser::isLogin);
        return LoginUser.getMe();
    }

    /** Opens the FragmentActivity that `from` last started and returns its fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T openStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        idle();
        return (T) activity.getFragment();
    }

    public static <V extends View> List<V> findAll(View root, Class<V> type) {
        List<V> found = new ArrayList<V>();
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts shown on screen under root, joined by '|'. */
    public static String texts(View root) {
        StringBuilder builder = new StringBuilder();
        for (TextView view : findAll(root, TextView.class)) {
            if (view.getText().length() > 0) {
                builder.append(view.getText()).append('|');
            }
        }
        return builder.toString();
    }
}
