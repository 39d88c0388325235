/*
 * Button that asks the server to send a verification code and then counts down before it can be
 * pressed again. A click checks the account field according to verifySource, disables the button,
 * and calls ApiService.requestVerifyCode; whichever callback answers, updateButtonState then
 * starts the countdown. The countdown runs on a Timer whose task posts message 0 to a main-thread
 * Handler, and each onTick lowers countdown and relabels the button until resetState restores the
 * idle, clickable state. setVerifySource must be called before a click, or the click only logs and
 * returns.
 */
package com.lannorio.sdk.base.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.activity.R;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyButton extends AppCompatButton {
    private Timer timer = null;
    private TimerTask timerTask = null;

    private int countdown =  60 ; // 默认60倒计时
    private int enableColor  = Color.WHITE;
    private int disableColor = Color.GRAY;

    /**
     * Field initializers run after the AppCompatButton constructor, so getContext is already
     * available here.
     */
    private String enableString = getContext().getString(R.string.oasisgames_sdk_get_verify_code);
    /**
     * True while no countdown runs; keeps startCountdown from creating a second Timer and tells
     * onDetachedFromWindow whether there is one to stop.
     */
    private boolean isIdle = true;
    private String verifySource;
    private int countryCode = 0;
    private EditText accountEditText;
    private CountrySelectView countrySelectView;

    /**
     * Together these two pick the look in updateButtonState: sending, counting down, or idle.
     */
    boolean isSending = false;
    boolean isSendComplete = false;


    /**
     * The TimerTask runs on the Timer's own thread, so each tick is posted to the main looper
     * before any view is touched.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    onTick();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VerifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    private void sendVerifyCode() {
        // For "mobile" (exact match) a non-empty country selector is required, since its text goes
        // into the request.
        if ((countrySelectView == null || TextUtils.isEmpty(countrySelectView.getText().toString())) && "mobile".equals(verifySource)) {
            SdkUtils.log("参数异常", "使用VerifyButton验证phone的时候必须有countynum");
            return;
        }

        if (accountEditText == null) {
            SdkUtils.log("参数异常", "setVerifySource()必须调用");
            return;
        }

        String source = accountEditText.getText().toString().trim();

        // Phone sources need a non-empty, valid number; "oas" and "email" below need a valid
        // email; any other source is sent without checks.
        if ("mobile".equalsIgnoreCase(verifySource)) {
            if (TextUtils.isEmpty(source)) {
                accountEditText.requestFocus();
                SdkUtils.showToast(
                        accountEditText.getContext(),
                        accountEditText.getContext().getString(R.string.oasisgames_sdk_login_notice_23)
                );
                return;
            }
            if (!SdkUtils.isValidPhone(source)) {
                accountEditText.requestFocus();
                SdkUtils.showToast(
                        accountEditText.getContext(),
                        accountEditText.getContext().getString(R.string.oasisgames_sdk_login_notice_29)
                );
                return;
            }
        }
        if ("oas".equalsIgnoreCase(verifySource) || "email".equalsIgnoreCase(verifySource)) {
            if (TextUtils.isEmpty(source) || !SdkUtils.isValidEmail(source)) {
                accountEditText.requestFocus();
                SdkUtils.showToast(
                        accountEditText.getContext(),
                        accountEditText.getContext().getString(R.string.oasisgames_sdk_login_username_notice_error)
                );
                return;
            }
        }

        // Disabled before the request so repeat clicks cannot send another while this one is
        // pending.
        setClickable(false);
        setEnabled(false);
        isSending = true;
        updateButtonState();

        // The country selector text is sent only for "mobile"; other sources send an empty string.
        ApiService.getInstance().requestVerifyCode(
                countryCode,
                "mobile".equals(verifySource) ? countrySelectView.getText().toString():"",
                source,
                verifySource,
                new RequestCallback() {
                    // All three outcomes end the same way, with isSendComplete set, so the
                    // countdown starts even after a failure or an exception.
                    @Override
                    public void exception(Exception e) {
                        isSending = false;
                        isSendComplete = true;
                        updateButtonState();
                    }

                    @Override
                    public void fail(String error, String data) {
                        isSending = false;
                        isSendComplete = true;
                        updateButtonState();
                    }

                    @Override
                    public void success(Object o, String code, String msg) {
                        isSending = false;
                        isSendComplete = true;
                        updateButtonState();
                    }
                }
        );

    }

    private void initTimer() {
        timer = new Timer();
    }

    private void initTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        };
    }

    /**
     * The Timer fires first with no delay, so the label reads 59 right after the start; the 60th
     * tick, about 59 seconds later, reaches 0 and resets the button.
     */
    private void onTick() {
        countdown--;
        setText(String.format(getContext().getString(R.string.oasisgames_sdk_verify_code_2), countdown + ""));
        if (countdown <=0)
            resetState();
    }

    /**
     * Sending and not complete shows the sending look; not sending and complete starts the
     * countdown; any other mix shows the plain request label.
     */
    private void updateButtonState() {
            if (isSending && !isSendComplete) {
                setBackgroundResource(R.drawable.oasisgames_sdk_button_verify_code_sending);
                setText(getContext().getString(R.string.oasisgames_sdk_verify_code_1));
            } else if (!isSending && isSendComplete) {
                startCountdown();
            } else {
                setText(getContext().getString(R.string.oasisgames_sdk_get_verify_code));
            }
    }

    private void initView(){
        setText(enableString);
        setGravity(Gravity.CENTER);
        setTextColor(enableColor);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });
    }

    /**
     * 倒计时开始
     */
    public void startCountdown() {

        // A call while a countdown runs does nothing, so at most one Timer is live at a time.
        if (isIdle) {
            isIdle = false;

            String requestSendedVerify = getContext().getString(R.string.oasisgames_sdk_verify_code_2);
            setBackgroundResource(R.drawable.oasisgames_sdk_button_verify_code_sended);
            setText(String.format(requestSendedVerify,countdown+""));

            // A fresh Timer and TimerTask are needed each time because cancelled ones cannot be
            // scheduled again.
            initTimer();
            initTimerTask();
            timer.schedule(timerTask,0, 1000);
        }
    }

    /**
     * Requires a countdown started by startCountdown, since it cancels its timer and task; it also
     * re-enables the button and clears both sending flags.
     */
    public void resetState() {
        // The task and its Timer are cancelled, so the Timer's thread ends; the next countdown
        // starts a new one, and the count goes back to 60.
        timerTask.cancel();
        timer.cancel();
        timerTask = null;
        countdown = 60;
        setText(enableString);
        setTextColor(enableColor);
        // Ripple background from Lollipop on, a selector drawable on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackgroundResource(R.drawable.oasisgames_sdk_button_ripple);
        } else {
            setBackgroundResource(R.drawable.oasisgames_sdk_button_selector);
        }
        setEnabled(true);
        setClickable(true);
        isSending = false;
        isSendComplete = false;
        isIdle = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A countdown still running when its screen closes stops with it.
        if (!isIdle) resetState();
    }

    public int getmDisableColor() {
        return disableColor;
    }

    /**
     * Returns the seconds left in a running countdown, or 60 when idle.
     */
    public int getmDisableTime() {
        return countdown;
    }

    public int getmEnableColor() {
        return enableColor;
    }

    public String getmEnableString() {
        return enableString;
    }

    /**
     * Looks both views up in the activity's current layout; an id not found there leaves its field
     * null, and the next click stops at its checks.
     */
    public void setVerifySource(Activity activity, int countrySelectViewId, @NonNull int accountEditTextId, @NonNull String verifySource, int countryCode) {
        this.countrySelectView = activity.findViewById(countrySelectViewId);
        this.accountEditText = activity.findViewById(accountEditTextId);
        this.verifySource = verifySource;
        this.countryCode = countryCode;
    }


    public void setVerifySource(CountrySelectView countrySelectView, @NonNull EditText accountEditText, @NonNull String verifySource, int countryCode){
        // A null selector keeps the previously set one instead of clearing it.
        if (countrySelectView != null) this.countrySelectView = countrySelectView;
        this.accountEditText = accountEditText;
        this.verifySource = verifySource;
        this.countryCode = countryCode;
    }

    public void setmDisableColor(int disableColor) {
        this.disableColor = disableColor;
    }


    /**
     * Applies the colour at once as well as storing it; resetState applies it again after each
     * countdown.
     */
    public void setmEnableColor(int enableColor) {
        this.enableColor = enableColor;
        setTextColor(enableColor);
    }

    /**
     * A null string is stored but leaves the current label unchanged.
     */
    public void setmEnableString(String enableString) {
        this.enableString = enableString;
        if (this.enableString!= null)
            setText(enableString);
    }
}
