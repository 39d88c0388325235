/*
 * Checks the microphone and phone-state permissions against a context and, when that context is an
 * activity, asks the system for the ones not yet granted.
 */
package mobi.normerio.lib.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the app holds what voice messages and calls need.
 */
public class PermissionsUtils {
	/**
	 * Both must be granted for the check to pass; the prompt asks for the missing ones in this
	 * order.
	 */
	private static final String[] ARC_VOICE_PERMISSIONS = {
		Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE
	};

	/**
	 * Tags the request so the activity can tell this answer apart from others in its permission
	 * result callback.
	 */
	private static final int REQUEST_CODE = 0x7a7;

	/**
	 * False without a context (VoiceManager.init not called) or with a permission missing; an
	 * activity is asked for the missing ones.
	 */
	public static boolean checkArcVoicePermissions(Context context) {
		if (context == null) {
			return false;
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : ARC_VOICE_PERMISSIONS) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// A plain context gets no prompt. When a prompt is shown, the method still returns false
		// at once, because the answer arrives later through the activity; only a later call sees
		// the granted state.
		if (!missing.isEmpty() && context instanceof Activity) {
			ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), REQUEST_CODE);
		}
		return missing.isEmpty();
	}
}
