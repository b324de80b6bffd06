/*
 * Renders a circular progress ring on a SurfaceView from a background thread that draws a frame
 * about every 50 ms while the surface exists. Each frame fills a dark background and fits a square
 * into the smaller side of the padded area, inset by the widest stroke. It then paints the inner
 * image, the full track, the progress arc, a pulsing dot at the arc's end and the percent text.
 * When progress equals max, the dot falls from the top and fades, the finish image grows over five
 * frames and onFinish fires once. Progress and max are plain fields that the thread reads each
 * frame, so the setters take effect on the next frame.
 */
package com.selrelor.airfilter.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selrelor.airfilter.R;

public class HaloProgressBar extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {

    /**
     * Volatile so the render loop sees changes made by surfaceDestroyed and stop on other threads.
     */
    private volatile boolean running;
    private Thread thread;
    private SurfaceHolder holder;
    private Paint paint;
    /**
     * Set for each frame by drawFrame; the draw helpers use it and are only valid between lock and
     * unlock.
     */
    private Canvas canvas;
    private HaloProgressListener listener;

    /** 绘制粗细（进度圆环） */
    private float ringWidth;
    /** 绘制颜色（进度圆环） */
    private int ringColor;
    private int gradientStartColor;
    private int gradientEndColor;
    private SweepGradient sweepGradient;
    /** 当前已完成多少进度 */
    private int progress;
    /** 最大进度 */
    private int max;
    /** 跑道圆环 */
    private float trackWidth;
    /** 跑道颜色 */
    private int trackColor;

    /** 内部中间图片 */
    private Drawable innerDrawable;

    /** 完成后中间图片 */
    private Drawable finishDrawable;

    /** 起始位置 角度 */
    private int startAngle;
    /** 弧形扇面外接矩形，决定了大小位置等 */
    private RectF bounds = new RectF();

    /** 跑道原点（dot）半径 */
    private float dotRadius;
    /** 跑道原点（dot）颜色 */
    private int dotColor;
    /** 外晕半径 */
    private float haloRadius;
    /** 外晕结束颜色 */
    private int haloEndColor;
    private RadialGradient haloGradient;

    /** 中间字体大小 */
    private float textSize;
    /** 中间字体颜色 */
    private int textColor;

    /** 已扫过的弧形，圆心角度数 */
    private float sweepAngle;
    /**
     * Frames counted since the finish image started; drawFinishImage divides this by 5 to get its
     * scale.
     */
    private float finishProgress;
    private float curHaloRadius;
    /**
     * Pulse phase in degrees, from 0 to 180, advanced by nextPulse.
     */
    private float haloAngle;

    /**
     * Keeps onFinish to one call each time progress reaches max.
     */
    private boolean finishNotified;
    /**
     * Frames since the finish fall started, used as t in computeFall.
     */
    private float fallTime;
    /**
     * Both start true; drawFrame and drawFinishImage clear them, and no method in this class sets
     * them back.
     */
    private boolean showPercentText = true;
    private boolean showDot = true;

    public HaloProgressBar(Context context) {
        this(context, null);
    }

    public HaloProgressBar(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public HaloProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs) {
        readAttributes(attrs);

        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        setKeepScreenOn(true);
        setFocusableInTouchMode(true);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(textSize);
        paint.setDither(true);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.HaloProgressBar);
        // Missing attributes fall back to 0, which turns off the matching part: a zero ringWidth,
        // trackWidth, dotRadius or haloRadius skips that drawing. Max defaults to 100.
        progress = a.getInteger(R.styleable.HaloProgressBar_progress, 0);

        ringWidth = a.getDimension(R.styleable.HaloProgressBar_ringWidth, 0);
        ringColor = a.getColor(R.styleable.HaloProgressBar_ringColor, 0);
        gradientStartColor = a.getColor(R.styleable.HaloProgressBar_gradientStartColor, 0);
        gradientEndColor = a.getColor(R.styleable.HaloProgressBar_gradientEndColor, 0);

        max = a.getInteger(R.styleable.HaloProgressBar_max, 100);

        trackWidth = a.getDimension(R.styleable.HaloProgressBar_trackWidth, 0);
        trackColor = a.getColor(R.styleable.HaloProgressBar_trackColor, 0);

