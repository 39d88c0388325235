package com.lannorio.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The login, without a view of its own, on the game's activity: the saved user logs in again, or
 * the user chooses a provider, whose screen signs him in; the server answers the SDK user, who is
 * saved and handed to the game through reloadGame.
 */
public class OasisSdkLoginFragment extends Fragment {
    private static final String TAG = "OasisSdkLoginFragment";

    /** The providers, in the order of the choice; the request code of a screen is its index. */
    private static final String[] PLATFORMS = {"google", "twitter", "vk", "line"};
    private static final String[] NAMES = {"Google", "Twitter", "VK", "LINE"};
    private static final Class<?>[] SCREENS = {OasisSdkLoginByGoogle.class, OasisSdkLoginByTwitter.class,
            OasisSdkLoginByVK.class, OasisSdkLoginByLine.class};

    private String operation = "";
    private AlertDialog choice;

    /**
     * Logs in: with auto, the user saved by the last login logs in again when there is one;
     * otherwise the user chooses a provider. operation is "2" for an account switch.
     */
    public static void login(Activity activity, boolean auto, String operation) {
        FragmentManager manager = activity.getFragmentManager();
        OasisSdkLoginFragment fragment = (OasisSdkLoginFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new OasisSdkLoginFragment();
            manager.beginTransaction().add(fragment, TAG).commit();
            manager.executePendingTransactions();
        }
        fragment.operation = operation;
        if (fragment.choice != null) {
            fragment.choice.dismiss();
        }
        fragment.choice = null;
        String saved = (String) SdkUtils.getPreference("currentuserinfos", "");
        if (auto && !TextUtils.isEmpty(saved)) {
            fragment.autoLogin(saved);
        } else {
            fragment.choose();
        }
    }

    /** Shows the choice of providers: Google and Twitter, and VK and LINE when shown and present. */
    private void choose() {
        if (choice == null) {
            final List<Integer> providers = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < PLATFORMS.length; i++) {
                if (i < 2 || (i == 2 && SdkHelper.isVkShown(getActivity()) && SdkHelper.isVkAvailable())
                        || (i == 3 && SdkHelper.isLineShown(getActivity()) && SdkHelper.isLineAvailable())) {
                    providers.add(i);
                    names.add(NAMES[i]);
                }
            }
            choice = new AlertDialog.Builder(getActivity()).setTitle(R.string.oasisgames_sdk_login_choose)
                    .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int provider = providers.get(which);
                            startActivityForResult(new Intent(getActivity(), SCREENS[provider]), provider);
                        }
                    }).setCancelable(false).create();
        }
        choice.show();
    }

    /** Back at the choice, with the notice of what went wrong. */
    private void failed(int notice) {
        SdkUtils.showNotice(getActivity(), getResources().getResourceEntryName(notice));
        choose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < 0 || requestCode >= PLATFORMS.length) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            // Cancel is 2 for Google, LINE and Twitter; 3 (Google) and 1 (LINE, VK) mean the
            // sign-in can't run here; every other code is a failure.
            Log.w(TAG, PLATFORMS[requestCode] + " login ended with " + resultCode);
            failed(resultCode == 2 ? R.string.oasisgames_sdk_login_notice_cancel
                    : (resultCode == 3 && requestCode == 0) || (resultCode == 1 && requestCode >= 2)
                    ? R.string.oasisgames_sdk_login_notice_unavailable : R.string.oasisgames_sdk_login_notice_failed);
            return;
        }
        boolean line = requestCode == 3;
        ApiService.getInstance().login(PLATFORMS[requestCode], data.getStringExtra(line ? "user_id" : "email"),
                data.getStringExtra(line ? "display_name" : "name"), data.getStringExtra(line ? "accessToken" : "token"),
                data.getStringExtra("secret"), new Answer(R.string.oasisgames_sdk_login_notice_failed));
    }

    /** Logs in the saved user again, checked with the server. */
    private void autoLogin(String saved) {
        try {
            JSONObject user = new JSONObject(saved);
            ApiService.getInstance().autoLogin(user.optString("uid"), user.optString("token"),
                    new Answer(R.string.oasisgames_sdk_login_notice_autologin_exception));
        } catch (Exception e) {
            failed(R.string.oasisgames_sdk_login_notice_autologin_exception);
        }
    }

    /** The server's answer: the user, who is saved and handed to the game; or the notice. */
    private class Answer implements RequestCallback {
        private final int notice;

        Answer(int notice) {
            this.notice = notice;
        }

        @Override
        public void success(Object data, String code, String msg) {
            try {
                JSONObject json = new JSONObject(String.valueOf(data));
                UserInfo user = new UserInfo();
                user.uid = json.getString("uid");
                user.token = json.getString("token");
                user.platform = json.getString("platform");
                user.operation = operation;
                SessionState.currentUser = user;
                SdkUtils.savePreference("currentuserinfos", json.toString());
                SessionState.platformInterface.reloadGame(user);
            } catch (Exception e) {
                exception(e);
            }
        }

        @Override
        public void fail(String code, String msg) {
            Log.w(TAG, "login refused: " + msg);
            if (notice == R.string.oasisgames_sdk_login_notice_autologin_exception) {
                SdkUtils.savePreference("currentuserinfos", "");
            }
            failed(notice);
        }

        @Override
        public void exception(Exception e) {
            Log.e(TAG, "login failed: " + e);
            failed(notice);
        }
    }
}
