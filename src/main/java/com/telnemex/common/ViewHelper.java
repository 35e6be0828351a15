package com.telnemex.common;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnemex.R;

/**
 * Gives buttons the app's looks: a submit button, a prominent (high) and a quiet (low) button.
 * The backgrounds are state lists, so enabled, pressed and disabled buttons look different.
 */
public class ViewHelper {

    public static void setupSubmitButton(View view) {
        setup(view, R.drawable.button_submit);
    }

    public static void setupHighButton(Button button) {
        setup(button, R.drawable.button_high);
    }

    public static void setupLowButton(Button button) {
        setup(button, R.drawable.button_low);
    }

    private static void setup(View view, int backgroundId) {
        view.setBackgroundResource(backgroundId);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(view.getResources().getColorStateList(R.color.buttonText));
        }
    }
}
