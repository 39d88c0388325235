/*
 * Checks the permission screen's outcomes on its own. The screen is opened with one permission, a
 * notice text, a type and language ES; each test answers the system request and then reads the
 * result code and whether the screen finished. A grant gives RESULT_OK, and a denial that may be
 * asked again or an empty answer gives RESULT_CANCELED. A final denial shows a dialog that leads
 * to the app's settings page. With type init, the screen asks again on resume instead of
 * finishing.
 */
package com.lannorio.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.lannorio.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OasisSdkCheckPermissionsActivityTest {
    private static final String CAMERA = "android.permission.CAMERA";

    /**
     * setup() runs the activity through create, start and resume, so the screen has already
     * checked or requested the permission when this returns.
     */
    private ActivityController<OasisSdkCheckPermissionsActivity> open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OasisSdkCheckPermissionsActivity.class)
                .putExtra("permissions", new String[]{CAMERA}).putExtra("notice", new String[]{"camera please"})
                .putExtra("type", type).putExtra("language", "ES");
        return Robolectric.buildActivity(OasisSdkCheckPermissionsActivity.class, intent).setup();
    }

    /**
     * Checks that exactly CAMERA was requested, then sets whether the system would show a
     * rationale before delivering PERMISSION_DENIED (-1). A rationale of true marks a denial the
     * user may be asked about again; false marks a final one.
     */
    private void deny(OasisSdkCheckPermissionsActivity screen, boolean rationale) {
        assertArrayEquals(new String[]{CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
        screen.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{-1});
    }

    @Test
    public void grantedPermissionsGiveOk() {
        // Granted before the screen opens, so the screen must finish during setup without showing
        // anything.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        OasisSdkCheckPermissionsActivity screen = open(null).get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void grantAfterTheRequestGivesOk() {
        OasisSdkCheckPermissionsActivity screen = open(null).get();
        assertFalse(screen.isFinishing());
        // 0 is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{0});
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void denialThatMayBeAskedAgainOrAnInterruptedRequestCancels() {
        OasisSdkCheckPermissionsActivity screen = open(null).get();
        deny(screen, true);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        OasisSdkCheckPermissionsActivity interrupted = open(null).get();
        // Empty arrays, which is what the system delivers when a request is interrupted.
        interrupted.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(interrupted).getResultCode());
    }

    @Test
    public void finalDenialOffersTheSettings() {
        OasisSdkCheckPermissionsActivity screen = open(null).get();
        deny(screen, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("camera please", ((TextView) dialog.findViewById(R.id.oasisgames_sdk_common_dialog_notitle_content)).getText().toString());
        assertEquals(screen.getString(R.string.oasisgames_sdk_login_accredit_title),
                ((TextView) dialog.findViewById(R.id.oasisgames_sdk_common_dialog_title)).getText().toString());
        dialog.findViewById(R.id.oasisgames_sdk_common_dialog_notitle_sure).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
        // Result code 1 after opening the settings is distinct from both RESULT_OK (-1) and
        // RESULT_CANCELED (0).
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    @Test
    public void initAsksAgainAfterTheSettingsAndCancelEnds() {
        ActivityController<OasisSdkCheckPermissionsActivity> controller = open("init");
        OasisSdkCheckPermissionsActivity screen = controller.get();
        deny(screen, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.oasisgames_sdk_common_dialog_notitle_sure).performClick();
        // With type init the screen stays open after launching the settings. A pause and resume,
        // as on returning from them, must issue a new request, which assertNotSame checks by
        // identity.
        assertFalse(screen.isFinishing());
        Object firstRequest = shadowOf(screen).getLastRequestedPermission();
        controller.pause().resume();
        assertNotSame(firstRequest, shadowOf(screen).getLastRequestedPermission());
        deny(screen, false);
        // On the second final denial, the cancel button ends the screen with RESULT_CANCELED.
        ShadowDialog.getLatestDialog().findViewById(R.id.oasisgames_sdk_common_dialog_notitle_cancle).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
