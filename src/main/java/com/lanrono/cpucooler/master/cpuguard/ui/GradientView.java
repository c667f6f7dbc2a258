/*
 * Fills the view with a vertical two-colour gradient held in topColor and bottomColor.
 * setColorType swaps both at once, while setColor and animateToColor run a 0-to-1 animator that
 * blends each end from its current colour to the target with ArgbEvaluator. Every change, and
 * detaching, cancels the running fade first, so at most one fade writes the colours. The view
 * starts blue.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lanrono.cpucooler.master.R;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * A page background: a top-to-bottom gradient in one of the state colours, set at once or faded
 * to over a time.
 */
public class GradientView extends View {

    public enum ColorType {
        BLUE(R.color.gradient_blue_top, R.color.gradient_blue_bottom),
        RED(R.color.gradient_red_top, R.color.gradient_red_bottom),
        GREEN(R.color.gradient_green_top, R.color.gradient_green_bottom);

        /**
         * Colour resource ids, resolved to colours only when a type is applied.
         */
        final int topColorRes;
        final int bottomColorRes;

        ColorType(int topColorRes, int bottomColorRes) {
            this.topColorRes = topColorRes;
            this.bottomColorRes = bottomColorRes;
        }
    }

    /** As long as the finish page's cooling animation. */
    private static final long DEFAULT_FADE_MS = 2500;

    private final Paint paint = new Paint();
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private int topColor;
    private int bottomColor;
    /**
     * The fade in progress, or null once it is cancelled.
     */
    private ValueAnimator fade;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorType(ColorType.BLUE);
    }

    public void setColorType(ColorType type) {
        // Cancelling first keeps a still-running fade from overwriting the colours just set on its
        // next frame.
        cancelFade();
        topColor = getResources().getColor(type.topColorRes);
        bottomColor = getResources().getColor(type.bottomColorRes);
        invalidate();
    }

    public void animateToColor(ColorType type) {
        setColor(type, DEFAULT_FADE_MS);
    }

    /**
     * Fades from the colours shown now to the given type's over duration ms.
     */
    public void setColor(ColorType type, long duration) {
        cancelFade();
        // Starts from what is on screen now, including a half-finished earlier fade, so switching
        // mid-fade carries on without a jump.
        final int fromTop = topColor;
        final int fromBottom = bottomColor;
        final int toTop = getResources().getColor(type.topColorRes);
        final int toBottom = getResources().getColor(type.bottomColorRes);
        fade = ValueAnimator.ofFloat(0f, 1f);
        fade.setDuration(duration);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                // Each of the four channels is mixed at the same fraction; halfway from 0xFF0000FF
                // to 0xFFFF0000 gives 0xFF7F0080.
                topColor = (Integer) evaluator.evaluate(fraction, fromTop, toTop);
                bottomColor = (Integer) evaluator.evaluate(fraction, fromBottom, toBottom);
                invalidate();
            }
        });
        fade.start();
    }

    private void cancelFade() {
        if (fade != null) {
            fade.cancel();
            fade = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelFade();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shader is rebuilt every frame because the height and both colours can change between
        // frames.
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), topColor, bottomColor,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
