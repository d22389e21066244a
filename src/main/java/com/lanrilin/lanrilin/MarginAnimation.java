/*
 * Builds a 500 ms vertical TranslateAnimation that slides a view between two top or bottom
 * margins. When the animation ends, a forward run writes the target margin into the layout params
 * and a reversed run hides the view with GONE.
 */
package com.lanrilin.lanrilin;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class MarginAnimation
{
    private int type;
    private View target;
    private boolean reverse;

    public static final int TYPE_FROM_TOP = 0;
    public static final int TYPE_FROM_BOTTOM = 1;

    public static final int DURATION = 500;

    public MarginAnimation(View target, int type, boolean reverse)
    {
        this.type = type;
        this.target = target;
        this.reverse = reverse;
    }

    /**
     * Returns a new instance with the direction flipped; this one is left unchanged.
     */
    public MarginAnimation reverse()
    {
        return new MarginAnimation(target, type, !reverse);
    }

    public TranslateAnimation makeAnimation(int fromMargin, int toMargin)
    {
        final int to;

        // For a bottom margin a larger target moves the view up: from 0 to 100 gives -100, while a
        // top margin from 0 to 100 gives +100.
        int value = type == TYPE_FROM_BOTTOM ?
            fromMargin - toMargin :
            toMargin - fromMargin;

        // Reversing negates the offset and swaps the margins so the slide runs back toward the
        // original position.
        if(reverse)
        {
            value *= -1;
            int temp = fromMargin;
            fromMargin = toMargin;
            toMargin = temp;
        }

        to = toMargin;

        TranslateAnimation animation = new TranslateAnimation(
                0, 0, 0, value);

        animation.setDuration(DURATION);
        animation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationEnd(Animation a)
                {
                    // The animation is cleared before the layout change so the final margin takes
                    // over from the translation.
                    target.clearAnimation();

                    if(!reverse)
                        setMargin(target, to);
                    else
                        target.setVisibility(View.GONE);
                }
                public void onAnimationStart(Animation a) {}
                public void onAnimationRepeat(Animation a) {}
            });

        return animation;
    }

    /**
     * The value is written unchanged into the margin for this type's edge, then a layout pass is
     * requested.
     */
    private void setMargin(View view, int marginInDips)
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

        if(type == TYPE_FROM_BOTTOM)
            layoutParams.bottomMargin = marginInDips;
        else
            layoutParams.topMargin = marginInDips;

        view.requestLayout();
    }
}
