/*
 * Bottom-anchored dialog base. onCreate inflates the layout a subclass names in getLayoutId,
 * stretches the window to screen width, pins it to the bottom and turns on cancel on outside
 * touch, then passes the inflated root to initViews. isOutsideTouch lets subclasses that turn off
 * outside cancelling detect taps beyond the window themselves.
 */
package com.selrelor.airfilter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.common.util.DensityUtils;

public abstract class BaseDialog extends Dialog {

	protected Context context;
	protected Window window;
	public BaseDialog(Context context) {
		this(context, R.style.dialog_translucent);
	}

	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(context).inflate(getLayoutId(), null);
		setContentView(view);
		setCanceledOnTouchOutside(true);
		// Assigned before initViews, so subclass setup code can read and change the window
		// attributes.
		window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = DensityUtils.getScreenWidth();
		window.setAttributes(layoutParams);
		window.setGravity(Gravity.BOTTOM);
		initViews(view);
	}

	public abstract int getLayoutId();

	public abstract void initViews(View view);
	/**
	 * Coordinates are relative to the decor view, widened by the window touch slop. With a
	 * 1080-wide decor and a slop of 24, x = 1100 counts as inside and x = 1110 as outside. If
	 * window is still null, the caught exception makes it return false.
	 */
	boolean isOutsideTouch(Context context, MotionEvent event)
	{
		boolean isOutTouch = false;
		try
		{
			// 获取touch的在窗体中的坐标
			int x = (int)event.getX();
			int y = (int)event.getY();
			int options = ViewConfiguration.get(context).getScaledWindowTouchSlop();
			View decor = window.getDecorView();
			// 判断是否点击在decor区域之外(含触摸容差)
			if (x < -options || y < -options || x > (decor.getWidth()+options) || y > (decor.getHeight()+options))
			{
				isOutTouch = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return isOutTouch;
	}

}
