/*
 * Asks the user for the runtime permissions named in the launching intent and reports the outcome
 * to the caller through the activity result. onCreate pairs each permission with a notice string.
 * onResume builds a localized context and, while needRequest is set, requests whichever
 * permissions are still ungranted. onRequestPermissionsResult then either succeeds, cancels, or
 * opens a dialog that can send the user to the app's system settings. The needRequest flag, shared
 * by these callbacks, decides whether a later resume asks again.
 */
package com.lannorio.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lannorio.sdk.OASISPlatformConstant;
import com.lannorio.sdk.R;
import com.lannorio.sdk.base.entity.PhoneInfo;
import com.lannorio.sdk.base.utils.LocaleContextWrapper;
import com.lannorio.sdk.base.utils.SessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OasisSdkCheckPermissionsActivity extends AppCompatActivity {
    public static final String TAG = OasisSdkCheckPermissionsActivity.class.getSimpleName();


    /**
     * Starts true so the first onResume asks. It is cleared once a denial is handled and set back
     * to true only by the settings button in "init" mode, so returning from settings checks again.
     */
    private boolean needRequest = true;

    /**
     * Keys are the requested permissions; values are the text shown in the settings dialog when
     * that permission is denied for good.
     */
    HashMap<String, String> permissionNotices = new HashMap<>();

    /**
     * When this is "init", the activity stays open after sending the user to settings instead of
     * finishing.
     */
    String type;

    String language;
    /**
     * Built in onResume and used for the dialog's strings.
     */
    Context localizedContext;

    /**
     * Returns the first denied permission, or "" if none was denied.
     */
    private String findDeniedPermission(String[] permisions, int[] resultArray){
        String permission = "";
        // Indexes in both arrays match, as the system supplies them. For example, results
        // {GRANTED, DENIED, DENIED} return permisions[1].
        for(int i=0; i<resultArray.length; i++){
            int result = resultArray[i];
            Log.d(TAG,"========="+permisions[i]+":"+result);
            if (result != PackageManager.PERMISSION_GRANTED){
                permission = permisions[i];
                break;
            }
        }
        return permission;
    }

    // 申请所有的权限
    private void requestMissingPermissions(HashMap<String,String> permissions) {
        List<String> missingPermissions = collectUngrantedPermissions(permissions);
        // Nothing left to ask for, such as after the user granted everything in settings, counts
        // as success.
        if (null != missingPermissions && missingPermissions.size() > 0) {
            // Request code 0 is the only code that onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    0);
        }else {
            setResult(RESULT_OK);
            finish();
        }
    }


    private List<String> collectUngrantedPermissions(HashMap<String,String> permissions){
        List<String> permissionsNeedToRequest = new ArrayList<>();
        if(null == permissions || permissions.isEmpty()){
            return permissionsNeedToRequest;
        }

        // HashMap order is undefined, so the request order may differ from the order in the
        // intent.
        for (String permission : permissions.keySet()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                permissionsNeedToRequest.add(permission);
            }
        }
        return permissionsNeedToRequest;
    }

    private void showSettingsDialog(String notice){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(R.layout.oasisgames_sdk_common_dialog_notitle);
        // The user must press one of the two buttons, and each sets the outcome.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView title = dialog.findViewById(R.id.oasisgames_sdk_common_dialog_title);
        title.setText(localizedContext.getString(R.string.oasisgames_sdk_login_accredit_title));

        TextView text = dialog.findViewById(R.id.oasisgames_sdk_common_dialog_notitle_content);
        text.setText(notice);
        TextView bsure = dialog.findViewById(R.id.oasisgames_sdk_common_dialog_notitle_sure);
        bsure.setText(localizedContext.getResources().getString(R.string.oasisgames_sdk_permissions_setting));
        bsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);

                // In "init" mode the next onResume asks again. Otherwise result code 1 tells the
                // caller the user was sent to settings.
                if ("init".equals(type)) {
                    needRequest = true;
                }else {
                    needRequest = false;
                    setResult(1);
                    finish();
                }
            }
        });
        TextView bcancel = dialog.findViewById(R.id.oasisgames_sdk_common_dialog_notitle_cancle);
        bcancel.setText(localizedContext.getResources().getString(R.string.oasisgames_sdk_common_btn_cancle));
        bcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                needRequest = false;
                setResult(RESULT_CANCELED);
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(SessionState.screenOrientation);
        final String[] permissions = getIntent().getStringArrayExtra("permissions");
        final String[] notices = getIntent().getStringArrayExtra("notice");
        type = getIntent().getStringExtra("type");
        language = getIntent().getStringExtra("language");
        // Below API 23, permissions are granted at install time, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setResult(RESULT_OK);
            finish();
        } else if(null != permissions && permissions.length > 0){
            int permissionSize = null != permissions && permissions.length > 0 ? permissions.length : 0;
            // Notices may be null or shorter than the permissions. With three permissions and one
            // notice, the second and third map to "".
            int noticeSize = null != notices ? notices.length : 0;
            for(int i=0; i<permissionSize; i++){
                // A repeated permission keeps only its last notice.
                permissionNotices.put(permissions[i], i >= noticeSize ? "" : notices[i]);
            }
        }else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            String permission = findDeniedPermission(permissions, grantResults);
            // findDeniedPermission returns "" for empty arrays, so this case must be checked
            // before the denied-permission branch.
            if (grantResults.length == 0) {
                // Empty result arrays mean the request was interrupted: nothing was granted.
                setResult(RESULT_CANCELED);
                finish();
            } else if (!TextUtils.isEmpty(permission)) {
                // After a denial, no rationale means the system will no longer show its prompt for
                // this permission, so only the settings screen can grant it.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                    Log.d(TAG,"========="+"不再提示的权限："+permission);
                    showSettingsDialog(permissionNotices.get(permission));
                    // This stops the next onResume from asking again while the dialog is up; the
                    // settings button may set it back to true.
                    needRequest = false;
                }else{
                    // The permission was denied but can still be asked for later, so the caller
                    // only gets a cancel.
                    needRequest = false;
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String locale = "";
        if (!TextUtils.isEmpty(language)) {
            try {
                // The extra must name an enum constant. An unknown name throws, the exception is
                // swallowed, and the device locale is used instead.
                OASISPlatformConstant.Language aLanguage = OASISPlatformConstant.Language.valueOf(language);
                if (aLanguage != null) {
                    locale = PhoneInfo.instance().checkLocale(aLanguage);
                }
            } catch (Exception e) {
            }
        }
        if(TextUtils.isEmpty(locale)) {
            locale = PhoneInfo.instance().locale;
        }
        if(!TextUtils.isEmpty(locale)) {
            // Rebuilt on every resume so the strings follow the current locale.
            localizedContext = LocaleContextWrapper.createForLanguage(getBaseContext(), locale);
        }
        // This runs after the localized context is ready, because the settings dialog reached from
        // this request reads its strings.
        if(needRequest) {
            requestMissingPermissions(permissionNotices);
        }
    }
}
