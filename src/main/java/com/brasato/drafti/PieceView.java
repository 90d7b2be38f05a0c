package com.brasato.drafti;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A piece on the board. InGameActivity.animateMove sets where the piece lands and what runs then;
 * when the move's animation ends, the piece takes its place at animDestLeft/animDestTop and runs
 * after, once.
 */
public class PieceView extends ImageView {

    public int animDestTop;
    public int animDestLeft;
    public Runnable after;

    public PieceView(Context context) {
        super(context);
    }

    @Override
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearAnimation();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.leftMargin = animDestLeft;
                params.topMargin = animDestTop;
                setLayoutParams(params);
                Runnable run = after;
                after = null;
                if (run != null) {
                    run.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        super.startAnimation(animation);
    }
}
