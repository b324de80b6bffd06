/*
 * Builds a horizontal password field from three children added in this order: an EditText that
 * takes all spare width, a clear button shown only while there is text, and a button that switches
 * between masked and visible input. The inner TextWatcher drives the clear button and forwards
 * every callback to the one watcher set through setTextWatcher. Icons must be given through
 * setClearImageResource and setToggleIcons, since both buttons start with no image.
 */
package com.selrelor.airfilter.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ClearEditText extends LinearLayout {

    private Context context;
    private EditText editText;
    private ImageView clearButton;
    private ImageView toggleButton;
    /**
     * hideIcon, showIcon and currentIcon are resource ids; currentIcon equal to hideIcon means the
     * input is masked.
     */
    private int hideIcon;
    private int currentIcon;
    private int showIcon;
    /**
     * Optional outside watcher; while it is null, text events are only used internally.
     */
    private TextWatcher textWatcher;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        initEditText();
        initClearButton();
        initToggleButton();
    }

    private void initEditText() {
        editText = new EditText(context);
        // Removing the background and padding lets the field blend into this container's own
        // background.
        editText.setBackgroundDrawable(null);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Zero width with weight 1 gives the field all the width left after the two wrap-sized
        // buttons.
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        editText.setLayoutParams(lp);
        editText.setPadding(0, 0, 0, 0);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
                if (clearButton != null) {
                    // Visibility follows the new length: typing the first character shows the
                    // button, and deleting the last one hides it again.
                    int visible = s.length() > 0 ? View.VISIBLE : View.GONE;
                    clearButton.setVisibility(visible);
                }
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, arg1, arg2, arg3);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, arg1, arg2, arg3);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
            }
        });
        addView(editText);
    }

    private void initClearButton() {
        clearButton = new ImageView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        clearButton.setLayoutParams(lp);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Setting empty text fires onTextChanged with length 0, which hides this button.
                editText.setText("");
            }
        });
        clearButton.setVisibility(View.GONE);
        addView(clearButton);
    }

    private void initToggleButton() {
        toggleButton = new ImageView(context);
        toggleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Flips between the two ids; before setToggleIcons both are 0, so currentIcon
                // stays 0 and the input stays masked.
                currentIcon = currentIcon == hideIcon ? showIcon : hideIcon;
                toggleButton.setImageResource(currentIcon);
                // The masked icon maps to the password variation and the other icon to visible
                // password, so the characters show in plain form.
                int inputType = currentIcon == hideIcon ? InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                editText.setInputType(inputType);
            }
        });
        addView(toggleButton);
    }

    public void setClearImageResource(int resId) {
        clearButton.setImageResource(resId);
    }

    /**
     * Resets to the masked icon but leaves the current input type unchanged, so it is meant to be
     * called before the user toggles.
     */
    public void setToggleIcons(int voice, int text) {
        hideIcon = voice;
        currentIcon = hideIcon;
        showIcon = text;
        toggleButton.setImageResource(currentIcon);
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setClearPadding(int left, int top, int right, int bottom) {
        if (clearButton != null) {
            // Padding on the clear button alone enlarges its view around the icon without moving
            // the text field.
            clearButton.setPadding(left, top, right, bottom);
        }
    }

}
