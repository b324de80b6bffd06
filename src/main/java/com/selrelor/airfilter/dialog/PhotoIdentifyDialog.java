/*
 * Centered dialog that shows an image and an input box, and reports confirm, cancel, image taps
 * and outside taps to a Callback. It reuses the BaseDialog setup, then switches to wrap-content
 * width, center gravity and no outside cancelling. Touches outside the window therefore reach
 * onTouchEvent instead of closing the dialog. setIdentifyImage works before or after show and
 * clears the input each time. The keyboard is requested shortly after show and hidden on dismiss.
 */
package com.selrelor.airfilter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.common.util.ButtonStyleUtil;
import com.selrelor.airfilter.common.util.KeyboardUtils;

public class PhotoIdentifyDialog extends BaseDialog {

	private EditText contentEdit;
	private ImageView imageView;
	private Bitmap identifyBitmap;
	private Callback callback;

	public PhotoIdentifyDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come after super.onCreate, which has just set full width, bottom gravity and cancel
		// on outside touch; -2 is WRAP_CONTENT.
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = -2;
		window.setAttributes(layoutParams);
		window.setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(false);
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_photo_identify_code;
	}

	@Override
	public void initViews(View view) {
		contentEdit = (EditText) view.findViewById(R.id.etPhotoIdentifyCode);
		imageView = (ImageView) view.findViewById(R.id.ivIdentifyPhoto);
		sureButton = (Button) view.findViewById(R.id.btnSure);
		ButtonStyleUtil.setButtonStyle(sureButton, 0xFF5B9CFD, 0xFF8EE1FB, 0x1001);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentEdit.getText().toString().trim();
				// Input is trimmed, and blank input only shows a toast. Confirm never dismisses
				// the dialog itself; that is left to the callback.
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(context, R.string.identiy_code_null, Toast.LENGTH_SHORT).show();
				} else {
					if (callback != null) callback.onConfirm(content);
				}
			}
		});
		cancelButton = (Button) view.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (callback != null) callback.onCancel();
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) callback.onPhotoClick();
			}
		});
		// Applies a bitmap that was given before the views existed.
		setIdentifyImage(identifyBitmap);
	}

	private Button sureButton;
	private Button cancelButton;

	public void setIdentifyImage(Bitmap image) {
		// Null views mean the dialog is not built yet; the stored bitmap is applied later in
		// initViews.
		if (contentEdit != null) contentEdit.setText("");
		identifyBitmap = image;
		if (imageView != null) imageView.setImageBitmap(image);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void show() {
		// On the first show, super.show runs onCreate, which assigns contentEdit before it is used
		// here. The keyboard request then runs 100 ms later.
		super.show();
		contentEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				KeyboardUtils.setKeyboardVisible(getContext(), contentEdit, true);
			}
		}, 100L);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		KeyboardUtils.setKeyboardVisible(getContext(), contentEdit, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN events beyond the window plus the touch slop trigger
			// onOutsideTouch.
			if (isOutsideTouch(getContext(), event) && callback != null) callback.onOutsideTouch(contentEdit);
		}

		return super.onTouchEvent(event);
	}


	public interface Callback {
		void onCancel();
		void onOutsideTouch(View contentView);
		void onConfirm(String content);
		void onPhotoClick();
	}
}
