/*
 * Tests PermissionManager against a real DevelopActivity under Robolectric. requestPermissions
 * either answers at once when every permission is already held, or shows an explanation dialog
 * whose positive button makes the system request. The system's answer goes back through
 * onRequestPermissionsResult, and a return from the settings screen goes back through
 * onActivityResult. Either can lead to a go-to-settings dialog before the callback finally fires.
 * Dialogs only appear after the main looper runs, so every helper idles it before checking.
 */
package api.pwrd.core.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import api.pwrd.develop.Develop;
import api.pwrd.develop.DevelopActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * A single permission keeps the passed and compared arrays short, and DENIED holds one result
     * to match it position by position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private DevelopActivity activity;
    /**
     * Every callback answer is appended here, so an empty list means no answer yet and a size of 1
     * means exactly one answer.
     */
    private final List<Boolean> results = new ArrayList<Boolean>();
    private PermissionManager manager;

    @Before
    public void setUp() {
        // Develop.start runs the activity through its whole setup with SDK type -1; this activity
        // shows the dialogs and makes the system requests the tests inspect.
        activity = Develop.start(-1).get();
        manager = new PermissionManager(new PermissionManager.PermissionResultCallback() {
            @Override
            public void onPermissionResult(boolean allGranted) {
                results.add(allGranted);
            }
        });
    }

    /**
     * Idles first so a posted dialog is on screen, then fails the test unless the latest alert
     * dialog is showing and carries the given string resource as its message.
     */
    private AlertDialog dialog(int message) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Idling after the click lets whatever the button posts (a system request, another dialog or
     * the callback) run before the test looks.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the dialog's button and checks the system request it makes. */
    private void clickToRequest(AlertDialog dialog, int button) {
        click(dialog, button);
        // The positive button must have asked the system for exactly PERMISSIONS, with the request
        // code that every test later feeds back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // 133 is the code the tests pass to onRequestPermissionsResult and onActivityResult, so a
        // request made with another code would not match them.
        assertEquals(133, request.requestCode);
    }

    private void grant() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @Test
    public void allGrantedAnswersAtOnce() {
        // With the permission granted beforehand, no dialog appears and the callback answers true
        // during the call itself.
        grant();
        manager.requestPermissions(PERMISSIONS);
        assertEquals(1, results.size());
        assertTrue(results.get(0));
    }

    @Test
    public void explainsRequestsAndAsksAgainAfterADenial() {
        manager.requestPermissions(PERMISSIONS);
        // While the explanation dialog waits for the user, nothing has been reported.
        assertTrue(results.isEmpty());
        clickToRequest(dialog(com.wanmei.ff.R.string.permission_require_message), DialogInterface.BUTTON_POSITIVE);

        // With the rationale flag true, a denial brings the go-to-settings message, but its
        // positive button asks through the system again instead of opening settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        manager.onRequestPermissionsResult(133, PERMISSIONS, DENIED);
        clickToRequest(dialog(com.wanmei.ff.R.string.permission_goto_setting_message), DialogInterface.BUTTON_POSITIVE);

        // A result with empty arrays, as the system gives for an interrupted request, is handled
        // like a denial: the same dialog and request come back.
        manager.onRequestPermissionsResult(133, new String[0], new int[0]);
        clickToRequest(dialog(com.wanmei.ff.R.string.permission_goto_setting_message), DialogInterface.BUTTON_POSITIVE);
        // Denials followed by repeated requests never report false; only the grant below ends the
        // flow.
        assertTrue(results.isEmpty());

        grant();
        // The permission is granted before the result arrives, so the manager answers true exactly
        // once.
        manager.onRequestPermissionsResult(133, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, results.size());
        assertTrue(results.get(0));
    }

    @Test
    public void dontAskAgainGoesThroughTheSettings() {
        manager.requestPermissions(PERMISSIONS);
        clickToRequest(dialog(com.wanmei.ff.R.string.permission_require_message), DialogInterface.BUTTON_POSITIVE);
        // With the rationale flag false after a denial, the positive button opens the app's
        // details page in the system settings for a result instead of requesting again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], false);
        manager.onRequestPermissionsResult(133, PERMISSIONS, DENIED);
        AlertDialog settingsDialog = dialog(com.wanmei.ff.R.string.permission_goto_setting_message);
        click(settingsDialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI built from the activity's
        // package name.
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());

        // Coming back from settings while still denied shows the go-to-settings dialog again; only
        // its negative button ends the flow, and it ends with false.
        manager.onActivityResult(133, 0, null);
        AlertDialog again = dialog(com.wanmei.ff.R.string.permission_goto_setting_message);
        assertTrue(results.isEmpty());
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, results.size());
        assertFalse(results.get(0));
    }

    @Test
    public void aGrantInTheSettingsAnswersTrue() {
        manager.requestPermissions(PERMISSIONS);
        click(dialog(com.wanmei.ff.R.string.permission_require_message), DialogInterface.BUTTON_POSITIVE);
        manager.onRequestPermissionsResult(133, PERMISSIONS, DENIED);
        AlertDialog settingsDialog = dialog(com.wanmei.ff.R.string.permission_goto_setting_message);
        click(settingsDialog, DialogInterface.BUTTON_POSITIVE);
        // Here the permission is granted while the user is away in settings, so on return the
        // manager closes the dialog and answers true, with no extra prompt.
        grant();
        manager.onActivityResult(133, 0, null);
        assertFalse(settingsDialog.isShowing());
        assertEquals(1, results.size());
        assertTrue(results.get(0));
    }
}
