/*
 * An ImageView showing the loading drawable that spins whenever it is visible. setVisibility
 * clears any animation and, for VISIBLE, starts an endless one-second linear rotation about the
 * view's centre.
 */
package com.telnemex.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.telnemex.R;

public class LoadingIndicator extends ImageView {

    public LoadingIndicator(Context context) {
        this(context, null);
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageResource(R.drawable.loading);
        // Reapplies the current visibility, so a view created visible starts spinning at once.
        setVisibility(getVisibility());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Clearing first stops the spin for INVISIBLE or GONE.
        clearAnimation();
        if (visibility == View.VISIBLE) {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(Animation.INFINITE);
            startAnimation(rotate);
        }
    }

}
