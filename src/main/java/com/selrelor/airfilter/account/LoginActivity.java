/*
 * Phone-number and SMS-code login screen. Opened from the splash screen with an access token
 * already held, it skips straight to HomeActivity; otherwise it styles the inputs, prefills the
 * last phone number and wires the listeners. Asking for a code goes through requestSmsCode, and a
 * server answer that demands a picture captcha leads to requestCaptcha and a dialog whose confirm
 * calls requestSmsCode again with the typed text. Once a code is sent, a Runnable reposted every
 * second drives a countdown on the identify button. The shared flags phoneValid and countingDown
 * decide when the buttons are enabled. A successful login saves the tokens, opens the passed route
 * or HomeActivity, stores the phone number and finishes.
 */
package com.selrelor.airfilter.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.MainApplication;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.user.GetPhotoIdentifyCodeRsp;
import com.selrelor.airfilter.airapi.bean.user.GetSMSIdentifyCodeRsp;
import com.selrelor.airfilter.airapi.bean.user.LoginRsp;
import com.selrelor.airfilter.device.AppExitHandler;
import com.selrelor.airfilter.dialog.LoadingFragment;
import com.selrelor.airfilter.dialog.PhotoIdentifyDialog;
import com.selrelor.airfilter.develop.DevelopActivity;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.push.PushUtils;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.common.util.ButtonStyleUtil;
import com.selrelor.airfilter.common.util.DensityUtils;
import com.selrelor.airfilter.common.util.KeyboardUtils;
import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.widget.ClearEditText;
import com.selrelor.airfilter.widget.ObservedScrollView;
import com.lzh.nonview.router.Router;
import com.lzh.nonview.router.route.ActivityRouteBundleExtras;

import java.util.List;

import okhttp3.Call;

public class LoginActivity extends BaseActivity {

    /**
     * Number last used to request a code: restored from settings at start, overwritten on each
     * identify click, and written back after a successful login.
     */
    private String phoneNumber;
    /**
     * Set from length alone: exactly 11 characters counts as valid, with no check of the
     * characters.
     */
    private boolean phoneValid; // 手机号格式是否合法
    /**
     * Set by dispatchTouchEvent from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the scroll
     * listener reads it.
     */
    private boolean touchDown; // 当前是否按下状态

    /**
     * True while the countdown runs; it keeps the identify button disabled even when the phone
     * text changes.
     */
    private boolean countingDown;
    /**
     * Seconds left, decremented on each tick and reset to 60 by stopCountdown.
     */
    private int countdown = 60;
    /**
     * Captcha dialog now on screen, or null; it is reused for refreshed images and cleared on
     * cancel or once an SMS code has been sent.
     */
    private PhotoIdentifyDialog captchaDialog;

    /**
     * Boolean intent extra; when it is true and an access token exists, onCreate skips this
     * screen.
     */
    public static String FROM_SPLASH_EXTRA = "FROM_SPLASH_ACTIVITY";

    /**
     * Destination taken from the "uri" extra; after login it is opened with routeExtras instead of
     * HomeActivity.
     */
    private Uri routeUri;
    private ActivityRouteBundleExtras routeExtras;

    private ObservedScrollView scrollView;
    private EditText phoneEdit;
    private ClearEditText phoneInput;
    private EditText codeEdit;
    private ClearEditText codeInput;
    private Button identifyButton;
    private Button submitButton;
    private TextView protocolText;
    private RelativeLayout rootLayout;
    private View developEntry;
    /**
     * Uptimes of the last five taps on the developer entry, oldest first; all start at zero.
     */
    private long[] tapTimes = new long[5];

    /**
     * Loading dialog shown around each network request; onCreate makes it non-cancelable.
     */
    private LoadingFragment loadingController = new LoadingFragment();

