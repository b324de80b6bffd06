/*
 * A vertical picker that draws a list of strings around a selected index, shrinking and fading
 * each one by its distance from the middle. Dragging changes scrollOffset; once a drag passes half
 * a row (minTextSize * 2.8) the index steps and the offset shifts back by a full row, so the drawn
 * text does not jump. On release a Timer task posts to the Handler every 10 ms, and each message
 * moves the offset 2 px toward zero until it is under 2, then stops the task and reports the
 * selection. Sizes come from the measured height, so nothing is drawn before onMeasure.
 */
package com.selrelor.airfilter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class WheelView extends View {
    /**
     * 点按时的y坐标
     */
    private float lastTouchY;
    // Created once in init and reused: each release schedules a fresh ScrollTask on it.
    private Timer timer;
    private ScrollTask scrollTask;

    /**
     * 在控件中选择文字的画笔
     */
    private Paint paint;

    /**
     * 用于显示的数据
     */
    private List<String> items;

    /**
     * 选择项的回调接口
     */
    private OnSelectListener selectListener;

    /**
     * 选中的项对应的索引
     */
    private int selectedIndex;
    /**
     * 中间选中文字最大字体大小
     */
    private float maxTextSize = 20;
    /**
     * 两边文字最小的字体大小
     */
    private float minTextSize = 10;
    /**
     * 中间选中文字的最大透明度
     */
    private float maxAlpha = 255;
    /**
     * 两边文字最小透明度，用此数据计算透明度变化率
     */
    private float minAlpha = 120;
    /**
     * 控件整体的高度
     */
    private int viewHeight;
    /**
     * 控件整体的宽度
     */
    private int viewWidth;
    /**
     * 默认的文字颜色
     */
    private int textColor = 0x333333;
    /**
     * 滚动区域偏移大小
     */
    private float scrollOffset = 0f;

    /**
     * 是否已完成测量
     */
    private boolean measured = false;

    // Created on the thread that builds the view, so messages posted from the timer thread are
    // handled there, and offset changes and invalidate happen on that thread.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Math.abs(scrollOffset) < 2) {
                scrollOffset = 0;
                // Messages posted before the cancel can still arrive; with scrollTask null they
                // only redraw at offset 0, so the listener hears once per settle.
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else
            // 这里是不断改变偏移量,从而实现滚动的动画
            {
                // scrollOffset / |scrollOffset| is the sign, so each tick moves 2 px toward zero:
                // 7 becomes 5, 3, 1, and at 1 the branch above snaps it to 0.
                scrollOffset = scrollOffset
                        - scrollOffset / Math.abs(scrollOffset) * 2;
            }
            invalidate();
        }
    };

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    private void notifySelected() {
        // An empty wheel has nothing to report, whatever index a drag left.
        if (selectListener != null && !items.isEmpty()) {
            selectListener.onItemSelected(items.get(selectedIndex), selectedIndex);
        }
    }

    /**
     * 设置显示的数据
     *
     * @param datas 显示需要数据
     */
    public void setData(List<String> datas) {
        items.clear();
        if (datas != null) {
            items.addAll(datas);
        }

        // Selection resets to the middle: 5 items give index 2, 4 items give 2, an empty list
        // gives 0.
        selectedIndex = items.size() / 2;

        invalidate();
    }

    /**
     * 设置选中的index
     *
     * @param selected 选中的index
     */
    public void setSelected(int selected) {
        Logger.debug("PickerView", "setSelected()..." + selected);
        selectedIndex = selected;
        invalidate();
    }

    // Selects the first entry equal to the argument; if none matches, the selection is unchanged.
    public void setSelected(String selected) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(selected)) {
                setSelected(i);
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes follow the measured height: a 160 px view gets a 20 px center font and a 10 px
        // minimum, so one row spacing (minTextSize * 2.8) is 28 px.
        viewHeight =  getMeasuredHeight();
        viewWidth = getMeasuredWidth();

        //文字的最大尺寸
        maxTextSize = viewHeight / 8.0f;
        //文字的最小尺寸
        minTextSize = maxTextSize / 2f;

        // onDraw draws nothing until this is set, since the sizes above exist only after
        // measuring.
        measured = true;
        invalidate();
    }

    private void init() {
        timer = new Timer();
        items = new ArrayList<>();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured) {
            drawItems(canvas);
        }
    }

    /**
     * 绘制多个不同字体的列表项
     * @param canvas
     */
    private void drawItems(Canvas canvas) {
        if (items.size() > 0) {
            // The center item uses the same falloff as its neighbours, with the live scrollOffset
            // as its distance; scale reaches 0 at a quarter of the view height.
            float scale = computeScale(viewHeight / 4.0f, scrollOffset);
            // Linear blend: scale 1 gives maxTextSize and scale 0 gives minTextSize; alpha
            // likewise runs from minAlpha to maxAlpha.
            float size = (maxTextSize - minTextSize) * scale + minTextSize;
            paint.setTextSize(size);
            paint.setColor(getResources().getColor(R.color.home_activity_title_color));
            paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

            // 根据字体度量计算基线，使文字垂直居中
            float x = (float) (viewWidth / 2.0);
            float y = (float) (viewHeight / 2.0 + scrollOffset);
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // Example: font top -20 and bottom 6 give baseline = y - (3 - 10) = y + 7.
            float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

            // 绘制中间的字体
            canvas.drawText(items.get(selectedIndex), x, baseline, paint);

            // 绘制中间字体上边的文字
            for (int i = 1; (selectedIndex - i) >= 0; i++) {
                drawItem(canvas, i, -1);
            }

            //绘制中间字下边的文字
            for (int i = 1; (selectedIndex + i) < items.size(); i++) {
                drawItem(canvas, i, 1);
            }
        }
    }

    /**
     * 绘制单个文字
     * @param canvas 画布
     * @param rawOffset 与中间文字的绝对偏移
     * @param direction 方向
     */
    private void drawItem(Canvas canvas, int rawOffset, int direction) {
        // Rows sit rawOffset * minTextSize * 2.8 px from the center, and scrollOffset is added for
        // rows below and subtracted for rows above. Example: minTextSize 10, scrollOffset 5: the
        // row below sits 33 px down and the row above 23 px up.
        float distance = rawOffset * minTextSize * 2.8f + scrollOffset * direction;

        float scale = computeScale(viewHeight / 4.0f, distance);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        float y = (float) (viewHeight / 2.0 + direction * distance);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        int position = selectedIndex + direction * rawOffset;
        canvas.drawText(items.get(position), (float) (viewWidth / 2.0), baseline, paint);
    }

    /**
     * 根据滚动偏移量，返回对应的缩放比例
     * @param halfH 比例降为0时的偏移量
     * @param offset 偏移量
     * @return [0, 1]
     */
    private float computeScale(float halfH, float offset) {
        // Parabolic falloff: with halfH 40, offset 0 gives 1, 20 gives 0.75, and 40 or more gives
        // 0 after the clamp.
        float scale = (float) (1 - Math.pow(offset / halfH, 2));

        return scale < 0 ? 0 : scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the down, move and up events of a gesture coming
        // here; other actions change nothing.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onActionUp(event);
                break;
        }

        return true;
    }

    private void onActionDown(MotionEvent event) {
        // Touching during a settle stops it where it is, so the new drag continues from the
        // current offset, and the interrupted settle reports nothing.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }

        lastTouchY = event.getY();
    }

    private void onActionMove(MotionEvent event) {
        // Example with a 28 px row: offset 10 plus a 6 px move gives 16, above the 14 px half-row,
        // so the index drops by one and the offset becomes 16 - 28 = -12, keeping the text where
        // it was.
        float newOffset = scrollOffset + (event.getY() - lastTouchY);
        Logger.debug("PickerView", "doMove()...mMoveLen" + scrollOffset + " mCurrentSelected:" + selectedIndex);

        if (newOffset > minTextSize * 2.8f / 2f) {
            Logger.debug("PickerView", "doMove()...test code 1");
            selectedIndex--;
            // At the first item the index is pinned to 0 and scrollOffset keeps its old value
            // instead of newOffset, so the drag stops at the edge.
            if (selectedIndex < 0) {
                selectedIndex = 0;
            } else {
                scrollOffset = newOffset - minTextSize * 2.8f;
            }

        } else if (newOffset < -minTextSize * 2.8f / 2f) {
            Logger.debug("PickerView", "doMove()...test code 2");
            selectedIndex++;
            if (selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            } else {
                scrollOffset = newOffset + minTextSize * 2.8f;
            }
        } else {
            scrollOffset = newOffset;
        }

        // Advancing lastTouchY on every move makes each event apply only its own delta.
        lastTouchY = event.getY();
        invalidate();
    }

    private void onActionUp(MotionEvent event) {
        //如果滑动的距离太少，就直接恢复到原位
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
            return;
        }

        //否则，用定时器慢慢恢复到位置
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }

        // Delay 0 and period 10 ms, so the first tick comes right away.
        scrollTask = new ScrollTask(handler);
        timer.schedule(scrollTask, 0, 10);
    }

    /**
     * 选择项的接口
     */
    public interface OnSelectListener {
        void onItemSelected(String text, int selected);
    }

    // Runs on the timer thread and only posts an empty message; all state changes happen in the
    // Handler.
    class ScrollTask extends TimerTask {

        Handler handler;

        public ScrollTask(Handler h) {
            this.handler = h;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }

    }
}
