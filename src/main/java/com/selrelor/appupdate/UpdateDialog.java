/*
 * A dialog for update prompts, built on a fixed layout whose confirm and cancel buttons both
 * dismiss it by default. Builder-style setters return the dialog so calls chain; the button
 * setters fill in default labels, swap in a click handler and make each button's container
 * visible. The width comes from a dimension resource and the height wraps the content.
 */
package com.selrelor.appupdate;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpdateDialog extends Dialog {
    private Context context;
    private LinearLayout cancelLayout;
    private LinearLayout confirmLayout;
    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;

    public UpdateDialog(Context context) {
        this(context, AppResources.StyleRes.dialog_translucent);
    }

    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        // Inflated with a null parent, so the layout's root layout_ attributes are not applied;
        // the window size set below decides the dialog's size.
        setContentView(LayoutInflater.from(context).inflate(AppResources.LayoutRes.dialog_app_update, null));
        // Outside touches dismiss by default; UpdateManager turns this off after showing its
        // prompt.
        setCanceledOnTouchOutside(true);

        // getWindow can return null, hence the check.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlAttributes = window.getAttributes();
            wlAttributes.width =
                    this.context.getResources().getDimensionPixelSize(AppResources.DimenRes.app_update_dialog_width);
            wlAttributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlAttributes);
        }

        cancelLayout = (LinearLayout) findViewById(AppResources.IdRes.cancel_layout);
        confirmLayout = (LinearLayout) findViewById(AppResources.IdRes.confirm_layout);
        titleView = (TextView) findViewById(AppResources.IdRes.jav_custom_dialog_title);
        contentView = (TextView) findViewById(AppResources.IdRes.jav_dialog_content);
        confirmButton = (TextView) findViewById(AppResources.IdRes.confirm_button);
        cancelButton = (TextView) findViewById(AppResources.IdRes.cancel_button);

        // Default click events dismiss the dialog.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public UpdateDialog setTitleText(String title) {
        // A null or empty title falls back to the tip string.
        if (TextUtils.isEmpty(title)) {
            titleView.setText(context.getString(AppResources.StringRes.tip));
        } else {
            titleView.setText(title);
        }
        return this;
    }

    public UpdateDialog setContentText(String content) {
        contentView.setText(content);
        return this;
    }

    public UpdateDialog setContentGravity(int gravity) {
        contentView.setGravity(gravity);
        return this;
    }

    /**
     * A null listener keeps the earlier one, by default a plain dismiss; a supplied listener
     * replaces it and must dismiss the dialog itself if it should close. The container becomes
     * visible only through this call.
     */
    public UpdateDialog setConfirmButton(String buttonText, View.OnClickListener confirmButtonClickListener) {
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = context.getString(AppResources.StringRes.confirm);
        }
        confirmButton.setText(buttonText);
        if (confirmButtonClickListener != null) {
            confirmButton.setOnClickListener(confirmButtonClickListener);
        }
        confirmLayout.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Works like the confirm button: an empty label falls back to the cancel string, and a
     * supplied listener replaces the default dismiss.
     */
    public UpdateDialog setCancelButton(String buttonText, View.OnClickListener cancelButtonClickListener) {
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = context.getString(AppResources.StringRes.cancel);
        }
        cancelButton.setText(buttonText);
        if (cancelButtonClickListener != null) {
            cancelButton.setOnClickListener(cancelButtonClickListener);
        }
        cancelLayout.setVisibility(View.VISIBLE);
        return this;
    }

}
