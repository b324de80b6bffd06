/*
 * Draws a ring of fading red dots that drift toward the middle of an inflated layout, and redraws
 * itself about every 350 ms. Particles are created on the first draw, once child sizes are
 * measured. Each one is placed between the radius of the progress child and 50 pixels beyond it,
 * around the root child's center. Each onDraw paints every particle, lowers its alpha and steps it
 * toward the center, then restores its start state once alpha reaches 0.3. It then schedules the
 * next invalidate.
 */
package com.selrelor.airfilter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.selrelor.airfilter.R;

import java.util.ArrayList;
import java.util.List;

public class AirStatusView extends FrameLayout {

    private Paint paint;
    /**
     * Filled by initParticles only while empty; particles are then reused through reset rather
     * than replaced.
     */
    private List<Particle> particles = new ArrayList<AirStatusView.Particle>();
    /**
     * Half the measured width of the progress child, in pixels, set on the first draw.
     */
    private float radius;
    private View rootView;

    private Runnable invalidateRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
        }
    };

    public AirStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public AirStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // FrameLayout skips onDraw by default; without this no particle would be painted.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.RED);

        rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.widget_air_status, this, true);
        // Replaces the returned container with the child whose id is root; its measured size gives
        // the center used for placement and drift.
        rootView = findViewById(R.id.root);
    }

    private void initParticles() {
        View view = findViewById(R.id.progress);
        radius = view.getMeasuredWidth() / 2;

        particles.clear();
        for (int i = 0; i < 30; i++) {
            // This local radius, 3 to 12 pixels after truncation, shadows the field, hence
            // this.radius below.
            int radius = (int) (3 + Math.random() * 10);
            float alpha = (float) (0.7 + Math.random() * 0.3);

            float r = this.radius;
            // The distance from the center is r plus 0 to 50 pixels; with r = 100 a dot lands 100
            // to 150 pixels out.
            float distance = (float) (r + Math.random() * (50 + r - r));
            float angle = (float) (Math.random() * 360);
            float x = (float) (distance * Math.sin(angle))
                    + rootView.getMeasuredWidth() / 2;
            float y = (float) (distance * Math.cos(angle))
                    + rootView.getMeasuredHeight() / 2;

            Particle particle = new Particle(radius, alpha, x, y);
            particles.add(particle);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Sizes are zero before layout, so particles are built on the first draw instead of in
        // initView.
        if (particles.size() == 0) {
            initParticles();
        }
        for (int i = 0; i < particles.size(); i++) {
            Particle p = particles.get(i);
            paint.setAlpha((int) (p.alpha * 255));
            canvas.drawCircle(p.x, p.y, p.radius, paint);
            // Alpha drops by 0.01, 0.015 or 0.02 per frame; from 0.85 at the average 0.015 it
            // reaches 0.3 after about 37 frames, roughly 13 seconds at 350 ms.
            int step = (int) (Math.random() * 3);
            if (step == 0) {
                p.alpha = p.alpha - 0.01f;
            } else if (step == 1) {
                p.alpha = p.alpha - 0.015f;
            } else {
                p.alpha = p.alpha - 0.02f;
            }
            float centerX = rootView.getMeasuredWidth() / 2;
            float centerY = rootView.getMeasuredHeight() / 2;
            int pStep = (int) (Math.random() * 3);
            float f = 1f;
            if (pStep == 0) {
                f = 1f;
            } else if (pStep == 1) {
                f = 2f;
            } else {
                f = 3f;
            }

            // drift the particle toward the center
            if (p.x < centerX && p.y < centerY) {
                // Each axis moves f pixels (1 to 3) per frame; a dot on a center line counts as
                // past it and moves back, so it can jitter around the center.
                p.x = p.x + f;
                p.y = p.y + f;
            } else if (p.x < centerX && p.y >= centerY) {
                p.x = p.x + f;
                p.y = p.y - f;
            } else if (p.x >= centerX && p.y < centerY) {
                p.x = p.x - f;
                p.y = p.y + f;
            } else if (p.x >= centerX && p.y >= centerY) {
                p.x = p.x - f;
                p.y = p.y - f;
            }
            if (p.alpha <= 0.3f) {
                // Reset returns the dot to its first position and alpha, so the same 30 dots loop.
                p.reset();
            }
        }
        super.onDraw(canvas);
        // Removing first keeps at most one pending redraw, even when something else also triggers
        // onDraw.
        removeCallbacks(invalidateRunnable);
        postDelayed(invalidateRunnable, 350);
    }

    /**
     * Holds a dot's current and starting state; reset copies the starting values back.
     */
    private static class Particle {
        private int radius;
        private float alpha;
        private float x, y;
        private int initialRadius;
        private float initialAlpha, initialX, initialY;

        public Particle(int radius, float alpha, float x, float y) {
            this.radius = radius;
            this.alpha = alpha;
            this.x = x;
            this.y = y;
            initialRadius = radius;
            initialAlpha = alpha;
            initialX = x;
            initialY = y;
        }

        public void reset() {
            radius = initialRadius;
            alpha = initialAlpha;
            x = initialX;
            y = initialY;
        }

    }
}
