/*
 * Draws a thermometer whose mercury height and colour follow one level between a cool and a warm
 * mark. setAnimationEnabled picks the starting level and must be called before
 * playCoolDownAnimation, which returns without effect otherwise. That animation moves the level
 * down to the cool mark and redraws on every frame, while onDraw turns whatever level is current
 * into geometry and a blended colour.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * The thermometer in the result list's header. With animation enabled it starts warm and its
 * mercury drops on playCoolDownAnimation; without, it shows the cool level at once.
 */
public class ThermometerView extends View {

    private static final float WARM_LEVEL = 0.8F;
    private static final float COOL_LEVEL = 0.35F;
    private static final int WARM_COLOR = 0xFFFF5252;
    private static final int COOL_COLOR = 0xFF40C4FF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final ArgbEvaluator colors = new ArgbEvaluator();
    private boolean animationEnabled;
    private float level = COOL_LEVEL;

    public ThermometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
        level = enabled ? WARM_LEVEL : COOL_LEVEL;
        invalidate();
    }

    public void playCoolDownAnimation() {
        if (!animationEnabled) {
            return;
        }
        // Starts from the current level, so a second call after the drop animates 0.35 to 0.35 and
        // shows no change.
        ValueAnimator animator = ValueAnimator.ofFloat(level, COOL_LEVEL);
        animator.setDuration(800L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                level = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The bulb radius is capped by both dimensions: a 100 x 400 px view gives min(50, 80) =
        // 50, a tube half-width of 25 and a bulb centre at y = 350.
        float bulb = Math.min(w / 2F, h / 5F);
        float tube = bulb / 2F;
        float cx = w / 2F;
        float bulbY = h - bulb;
        // This is 0 at the cool level and 1 at the warm one, so 0.575 blends the two colours half
        // and half; anything below 0 is clamped.
        float fraction = (level - COOL_LEVEL) / (WARM_LEVEL - COOL_LEVEL);
        int mercury = (Integer) colors.evaluate(Math.max(0F, fraction), COOL_COLOR, WARM_COLOR);

        // White glass, then the mercury column up to the level, then the bulb.
        paint.setColor(Color.WHITE);
        rect.set(cx - tube - 3, 0, cx + tube + 3, bulbY);
        canvas.drawRoundRect(rect, tube + 3, tube + 3, paint);
        canvas.drawCircle(cx, bulbY, bulb + 3, paint);
        paint.setColor(mercury);
        // The column top rises from the bulb centre by level times the tube length: with the sizes
        // above, 0.35 tops out at 350 - 325 x 0.35 = 236.25 and 0.8 at 90.
        rect.set(cx - tube / 2F, bulbY - (bulbY - tube) * level, cx + tube / 2F, bulbY);
        canvas.drawRect(rect, paint);
        canvas.drawCircle(cx, bulbY, bulb - 3, paint);
    }
}