        innerDrawable = a.getDrawable(R.styleable.HaloProgressBar_innerDrawable);

        finishDrawable = a.getDrawable(R.styleable.HaloProgressBar_finishDrawable);

        startAngle = a.getInteger(R.styleable.HaloProgressBar_startAngle, 0);

        dotRadius = a.getDimension(R.styleable.HaloProgressBar_dotRadius, 0);
        dotColor = a.getColor(R.styleable.HaloProgressBar_dotColor, 0);

        haloRadius = a.getDimension(R.styleable.HaloProgressBar_haloRadius, 0);
        haloEndColor = a.getColor(R.styleable.HaloProgressBar_haloEndColor, 0);

        // Read as whole pixels, while the other dimensions stay fractional.
        textSize = a.getDimensionPixelSize(R.styleable.HaloProgressBar_textSize, 0);
        textColor = a.getColor(R.styleable.HaloProgressBar_textColor, 0);

        a.recycle();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // running is set before the thread starts so the loop does not exit at once.
        running = true;
        thread = new Thread(this);
        thread.start();
        // onStart fires each time a surface is created, not only once.
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        // The surface goes once this returns, so the render thread must have left its last frame.
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            drawFrame();
            t = System.currentTimeMillis() - t;
            // Frames are paced to 50 ms, about 20 per second; a frame that took 30 ms sleeps 20
            // ms, and one that took over 50 ms starts the next frame at once.
            if (t < 50) {
                try {
                    Thread.sleep(50 - t);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void drawFrame() {
        if (holder == null) {
            return;
        }
        try {
            // lockCanvas can return null while the surface is not ready; that frame is then
            // skipped and nothing is posted.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.save();
                // Translating by the padding lets all later drawing use coordinates starting at 0
                // in the content area.
                canvas.translate(getPaddingLeft(), getPaddingTop());
                int bgWidth = getMeasuredWidth() - getPaddingLeft()
                        - getPaddingRight();
                int bgHeight = getMeasuredHeight() - getPaddingTop()
                        - getPaddingBottom();
                paint.setColor(0xff262626);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, bgWidth, bgHeight, paint);

                // The ring is square, sized by the smaller content side, and sits at the top left
                // when the area is not square.
                int w = bgWidth;
                if (w > bgHeight) {
                    w = bgHeight;
                }
                // Insetting by the largest of half the ring, half the track, the halo and the dot
                // keeps each inside the square; with ring 10, track 6, halo 12 and dot 4 the inset
                // is 12, so bounds run from 12 to w - 12.
                float maxStroke = Math.max(ringWidth / 2f, trackWidth / 2f);
                maxStroke = Math.max(maxStroke, haloRadius);
                maxStroke = Math.max(maxStroke, dotRadius);
                bounds.set(maxStroke, maxStroke, w - maxStroke, w - maxStroke);
                // draw the inner image
                drawInnerImage(bounds.width(), bounds.height());
                // draw the progress track
                drawTrack();
                // draw the progress arc; this also updates the sweep angle
                // that positions the dot
                drawProgressArc();
                // draw the dot, with a halo around it
                if (showDot) {
                    drawDot();
                }
                // draw the percent number in the center
                if (showPercentText) {
                    drawPercentText();
                }
                // The finish halo is drawn over the ring on every frame while progress stays at
                // max.
                if (getProgress() == getMax()) {
                    showDot = false;
                    drawFinishHalo();
                }
                if (listener != null) {
                    // Called on the render thread every frame, not only when progress changes.
                    listener.onProgress(getProgress());
                }
                // Lets the finish animation and onFinish run again after progress has fallen below
                // max.
                if (getProgress() < getMax()) {
                    finishNotified = false;
                    fallTime = 0;
                    finishProgress = 0;
                }
            }
        } catch (Exception e) {
            // A drawing error is logged and the frame is still posted by the finally block.
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                // Only a canvas obtained from lockCanvas in this frame is posted back.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawProgressArc() {
        if (ringWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringWidth);
            // The gradient is used only when both colors are non-zero; otherwise ringColor is used
            // with no shader.
            if (gradientStartColor != 0 && gradientEndColor != 0) {
                // The gradient is built around this frame's bounds, which change with the size.
                sweepGradient = new SweepGradient(bounds.centerX(),
                        bounds.centerY(), new int[]{gradientStartColor,
                        gradientEndColor, gradientStartColor}, null);
                paint.setShader(sweepGradient);
            } else {
                paint.setColor(ringColor);
            }
            // Arc length scales progress to 360 degrees: 25 of 100 gives 90 degrees. drawDot reads
            // this value, so the arc must be drawn before the dot.
            sweepAngle = 1f * getProgress() / getMax() * 360;
            // Angles start at the positive x axis and run clockwise on screen, offset by
            // startAngle.
            canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
            // Clearing the shader keeps the gradient out of the later fills.
            paint.setShader(null);
        }
    }

