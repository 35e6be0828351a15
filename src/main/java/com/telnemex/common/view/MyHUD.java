/*
 * Wraps the WQHUD widget with preset icons for loading, progress, success and failure. Static
 * helpers build and show a HUD and, except for loading, dismiss it after 1500 ms. Overrides of
 * setText, show, dismiss and setIconView cast the parent's result back to MyHUD, so calls chain
 * without casts. Each icon preset replaces the icon view, so the last setup call wins.
 */
package com.telnemex.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.telnemex.R;

import wq.widget.hud.WQHUD;
import wq.widget.hud.WQHUDIconView;
import wq.widget.hud.WQHUDImageIconView;
import wq.widget.hud.WQHUDProgressIconView;
import wq.widget.hud.WQHUDRotateImageIconView;

public class MyHUD extends WQHUD {

    /**
     * Delay in milliseconds before either dismissDelayed variant hides the HUD.
     */
    private static final int hideDelayMillis = 1500;

    public MyHUD(Activity context) {
        super(context);
    }

    /**
     * 纯文字不带变化
     */
    public MyHUD setupText() {
        return setIconView(null);
    }

    public MyHUD setupLoading() {
        return setIconView(new WQHUDRotateImageIconView(getContext(), R.drawable.hud_loading));
    }

    /**
     * 进度
     */
    public MyHUD setupProgress() {
        Context context = getContext();
        // The progress icon is sized at 36 dp converted to pixels; for example, 72 px on a display
        // with density 2.
        return setIconView(new WQHUDProgressIconView(context, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics())));
    }

    public MyHUD setProgress(float progress) {
        // Progress is applied only when the current icon is a progress icon; otherwise the call
        // does nothing, so setupProgress must come first.
        if (getIconView() instanceof WQHUDProgressIconView) {
            WQHUDProgressIconView iconView = (WQHUDProgressIconView) getIconView();
            iconView.setProgress(progress);
        }
        return this;
    }

    public MyHUD setupSuccess() {
        return setIconView(new WQHUDImageIconView(getContext(), R.drawable.hud_success));
    }

    public MyHUD setupFailure() {
        return setIconView(new WQHUDImageIconView(getContext(), R.drawable.hud_failure));
    }

    public static MyHUD showLoadingText(Activity context, String text) {
        // Unlike the other helpers, this one schedules no dismissal, so the returned HUD is left
        // for the caller to dismiss.
        return new MyHUD(context).setupLoading().setText(text).show();
    }

    public static MyHUD showFailureText(Activity context, String text) {
        return showFailureText(context, text, null);
    }

    public static MyHUD showText(Activity context, String text) {
        return new MyHUD(context).setText(text).show().dismissDelayed();
    }

    public static MyHUD showSuccessText(Activity context, String text) {
        return showSuccessText(context, text, null);
    }

    public static MyHUD showFailureText(Activity context, String text, OnDismissListener listener) {
        return new MyHUD(context).setupFailure().setText(text).show().dismissDelayed(listener);
    }

    public static MyHUD showSuccessText(Activity context, String text, OnDismissListener listener) {
        return new MyHUD(context).setupSuccess().setText(text).show().dismissDelayed(listener);
    }

    @Override
    public MyHUD setText(CharSequence text) {
        return (MyHUD) super.setText(text);
    }

    @Override
    public MyHUD show() {
        return (MyHUD) super.show();
    }

    public MyHUD dismissDelayed() {
        super.dismissDelayed(hideDelayMillis);
        return this;
    }

    public MyHUD dismissDelayed(OnDismissListener listener) {
        // The listener is set before the dismissal is scheduled, so it is in place when the
        // delayed dismissal runs; a null listener is passed through as given.
        setOnDismissListener(listener);
        super.dismissDelayed(hideDelayMillis);
        return this;
    }

    @Override
    public MyHUD dismiss() {
        return (MyHUD) super.dismiss();
    }

    @Override
    public MyHUD setIconView(WQHUDIconView iconView) {
        return (MyHUD) super.setIconView(iconView);
    }

}