    /**
     * Created in restoreLastPhone; login writes the last phone number back through it.
     */
    private SettingManager settingStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 从启动页进入且已有 Token 时直接进入首页
        if (getIntent() != null && getIntent().getBooleanExtra(LoginActivity.FROM_SPLASH_EXTRA, false) && !TextUtils.isEmpty(AirHttpManager.getInstance().getAccessToken())) {
            // Push is started before leaving, as after a normal login.
            Logger.info(TAG, "LoginActivity onCreate() 中检测到有 Token，直接进入 HomeActivity");
            PushUtils.startPush(MainApplication.instance);
            startActivity(new Intent(this, HomeActivity.class));
            // Finishing removes the login screen from the back stack, so back from home does not
            // return here.
            finish();
        } else {
            // Not cancelable, so the user cannot dismiss it while a request is still pending.
            loadingController.setCancelable(false);
            setContentView(R.layout.activity_login);

            // 获取路由信息
            routeUri = getIntent().getParcelableExtra("uri");
            // Both extras may be null when the screen was not opened through a route; login then
            // falls back to HomeActivity.
            routeExtras = getIntent().getParcelableExtra("extra");

            initView();
            // Runs after initView and before restoreLastPhone, which uses phoneEdit.
            styleInputs();
            restoreLastPhone();
            bindListeners();

            ButtonStyleUtil.applyStyle(this, scrollView);
        }
    }

    /**
     * Only looks up views; phoneEdit and codeEdit are set later by styleInputs, which takes the
     * inner EditText out of each ClearEditText.
     */
    private void initView() {
        scrollView = (ObservedScrollView) findViewById(R.id.loginScrollView);
        rootLayout = (RelativeLayout) findViewById(R.id.container);
        phoneInput = (ClearEditText) findViewById(R.id.clear_account);
        codeInput = (ClearEditText) findViewById(R.id.clear_identify_code);
        identifyButton = (Button) findViewById(R.id.btnIdentify);
        submitButton = (Button) findViewById(R.id.btnSubmit);
        protocolText = (TextView) findViewById(R.id.tvProtocol);
        developEntry = findViewById(R.id.develop);
    }


    /**
     * 设置手机号和验证码输入框的样式
     */
    private void styleInputs() {
        // The null checks let styling skip a missing view or inner field.
        if (phoneInput!= null){
            phoneInput.setClearImageResource(R.mipmap.login_input_clear);
            phoneInput.setClearPadding(DensityUtils.dp2px(10.0F),0,DensityUtils.dp2px(10.0F),0);
            phoneEdit = phoneInput.getEditText();
            if (phoneEdit != null){
                phoneEdit.setHint(getString(R.string.login_input_phone));
                phoneEdit.setMaxLines(1);
                //手机号最长11位
                InputFilter[] filters = {new InputFilter.LengthFilter(11)};
                // The 11-character cap matches the length test behind phoneValid, so only a
                // full-length entry counts as valid.
                phoneEdit.setFilters(filters);
                phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);//TYPE_CLASS_PHONE只能输入数字，数字和#，*号,数字加 +-(),;./空格
                phoneEdit.setTextSize(14);
                phoneEdit.setTextColor(getResources().getColor(R.color.white_color));
                phoneEdit.setHintTextColor(getResources().getColor(R.color.home_activity_title_color));
                //设置光标的颜色drawable
                ButtonStyleUtil.setCursorDrawable(phoneEdit, R.drawable.edit_text_cursor_bg);
            }
        }
        if (codeInput != null){
            codeInput.setClearImageResource(R.mipmap.login_input_clear);
            codeInput.setClearPadding(DensityUtils.dp2px(10.0F),0,DensityUtils.dp2px(10.0F),0);
            codeEdit = codeInput.getEditText();
            if (codeEdit != null){
                codeEdit.setHint(getString(R.string.login_identify_code));
                codeEdit.setMaxLines(1);
                codeEdit.setInputType(InputType.TYPE_CLASS_PHONE);//TYPE_CLASS_PHONE只能输入数字，数字和#，*号,数字加 +-(),;./空格
                codeEdit.setTextSize(14);
                codeEdit.setTextColor(getResources().getColor(R.color.white_color));
                codeEdit.setHintTextColor(getResources().getColor(R.color.home_activity_title_color));
                //按下 enter 键,时 Imeoptions
                codeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Puts the login label on the keyboard action key; the editor-action listener
                // turns that key into a login attempt.
                codeEdit.setImeActionLabel(getString(R.string.login),EditorInfo.IME_ACTION_DONE);
                ButtonStyleUtil.setCursorDrawable(codeEdit, R.drawable.edit_text_cursor_bg);
            }
        }
    }

    /**
     * Prefills the phone field with the number saved after the last successful login.
     */
    private void restoreLastPhone() {
        settingStore = new SettingManager(this);
        phoneNumber = settingStore.getString("KEY_LAST_PHONE_NUMBER", "");
        // A saved 11-character number enables the identify button at once; the empty default has
        // length 0 and keeps the button disabled.
        phoneValid = phoneNumber.length() == 11;

        phoneEdit.setText(phoneNumber);
        //光标移到文本末尾
        phoneEdit.setSelection(phoneEdit.getText().length());
        identifyButton.setEnabled(phoneValid);
    }

    /**
     * Depends on phoneEdit and codeEdit being set by styleInputs first.
     */
    private void bindListeners() {

        phoneInput.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputed on every edit: deleting one digit of an 11-digit number gives length
                // 10 and disables both buttons.
                phoneValid = editable.length() == 11;

                submitButton.setEnabled(phoneValid && !TextUtils.isEmpty(codeEdit.getText()));
                // The button stays disabled during a countdown even when the number turns valid,
                // so only stopCountdown enables it again.
                identifyButton.setEnabled(phoneValid && !countingDown);
            }
        });

        identifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps for which KeyboardUtils.isFastClick returns true are ignored.
                if (!KeyboardUtils.isFastClick()){
                    phoneNumber = phoneEdit.getText().toString().trim();
                    // The first request carries an empty captcha; the server may answer by asking
                    // for one.
                    requestSmsCode(phoneNumber, "");
                }
            }
        });

        codeInput.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the phone watcher, so submit needs both a valid phone and a non-empty
                // code.
                submitButton.setEnabled(phoneValid && editable.length() > 0);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!KeyboardUtils.isFastClick()){
                    String identifyCode = codeEdit.getText().toString().trim();
                    login(identifyCode);
                }
            }
        });

        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the protocol page through the app's own router class, not the imported
                // Router used after login.
                com.selrelor.airfilter.router.Router.build("http://www.vendor.example/m/account/protocol").navigate(LoginActivity.this.context);
            }
        });

        // 点击空白处收起键盘
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
            }
        });


        // 1 秒内连续点击 5 次进入开发者页面
        developEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shifts the window left by one and appends the newest uptime, so tapTimes[0]
                // becomes the fifth most recent tap.
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                // Taps at 100, 300, 500, 700 and 900 ms leave tapTimes[0] at 100, within 1000 ms
                // of now, so the page opens; the initial zeros never pass this test while uptime
                // exceeds one second.
                if (tapTimes[0] >= SystemClock.uptimeMillis() - 1000) {
                    Toast.makeText(view.getContext(), "welcome~", Toast.LENGTH_SHORT).show();
                    LoginActivity.this.startActivity(new Intent(LoginActivity.this.context, DevelopActivity.class));
                }
            }
        });

        scrollView.setOnScrollListener(new ObservedScrollView.OnScrollListener() {

            @Override
            public void onScroll(int l, int t, int oldL, int oldT) {
                // Skips scroll steps smaller than the touch slop; with a slop of 8 pixels, for
                // example, a 2-pixel jitter is ignored.
                if (Math.abs(oldT - t) < ViewConfiguration.get(LoginActivity.this).getScaledTouchSlop())
                    return; // 微搓不理

                // The keyboard is hidden only for scrolls during a touch; scrolls with no finger
                // down leave it open.
                if (touchDown) {
                    KeyboardUtils.hideKeyboard(codeEdit);
                }
            }
        });

        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Accepts the IME done action or a hardware Enter key-down (66 is
                // KeyEvent.KEYCODE_ENTER).
                if (i == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null && 66 == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    String phone = phoneEdit.getText().toString().trim();
                    String identifyCode = codeEdit.getText().toString().trim();
                    if (!(TextUtils.isEmpty(phone) || TextUtils.isEmpty(identifyCode))) {
                        login(identifyCode);
                    }
                }
                // Returning false also leaves the event to the TextView's default handling.
                return false;
            }
        });
    }


    /**
     * picCode is empty on the first try and holds the typed captcha when called from the dialog.
     */
    private void requestSmsCode(final String phoneNumber, final String picCode) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(LoginActivity.this, R.string.login_phone_number_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // On success this stays up until requestCaptcha's callback dismisses it, or until the
        // countdown branch does.
        loadingController.show(getSupportFragmentManager(), "");

        AirApi.sendSmsIdentifyCode(phoneNumber, picCode, new ApiCallback<GetSMSIdentifyCodeRsp>() {
            @Override
            public void onFailure(Call call, Exception e) {
                Toast.makeText(LoginActivity.this, R.string.login_get_check_code_str_failed, Toast.LENGTH_SHORT).show();
                loadingController.dismiss();
            }

            @Override
            public void onSuccess(Call call, GetSMSIdentifyCodeRsp response) {
                // Code "0" with data type "hashcode" means a captcha is required before the SMS is
                // sent.
                if (response != null && TextUtils.equals(response.code, "0")) {
                    if (response.data != null && TextUtils.equals(response.data.type, "hashcode")) {
                        requestCaptcha();
                    } else {
                        // On any other success the 60-second countdown starts and a captcha dialog
                        // left from the previous step is closed.
                        startCountdown();
                        if (captchaDialog != null) {
                            captchaDialog.dismiss();
                            captchaDialog = null;
                        }
                        loadingController.dismiss();
                    }
                } else {
                    // A non-zero code also falls back to a captcha, after the loading dialog is
                    // dismissed.
                    loadingController.dismiss();
                    requestCaptcha();
                }
            }
        });
    }

    /**
     * Fetches a list of base64 captcha images and shows the first one as a Bitmap; each callback
     * path dismisses the loading dialog.
     */
    private void requestCaptcha() {
        AirApi.getPhotoIdentifyCode(new ApiCallback<GetPhotoIdentifyCodeRsp>() {
            @Override
            public void onFailure(Call call, Exception e) {
                Toast.makeText(LoginActivity.this, R.string.login_get_check_code_str_failed, Toast.LENGTH_SHORT).show();
                loadingController.dismiss();
            }

            @Override
            public void onSuccess(Call call, GetPhotoIdentifyCodeRsp response) {
                if (response != null && TextUtils.equals(response.code, "0")) {
                    List<String> codeList = response.data;
                    // An empty or null list shows nothing and gives no message.
                    if (codeList != null && !codeList.isEmpty()) {
                        byte[] codeBuffer = KeyboardUtils.base64Decode(codeList.get(0));
                        Bitmap bitmap = KeyboardUtils.decodeBitmap(codeBuffer);
                        showCaptcha(bitmap);
                    }
                } else {
                    Toast.makeText(LoginActivity.this, R.string.login_get_check_code_str_failed, Toast.LENGTH_SHORT).show();
                }
                loadingController.dismiss();
            }
        });
    }

    private void showCaptcha(Bitmap bitmap) {
        // A bitmap that failed to decode is dropped without a message.
        if (bitmap == null) {
            return;
        }

        // Refreshes the image in the open dialog instead of stacking a second one.
        if (captchaDialog != null && captchaDialog.isShowing()) {
            captchaDialog.setIdentifyImage(bitmap);
            return;
        }

        captchaDialog = new PhotoIdentifyDialog(this);
        captchaDialog.setIdentifyImage(bitmap);
        captchaDialog.setCallback(new PhotoIdentifyDialog.Callback() {
            @Override
            public void onConfirm(String code) {
               // Retries the SMS request with the typed captcha; if that succeeds, requestSmsCode
               // closes this dialog.
               requestSmsCode(phoneNumber, code);
            }

            @Override
            public void onCancel() {
                // Clearing the field lets the next captcha build a new dialog.
                captchaDialog = null;
            }

            @Override
            public void onPhotoClick() {
                requestCaptcha();
            }

            @Override
            public void onOutsideTouch(View view) {
                KeyboardUtils.hideKeyboard(view); // 点击弹窗外面，收起键盘
            }
        });
        captchaDialog.show();
    }


    /**
     * Checks the code first, then the phone. It disables submit and shows loading for the request;
     * both callbacks enable submit again.
     */
    private void login(String identifyCode) {

        if (TextUtils.isEmpty(identifyCode)) {
            Toast.makeText(this.context, R.string.identiy_code_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the live phone field, which may differ from phoneNumber, the number last used to
        // request a code.
        String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this.context, R.string.login_phone_number_null, Toast.LENGTH_SHORT).show();
            return;
        }


        submitButton.setEnabled(false);
        loadingController.show(getSupportFragmentManager(), "");


        KeyboardUtils.hideKeyboard(codeEdit);
        AirApi.loginByDynamicCode(identifyCode, phone, new ApiCallback<LoginRsp>() {
            @Override
            public void onFailure(Call call, Exception e) {
                loadingController.dismiss();
                submitButton.setEnabled(true);
                Toast.makeText(LoginActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Call call, final LoginRsp response) {
                loadingController.dismiss();
                submitButton.setEnabled(true);
                // Push starts on any server reply, including one rejected by the check below.
                PushUtils.startPush(MainApplication.instance);
                // Accepts only code "0" with both tokens non-empty; anything else is reported as a
                // failed login and the screen stays open.
                if (response != null && response.data != null && TextUtils.equals(response.code, "0")
                        && !TextUtils.isEmpty(response.data.access_token) && !TextUtils.isEmpty(response.data.refresh_token)) {
                    // onCreate checks the saved access token on the next start from the splash
                    // screen.
                    AirHttpManager.getInstance().saveTokens(response.data.access_token, response.data.refresh_token);

                    // 路由参数传递
                    if (routeUri != null) {
                        // Opens the route that led here, with its original extras attached.
                        Router.create(routeUri)
                                .getActivityRoute()
                                .replaceBundleExtras(routeExtras)
                                .open(LoginActivity.this);
                    } else {
                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                    }

                    // Saves phoneNumber (the restored number or the one from the last identify
                    // click), not the current field text.
                    settingStore.putString("KEY_LAST_PHONE_NUMBER", phoneNumber);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Runs once per tick: it shows the remaining seconds followed by the seconds label and posts
     * countdownRunnable one second later.
     */
    private void startCountdown() {
        if (identifyButton != null) {
            countingDown = true;

            identifyButton.setEnabled(false);
            identifyButton.setText(countdown + getString(R.string.second_str));
            identifyButton.postDelayed(countdownRunnable, 1000);
        }
    }

    /**
     * Cancels any pending tick and restores the button label and the 60-second start value.
     */
    private void stopCountdown() {
        if (identifyButton != null) {
            countingDown = false;

            identifyButton.removeCallbacks(countdownRunnable);
            // Enabled again only for a phone number that is valid now.
            identifyButton.setEnabled(phoneValid);
            countdown = 60;
            identifyButton.setText(getString(R.string.login_identify));
        }
    }

    /**
     * Each tick decrements first, so the button shows 60, 59, … 0. The tick that reaches -1 calls
     * stopCountdown instead, about 61 seconds after the start.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown >= 0) {
                startCountdown();
            } else {
                stopCountdown();
            }
        }
    };

    /**
     * On the splash shortcut identifyButton was never set, and stopCountdown's null check turns
     * this call into a no-op.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back does not return to the previous screen; the key goes to AppExitHandler and is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppExitHandler.getInstance().exit();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The finger-down state is recorded before normal dispatch, so the scroll listener sees it
        // during the same gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchDown = false;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