    private void drawTrack() {
        if (trackWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(trackWidth);
            paint.setColor(trackColor);
            // The track is a full circle under the arc, so the unfilled part shows trackColor.
            canvas.drawArc(bounds, 0, 360, false, paint);
        }
    }

    private void drawDot() {
        if (dotRadius > 0) {
            paint.setStyle(Paint.Style.FILL);
            // get the curent position of the dot
            double radian = Math.PI * (sweepAngle + startAngle) / 180;
            double x = (bounds.width() / 2f) * Math.cos(radian);
            double y = (bounds.height() / 2f) * Math.sin(radian);
            float cx = (float) (bounds.centerX() + x);
            float cy = (float) (bounds.centerY() + y);
            paint.setColor(dotColor);
            canvas.drawCircle(cx, cy, dotRadius, paint);
            if (haloRadius > 0) {
                // draw the halo around the dot
                curHaloRadius = getCurHaloRadius();
                // Saved and restored so the halo's reduced alpha does not carry into later fills.
                int srcAlpha = paint.getAlpha();
                paint.setAlpha(getCurHaloAlpha());
                // The halo shader is built at the dot's position and radius of this frame.
                haloGradient = new RadialGradient(cx, cy, curHaloRadius,
                        dotColor, haloEndColor, Shader.TileMode.CLAMP);
                paint.setShader(haloGradient);
                canvas.drawCircle(cx, cy, curHaloRadius, paint);
                // restore
                paint.setAlpha(srcAlpha);
                paint.setShader(null);
            }
        }
    }

    private void drawPercentText() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // Integer percent, truncated: 37 of 50 gives 74%, and 199 of 200 gives 99%.
        String text = (int) (1f * getProgress() / getMax() * 100) + "%";
        float tw = paint.measureText(text);
        // Half of ascent plus descent is the offset from the baseline to the middle of the glyphs;
        // subtracting it centers the text vertically.
        float th = (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(text, bounds.centerX() - tw / 2, bounds.centerY() - th,
                paint);
    }

