/*
 * Runs a runtime-permission flow for the game on Android 6.0 and later and reports one yes or no
 * to a callback. requestPermissions stores the list and checks what is already granted; if
 * anything is missing, an explanation dialog leads to the system request, whose outcome arrives in
 * onRequestPermissionsResult. A full grant reports true. A refusal leads either to a retry dialog
 * or, when the system will no longer ask, to a dialog that opens the app settings page, and the
 * return from that page is rechecked in onActivityResult. The dialogs, checks and requests all go
 * through MainActivity.currentActivity, so it must be set for the whole flow.
 */
package api.pwrd.core.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import api.pwrd.core.main.MainActivity;

import com.wanmei.ff.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    /**
     * One code tags both the system permission request and the settings-screen launch, so the
     * activity must forward both onRequestPermissionsResult and onActivityResult here, and each of
     * them matches on this value.
     */
    private final int REQUEST_CODE = 133;
    /**
     * Holds only the most recent settings or retry dialog, so onActivityResult can close it once
     * everything is granted; the first explanation dialog is never stored here.
     */
    private AlertDialog dialog;
    private PermissionResultCallback callback;
    /**
     * Set by requestPermissions and reused by every later request and check; it stays the full
     * list, not just the missing entries.
     */
    private String[] permissions;

    public PermissionManager(PermissionResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Derives a string resource name from the permission's suffix, e.g. android.permission.CAMERA
     * becomes permission_CAMERA_message, looks it up in the app package and returns its text; when
     * the resource is absent it logs the expected name and returns an empty string. The argument
     * must start with the android.permission. prefix, because that many characters are cut off
     * without checking.
     */
    private static String _GetMessage(String perm) {

        String permName = "permission_" + perm.substring("android.permission.".length()) + "_message";
        Context ctx = MainActivity.currentActivity.getBaseContext();
        int res = ctx.getResources().getIdentifier(permName, "string", ctx.getPackageName());

        if (res == 0) {
            Log.e("com.wanmei.ff", "请在资源中添加string " + permName + "，作为权限弹窗的内容");
            return "";
        }

        return MainActivity.currentActivity.getString(res);
    }

    /**
     * Same lookup as _GetMessage but for the name ending in _title, e.g. permission_CAMERA_title.
     */
    private static String _GetTitle(String perm) {

        String permName = "permission_" + perm.substring("android.permission.".length()) + "_title";
        Context ctx = MainActivity.currentActivity.getBaseContext();
        int res = ctx.getResources().getIdentifier(permName, "string", ctx.getPackageName());

        if (res == 0) {
            Log.e("com.wanmei.ff", "请在资源中添加string " + permName + "，作为权限弹窗的标题");
            return "";
        }

        return MainActivity.currentActivity.getString(res);
    }

    // 过滤已经获得的权限
    private void filterPermissions() {

        // The collected list only decides whether to prompt; it is not passed on, and the later
        // request still asks for the whole array.
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            int hasPermission = ContextCompat.checkSelfPermission(MainActivity.currentActivity, perm);

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(perm);
            }
        }

        if (listPermissionsNeeded.size() > 0) {
            showDialogTipExplain();
        } else {
            // 全部权限都有，直接回调游戏
            callback.onPermissionResult(true);
        }
    }

    /**
     * Opens the system details page for this app so the user can enable permissions by hand;
     * starting it for a result under REQUEST_CODE is what brings control back to onActivityResult.
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", MainActivity.currentActivity.getPackageName(), null);
        intent.setData(uri);
        MainActivity.currentActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    // 提示用户权限说明弹框
    private void showDialogTipExplain() {
        // Not cancelable and has only a positive button, so the only way onward is the system
        // permission request.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_require_message)
                .setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPermissionsRequest();
                    }
                })
                .setCancelable(false);

        builder.show();
    }

    // 提示用户去设置里设置权限的弹框(引导用户开启)
    private void showDialogTipUserGoToAppSetting() {
        // Shown after a refusal marked never ask again, when the system dialog will no longer
        // appear; the user either goes to settings or ends the flow with a false result.
        dialog = new AlertDialog.Builder(MainActivity.currentActivity)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_goto_setting_message)
                .setPositiveButton(R.string.permission_go_to_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                }).setNegativeButton(R.string.permission_do_not_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPermissionResult(false);
                    }
                }).setCancelable(false)
                .show();
    }

    // 提示用户重新申请权限的弹框
    private void showDialogTipUserRequestPermission() {
        // Shown when a permission was refused but may still be asked; retry reissues the full
        // system request, decline reports false.
        dialog = new AlertDialog.Builder(MainActivity.currentActivity)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_goto_setting_message)
                .setPositiveButton(R.string.permission_resetting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPermissionsRequest();
                    }
                }).setNegativeButton(R.string.permission_do_not_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPermissionResult(false);
                    }
                }).setCancelable(false)
                .show();
    }

    private void showPermissionsRequest() {
        // The outcome arrives later in onRequestPermissionsResult under the same code.
        ActivityCompat.requestPermissions(MainActivity.currentActivity, permissions, REQUEST_CODE);
    }

    /**
     * Called on return from the settings page, which carries no permission data, so the stored
     * list is checked again. If every entry is granted the pending dialog is closed and true is
     * reported; otherwise the retry dialog appears. Nothing happens below Android 6.0 or for other
     * request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasAllPermission = true;
                for (int i = 0; i < permissions.length; i++) {
                    String perm = permissions[i];
                    int hasPermission = ContextCompat.checkSelfPermission(MainActivity.currentActivity, perm);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        hasAllPermission = false;
                    }
                }

                if (hasAllPermission) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    callback.onPermissionResult(true);
                } else {
                    showDialogTipUserRequestPermission();
                }
            }
        }
    }

    /**
     * The parameter permissions shadows the field, so this loop walks the arrays the system
     * returned, paired index by index with grantResults.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Empty result arrays mean the request was interrupted: not granted, so ask again.
                boolean hasAllPermission = grantResults.length > 0;
                boolean shouldNeverAsk = false;
                for (int i = 0; i < permissions.length; i++) {
                    String perm = permissions[i];
                    int hasPermission = grantResults[i];
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        hasAllPermission = false;
                        // After a refusal, a false rationale means the system will no longer show
                        // its dialog for that permission, so one such entry routes to the settings
                        // dialog instead of a retry. For example, CAMERA refused with rationale
                        // true and CONTACTS refused with rationale false gives shouldNeverAsk
                        // true.
                        boolean shouldAskPermission = MainActivity.currentActivity.shouldShowRequestPermissionRationale(perm);
                        if (!shouldAskPermission) {
                            shouldNeverAsk = true;
                        }
                    }
                }

                if (hasAllPermission) {
                    // 对权限全部通过，进行对游戏的回调。
                    callback.onPermissionResult(true);
                } else {
                    if (shouldNeverAsk) {
                        // 提示引导用户到应该到设置里开启权限
                        showDialogTipUserGoToAppSetting();
                    } else {
                        showDialogTipUserRequestPermission();
                    }
                }
            }
        }
    }

    /**
     * Below Android 6.0 there are no runtime grants, so true is reported at once without storing
     * the array; otherwise the array is kept for all later steps and the already-granted check
     * runs.
     */
    public void requestPermissions(final String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.permissions = permissions;
            filterPermissions();
        } else {
            // 6.0以下默认已经有权限了
            callback.onPermissionResult(true);
        }
    }

    /**
     * Receives true when every requested permission is granted or the platform is below 6.0; false
     * comes from a decline button in the settings or retry dialog.
     */
    public interface PermissionResultCallback {
        void onPermissionResult(boolean allGranted);
    }
}
