/*
 * Base support fragment that logs lifecycle steps, wires an optional back button to back(), and
 * runs API requests. The handles of those requests are kept so onDestroy can cancel them. It
 * tracks its visibility in a three-value state and passes each visibility change on to child
 * fragments registered through addChild, as direct onResume and onPause calls. onPause hides a
 * visible fragment and marks it visible-before, so the next onResume shows it again. Helpers that
 * reach the host activity do nothing, or return null, when the fragment is detached.
 */
package com.telnemex.common.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.API;
import com.telnemex.common.MyLog;
import com.telnemex.common.model.APIFailureResponse;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.view.MyHUD;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements APIController {

    /**
     * Handles of the requests started by execute, cancelled together in onDestroy.
     */
    private LinkedList<RequestHandle> requestQueue = new LinkedList<RequestHandle>();

    /**
     * Filled only through addChild. setUserVisibleHint calls each child's onResume or onPause
     * directly.
     */
    private ArrayList<BaseFragment> children = new ArrayList<BaseFragment>();

    /**
     * Initialized per instance from the runtime class, so each subclass logs under its own simple
     * name.
     */
    public final String TAG = getClass().getSimpleName();
    public final String pageName = TAG;

    protected View backButton;
    protected TextView titleView;
    /**
     * Set in onAttach and not cleared in onDetach.
     */
    protected Activity context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        MyLog.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG, "onCreate");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyLog.d(TAG, "onViewCreated");
        // Layouts without these ids leave the fields null.
        backButton = view.findViewById(R.id.backButton);
        titleView = (TextView) view.findViewById(R.id.titleView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.d(TAG, "onActivityCreated");
        // The listener calls the overridable back(), so a subclass can change what the back button
        // does.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    back();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "onStart");
    }

    /**
     * Restores the visible state if the fragment was visible before it was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume");
        if (state == STATE_VISIBLE_BEFORE) {
            setUserVisibleHint(true);
        }
    }

    /**
     * Hides a visible fragment and remembers that it was visible before.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyLog.d(TAG, "onPause");
        // An invisible fragment keeps STATE_INVISIBLE here, so onResume does not show it.
        if (state == STATE_VISIBLE) {
            setUserVisibleHint(false);
            // Assigned after setUserVisibleHint(false), because that call sets STATE_INVISIBLE and
            // would overwrite this mark.
            state = STATE_VISIBLE_BEFORE;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyLog.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "onDestroy");
        // Cancels every handle that execute has added, with interruption allowed.
        for (RequestHandle requestHandle : requestQueue) {
            requestHandle.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.d(TAG, "onDetach");
    }

    /**
     * Returns null when the host is not an AppCompatActivity, which includes the detached case
     * where getActivity is null.
     */
    public AppCompatActivity getAppCompatActivity() {
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            activity = (AppCompatActivity)activity;
        } else {
            activity = null;
        }
        return (AppCompatActivity) activity;
    }

    public BaseActivity getBaseActivity() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            activity = (BaseActivity)activity;
        } else {
            activity = null;
        }
        return (BaseActivity) activity;
    }

    /**
     * FragmentActivity here is this package's host class; any other host yields null.
     */
    public FragmentActivity getFragmentActivity() {
        Activity activity = getActivity();
        if (activity instanceof FragmentActivity) {
            activity = (FragmentActivity)activity;
        } else {
            activity = null;
        }
        return (FragmentActivity) activity;
    }

    /**
     * Example sequence: a hint of true gives 1; onPause sets 0 and then 2; onResume sees 2 and
     * sets 1 again.
     */
    public static final int STATE_INVISIBLE = 0;
    public static final int STATE_VISIBLE = 1;
    public static final int STATE_VISIBLE_BEFORE = 2;
    /**
     * Starts at 0, STATE_INVISIBLE.
     */
    private int state;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Every true hint sets visible and every false hint sets invisible, so the visible-before
        // mark lasts only until the next hint.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            state = STATE_VISIBLE;
        } else {
            state = STATE_INVISIBLE;
        }
        // A visible child that is paused here becomes visible-before, so it is shown again when
        // the parent becomes visible.
        for (BaseFragment child : children) {
            if (isVisibleToUser) {
                child.onResume();
            } else {
                child.onPause();
            }
        }
    }

    /**
     * Duplicates are allowed, and a child added twice receives each callback twice.
     */
    public void addChild(BaseFragment fragment) {
        children.add(fragment);
    }

    public void removeChild(BaseFragment fragment) {
        // Removes only the first occurrence.
        children.remove(fragment);
    }

    public int getChildCount() {
        return children.size();
    }

    public BaseFragment getChildAt(int idx) {
        return children.get(idx);
    }

    public int indexOfChild(BaseFragment child) {
        return children.indexOf(child);
    }

    public void back() {
        finish();
    }

    /**
     * Declared final, so subclasses change back() or onFinish() instead. Does nothing when
     * detached.
     */
    public final void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Called by this package's FragmentActivity from its finish().
     */
    public void onFinish() {}

    public void setResult(int resultCode) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode);
        }
    }

    /**
     * FragmentActivity passes the picked or captured image path here, and it returns the capture
     * hook's result to BaseActivity.
     */
    public void onActivityResultForImageContent(String pathName) {}
    public boolean onActivityResultForImageCapture(String pathName) { return false; }

    @Override
    public void execute(final APIRequest request) {
        execute(request, null);
    }

    @Override
    public void execute(final APIRequest request, final MyHUD hud) {
        // Wraps the caller's request in a new APIRequest with the same URL and params. JSON
        // parsing still goes to the caller's handleResponse, and on failure the HUD is shown after
        // the caller's onFailure.
        RequestHandle requestHandle = API.execute(new APIRequest(request.getUrl(), request.getParams()) {
            @Override
            public void onSuccess(APISuccessResponse response) {
                request.onSuccess(response);
            }
            @Override
            public void onFailure(APIFailureResponse response) {
                request.onFailure(response);
                // On failure the HUD shows the response message and dismisses itself after a
                // delay. The success path never touches the HUD.
                if (hud != null) {
                    hud.setupFailure()
                            .setText(response.getMessage())
                            .show()
                            .dismissDelayed();
                }
            }
            @Override
            public Object handleResponse(JSONObject response) throws Throwable {
                return request.handleResponse(response);
            }
        });
        // push adds the handle at the head of the list.
        requestQueue.push(requestHandle);
    }

    /**
     * Does nothing when the fragment is detached.
     */
    public final void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }
}