    private void drawInnerImage(float w, float h) {
        // Non-bitmap drawables are drawn into the bounds, while bitmaps are rescaled to the bounds
        // size.
        if (innerDrawable != null && !(innerDrawable instanceof BitmapDrawable)) {
            // Other drawables, such as shapes and vectors, draw themselves into the bounds.
            innerDrawable.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
            innerDrawable.draw(canvas);
        } else if (innerDrawable != null) {
            Bitmap src = ((BitmapDrawable) innerDrawable).getBitmap();
            // A scaled copy is made every frame, stretching the bitmap to the square bounds.
            Bitmap bitmap = scaleBitmap(src, (int) w, (int) h);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);

            }
        }
    }

    private Bitmap scaleBitmap(Bitmap origin,
                               int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        // Each axis gets its own factor: a 100 by 50 bitmap scaled to 200 by 200 uses 2 and 4.
        float scaleWidth = newWidth * 1f / width;
        float scaleHeight = newHeight * 1f / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        // The final true turns on filtering for smoother scaling.
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
                true);
        return newBM;
    }

    private void drawFinishHalo() {
        int srcAlpha = paint.getAlpha();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dotColor);
        // Each frame adds one to fallTime, so the dot falls 4.9, 19.6 and 44.1 pixels from the top
        // on the first three frames, and stops at the center.
        float dh = computeFall(1);
        float x = bounds.centerX();
        float y = bounds.top + dh;
        if (y > bounds.centerY()) {
            y = bounds.centerY();
        }
        // Alpha falls linearly from 1 at the top to 0 at the center; with bounds 200 high and dh
        // 44.1 it is about 0.56. It turns negative on the fifth frame (122.5 > 100), which starts
        // the finish image.
        float alpha = 2f * ((bounds.height() / 2f) - dh) / bounds.height();
        if (alpha < 0) {
            alpha = 0;
            drawFinishImage();
        }
        // After clamping, the dot is drawn fully transparent, so only the finish image shows.
        paint.setAlpha((int) (255 * alpha));
        canvas.drawCircle(x, y, dotRadius, paint);

        paint.setAlpha(srcAlpha);
    }

    private void drawFinishImage() {
        if (finishDrawable != null) {
            Bitmap src = ((BitmapDrawable) finishDrawable).getBitmap();
            int w = src.getWidth();
            int h = src.getHeight();

            // The image grows over frames, with rate 0.2, 0.4 and so on up to 1.0 on the fifth; on
            // the sixth the rate passes 1, is capped, and sends onFinish once.
            finishProgress += 1f;
            float rate = finishProgress / 5f;
            if(rate > 1f){
                rate = 1f;
                if (listener != null && !finishNotified) {
                    finishNotified = true;
                    listener.onFinish();
                }
            }
            // The image fades in with its scale, using the same rate.
            paint.setAlpha((int) (255 * rate));
            Bitmap bitmap = scaleBitmap(src, (int) (w * rate),
                    (int) (h * rate));
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, bounds.centerX() - bitmap.getWidth()
                        / 2, bounds.centerY() - bitmap.getHeight() / 2, paint);
                // Hides the percent text from the next frame on, so it does not overlap the image.
                showPercentText = false;
            }
        }
    }

    /**
     * 获得当前进度
     */
    public int getProgress() {
        return progress;
    }

    /**
     * 设置当前进度
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * 获取进度最大值
     */
    public int getMax() {
        return max;
    }

    /**
     * 设置最大进度
     */
    public void setMax(int max) {
        this.max = max;
    }

    private float getCurHaloRadius() {
        if (curHaloRadius < dotRadius) {
            curHaloRadius = dotRadius;
        }
        // The result runs from dotRadius at pulse 0 to haloRadius at pulse 1: dot 4, halo 12 and
        // pulse 0.5 give 8.
        curHaloRadius = dotRadius + nextPulse(3)
                * (haloRadius - dotRadius);
        return curHaloRadius;
    }

    private int getCurHaloAlpha() {
        // Peaks at 123 when the pulse is 1; pulses below about 0.2 give a negative value that is
        // clamped to 0, so the halo vanishes near each end of a cycle.
        int haloAlpha = (int) (255f * 0.6f * nextPulse(3) - 30f);
        if (haloAlpha < 0) {
            haloAlpha = 0;
        }
        return haloAlpha;
    }

    private float nextPulse(int step) {
        // The phase climbs by step degrees per call and restarts at 0 after passing 180.
        haloAngle += step;
        if (haloAngle > 180) {
            haloAngle = 0;
        }
        // 1 minus |cos| is 0 at 0 and 180 degrees and 1 at 90, so the halo swells and shrinks once
        // per half turn.
        double cos = Math.abs(Math.cos((Math.PI * haloAngle) / 180));
        return (float) (1.0 - cos);
    }

    private float computeFall(int consume) {
        fallTime += consume;
        // h = 1/2 * g * t^2
        float h = 9.8f * fallTime * fallTime / 2;
        return h;
    }

    public void setHaloProgressBarListener(HaloProgressListener listener) {
        this.listener = listener;
    }

    public void stop() {
        running = false;
        if (thread != null) {
            // Interrupting wakes the thread from its sleep, and clearing the reference means
            // surfaceDestroyed no longer joins it.
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * onStart runs on the thread that calls surfaceCreated, while onProgress and onFinish run on
     * the render thread, so handlers that touch views must switch to the UI thread.
     */
    public interface HaloProgressListener {
        void onStart();

        void onProgress(int progress);

        void onFinish();
    }
}
