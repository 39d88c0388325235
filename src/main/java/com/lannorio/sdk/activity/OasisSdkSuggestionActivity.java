/*
 * Shows a feedback form and submits a suggestion with a contact email. The submit button calls
 * buttonOnClick, which checks the email first and then the text, and shows one error message for
 * the first check that fails. A valid form hides the keyboard, shows the wait screen and sends the
 * data through ApiService. The callback always clears the wait screen. Success opens a
 * confirmation dialog that closes the screen. Exception and fail show a notice and leave the form
 * open so the user can retry.
 */
package com.lannorio.sdk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;

public class OasisSdkSuggestionActivity extends OasisSdkBaseActivity {

    /**
     * Reads both fields fresh on each click, so edits made after a failed attempt are picked up.
     */
    public void buttonOnClick(View view) {
        String email = ((EditText) findViewById(SdkUtils.getResId("id",
            "oasisgames_sdk_feedback_view_email"))).getText().toString();
        String suggestion = ((EditText) findViewById(SdkUtils.getResId("id",
            "oasisgames_sdk_feedback_view_discrip"))).getText().toString();

        // The emptiness test comes before isValidEmail, so a blank field and a badly formed
        // address get the same message.
        if (TextUtils.isEmpty(email) || !SdkUtils.isValidEmail(email)) {
            SdkUtils.showMessage(this, getResources().getString(
                SdkUtils.getResId("string", "oasisgames_sdk_feedback_submit_error_email")));
        } else if (TextUtils.isEmpty(suggestion)) {
            SdkUtils.showMessage(this, getResources().getString(
                SdkUtils.getResId("string", "oasisgames_sdk_feedback_submit_error_descrip")));
        } else {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
            // A null view skips only the keyboard hiding; the request is still sent.
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Blocks further input while the request is in flight; each of the three callbacks
            // below turns it off again.
            setWaitScreen(true);
            // 2 is the feedback type for suggestions
            ApiService.getInstance().sendSuggestion(email, suggestion,
                2, new RequestCallback() {
                    @Override
                    public void exception(Exception exception) {
                        // Exception and fail both show the same generic notice and keep the typed
                        // text so the user can resubmit.
                        setWaitScreen(false);
                        SdkUtils.showMessage(OasisSdkSuggestionActivity.this, getResources()
                            .getString(SdkUtils.getResId("string",
                                "oasisgames_sdk_login_notice_autologin_exception")));
                    }

                    @Override
                    public void fail(String code, String msg) {
                        setWaitScreen(false);
                        SdkUtils.showMessage(OasisSdkSuggestionActivity.this, getResources()
                            .getString(SdkUtils.getResId("string",
                                "oasisgames_sdk_login_notice_autologin_exception")));
                    }

                    @Override
                    public void success(Object value, String code, String msg) {
                        setWaitScreen(false);
                        // Not cancelable, so back or an outside tap cannot dismiss it; only the
                        // confirm button closes it and the activity.
                        final AlertDialog dialog =
                            new AlertDialog.Builder(OasisSdkSuggestionActivity.this)
                                .setCancelable(false).create();
                        // show() runs before setContentView because AlertDialog installs its own
                        // content when first shown, which would replace a layout set earlier.
                        dialog.show();
                        dialog.setContentView(SdkUtils.getResId("layout",
                            "oasisgames_sdk_common_dialog_notitle"));
                        // These lookups work only after setContentView has put the custom layout
                        // in the dialog.
                        TextView content = dialog.findViewById(SdkUtils.getResId("id",
                            "oasisgames_sdk_common_dialog_notitle_content"));
                        TextView surebutton = dialog.findViewById(SdkUtils.getResId("id",
                            "oasisgames_sdk_common_dialog_notitle_sure"));
                        // Passing a resource id makes TextView resolve the localized string
                        // itself.
                        content.setText(
                            SdkUtils.getResId("string", "oasisgames_sdk_feedback_submit_success"));
                        surebutton.setText(
                            SdkUtils.getResId("string", "oasisgames_sdk_common_btn_sure"));
                        surebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                OasisSdkSuggestionActivity.this.finish();
                            }
                        });
                        TextView canclebutton = dialog
                            .findViewById(SdkUtils.getResId("id",
                                "oasisgames_sdk_common_dialog_notitle_cancle"));
                        // The shared dialog layout has a cancel button; hiding it leaves confirm
                        // as the only action.
                        canclebutton.setVisibility(View.GONE);
                    }
                });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oasisgames_sdk_feedback);
        // The back icon in the toolbar closes the screen without submitting.
        this.initializeToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, R.drawable.oasisgames_sdk_common_head_sysback, 0, null);
        this.setTitle(R.string.oasisgames_sdk_feedback_suggest_title);
        ((TextView) findViewById(SdkUtils.getResId("id",
        "oasisgames_sdk_feedback_view_notice"))).setText(
        getString(SdkUtils.getResId("string", "oasisgames_sdk_feedback_notice_suggest")));
        findViewById(R.id.oasisgames_sdk_feedback_view_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the clicked button so its window token can be used to hide the keyboard.
                buttonOnClick(v);
            }
        });
    }
}
