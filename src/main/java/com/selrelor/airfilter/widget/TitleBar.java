/*
 * Provides a title bar built from one inflated layout: a back area on the left that by default
 * finishes the hosting Activity, optional left text, a center title and optional right text or
 * icon. The setters act on views found once in initView, and each one does nothing when its view
 * is missing from the layout. Left text and the back area share the left slot, so
 * setLeftTextAndListener hides the back area to show the text.
 */
package com.selrelor.airfilter.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.common.util.ButtonStyleUtil;
import com.selrelor.airfilter.util.log.Logger;

public class TitleBar extends FrameLayout {

    private static final String TAG = TitleBar.class.getSimpleName();

    private FrameLayout backContainer;
    private ImageView backIcon;
    private TextView leftText;
    private TextView titleText;
    private TextView rightText;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflated with attachToRoot false so the returned view is the layout's root, which is
        // searched and then added as this frame's only child.
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.widget_title_bar, this, false);
        backContainer = ((FrameLayout) view.findViewById(R.id.titleBack));
        backIcon = ((ImageView) view.findViewById(R.id.ivLeftBack));
        leftText = ((TextView) view.findViewById(R.id.tvLeftText));
        rightText = ((TextView) view.findViewById(R.id.tvRightText));
        backContainer.setOnClickListener(new View.OnClickListener() {
            // The context must be an Activity, or the cast fails on tap; setLeftImageListener
            // replaces this default.
            public void onClick(View v) {
                ((Activity) TitleBar.this.getContext()).finish();
            }
        });
        titleText = ((TextView) view.findViewById(R.id.tvTitleText));
        addView(view);
    }

    public void setTitleAndListener(CharSequence title,
                                    View.OnClickListener listener) {
        if (titleText != null) {
            titleText.setText(title);
            // A null listener keeps any listener already set, unlike setTitleListener, where null
            // clears it.
            if (listener != null) {
                titleText.setOnClickListener(listener);
            }
        }
    }

    public void setTitle(CharSequence title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setTitleListener(View.OnClickListener listener) {
        if (titleText != null) {
            titleText.setOnClickListener(listener);
        }
    }

    public void setTitleVisibility(int visibility) {
        if (titleText != null) {
            titleText.setVisibility(visibility);
        }
    }

    public void setLeftVisibility(int visibility) {
        // Sets the back area and the left text to the same visibility.
        if (backContainer != null) {
            backContainer.setVisibility(visibility);
        }
        if (leftText != null) {
            leftText.setVisibility(visibility);
        }
    }

    public void setLeftImageListener(OnClickListener listener) {
        if (backContainer != null) {
            backContainer.setOnClickListener(listener);
        }
    }

    public void setLeftTextAndListener(CharSequence text,
                                       OnClickListener listener) {
        // Both views are needed; otherwise only a debug message is logged.
        if (leftText != null && backContainer != null) {
            // Empty or null text leaves the left slot as it is, but the listener is still
            // installed on the text.
            if (!TextUtils.isEmpty(text)) {
                leftText.setText(text);
                leftText.setVisibility(View.VISIBLE);
                backContainer.setVisibility(View.GONE);
            }
            if (listener != null) {
                leftText.setOnClickListener(listener);
            }
        } else {
            Logger.d(TAG, "setLeftText()...null");
        }
    }

    public void setLeftText(CharSequence text) {
        if (leftText != null) {
            // Shows the text without hiding the back area, unlike setLeftTextAndListener.
            leftText.setText(text);
            leftText.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftTextListener(OnClickListener listener) {
        if (leftText != null) {
            leftText.setOnClickListener(listener);
        }
    }

    public void setRightTextWithIcon(CharSequence text, Drawable clearIcon,
                                     OnClickListener listener) {
        if (rightText != null) {
            // Text wins over the icon: non-empty text clears any icon, an icon alone clears the
            // text, and with neither the view is emptied and hidden.
            if (!TextUtils.isEmpty(text)) {
                rightText.setText(text);
                rightText.setCompoundDrawables(null, null, null, null); // 清空drawable
                rightText.setOnClickListener(listener);
                rightText.setVisibility(View.VISIBLE);
            } else if (clearIcon != null) {
                rightText.setText(null);
                // setCompoundDrawables uses the drawable's own bounds, so they are set here from
                // its minimum size.
                clearIcon.setBounds(0, 0, clearIcon.getMinimumWidth(),
                        clearIcon.getMinimumHeight());
                rightText.setCompoundDrawables(null, null, clearIcon, null); // 设置右图标
                rightText.setOnClickListener(listener);
                rightText.setVisibility(View.VISIBLE);
            } else {
                rightText.setText(null);
                rightText.setCompoundDrawables(null, null, null, null); // 清空drawable
                rightText.setOnClickListener(null);
                rightText.setVisibility(View.GONE);
            }
        }
    }

    public void setRightText(CharSequence text) {
        if (rightText != null) {
            rightText.setText(text);
            rightText.setVisibility(View.VISIBLE);
        }
    }

    public void setRightTextListener(OnClickListener listener) {
        if (rightText != null) {
            rightText.setOnClickListener(listener);
        }
    }

    public void setRightVisibility(int visibility) {
        if (rightText != null) {
            rightText.setVisibility(visibility);
        }
    }

    public TextView getMiddleTextView() {
        return titleText;
    }

    public void setTitleStyle(int style, int backColor) {
        if (titleText != null) {
            ButtonStyleUtil.applyStyle(titleText, style, backColor);
        }
    }
}
