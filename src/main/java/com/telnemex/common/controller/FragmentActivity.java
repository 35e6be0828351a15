/*
 * Generic host activity that creates the fragment named by the "class" extra, copies the other
 * extras into that fragment's fields of the same name by reflection, and adds it to the container.
 * It forwards finish, image results, back presses, key events and touch events to the fragment
 * side. finish and image paths go to a BaseFragment's hooks. Keys and touches go to optional
 * handler objects set through the setters, and the default handling is used when no handler is set
 * or the handler returns false.
 */
package com.telnemex.common.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.telnemex.R;

import java.lang.reflect.Field;
import java.util.List;

import org.df.runtime.ObjectRuntime;

public class FragmentActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    private FrameLayout container;
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is BaseActivity's setContentView, so the back button and title view are wired too.
        setContentView(R.layout.fragment_activity);
        container = (FrameLayout) findViewById(R.id.container);

        container.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Any failure here is only printed, for example missing extras, a class without a public
        // no-argument constructor, or a field whose type does not match its extra. The container
        // then stays empty.
        try {
            Bundle bundle = getIntent().getExtras();
            Class cls = (Class)bundle.getSerializable("class");
            Object object = cls.newInstance();
            if (object instanceof Fragment) {
                fragment = (Fragment)object;
                // Copy the extras into the fragment's fields of the same name
                List<Field> fieldList = ObjectRuntime.getFields(cls);
                // Example: an extra named url matches ImageFragment's url field, when getFields
                // lists that field, and is set before the fragment is added, so onActivityCreated
                // can read it.
                for (String key : bundle.keySet()) {
                    for (Field field : fieldList) {
                        if (field.getName().equals(key)) {
                            // Makes private fields writable.
                            field.setAccessible(true);
                            Object value = bundle.get(key);
                            field.set(object, value);
                        }
                    }
                }
                // commit is scheduled rather than immediate, so getFragment can return the
                // instance before its views exist.
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public void finish() {
        super.finish();
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment)fragment;
            baseFragment.onFinish();
        }
    }

    @Override
    protected void onActivityResultForImageContent(String pathName) {
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment)fragment;
            baseFragment.onActivityResultForImageContent(pathName);
        }
    }

    @Override
    protected boolean onActivityResultForImageCapture(String pathName) {
        // Returns the fragment's answer, or BaseActivity's false when the fragment is not a
        // BaseFragment.
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment)fragment;
            return baseFragment.onActivityResultForImageCapture(pathName);
        } else {
            return super.onActivityResultForImageCapture(pathName);
        }
    }

    @Override
    public void onBackPressed() {
        // A handler that returns true consumes the event. A null handler or a false return falls
        // back to the default, and every key method below follows the same rule.
        if (keyHandler == null || !keyHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyHandler == null || !keyHandler.onKeyLongPress(keyCode, event)) {
            return super.onKeyLongPress(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (keyHandler == null || !keyHandler.onKeyMultiple(keyCode, repeatCount, event)) {
            return super.onKeyMultiple(keyCode, repeatCount, event);
        }
        return true;
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (keyHandler == null || !keyHandler.onKeyShortcut(keyCode, event)) {
            return super.onKeyShortcut(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyHandler == null || !keyHandler.onKeyUp(keyCode, event)) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyHandler == null || !keyHandler.onKeyDown(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Holds one handler at a time; each call to setKeyHandler replaces it.
     */
    private FragmentKeyHandler keyHandler;

    public void setKeyHandler(FragmentKeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }

    public FragmentKeyHandler getKeyHandler() {
        return keyHandler;
    }

    private FragmentTouchHandler touchHandler;

    public void setTouchHandler(FragmentTouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    public FragmentTouchHandler getTouchHandler() {
        return touchHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This sees only touches that no view consumed, since only those reach an activity's
        // onTouchEvent.
        if (touchHandler == null || !touchHandler.onTouchEvent(event)) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void onGlobalLayout() {
        if (container.getRootView().getHeight() - container.getHeight() > 100) {
        }
    }
}
