package mobi.normerio.lib.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app holds what voice messages and calls need.
 */
public class PermissionsUtils {
	private static final String[] ARC_VOICE_PERMISSIONS = {
		Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE
	};

	/** False without a context (VoiceManager.init not called) or with a permission missing. */
	public static boolean checkArcVoicePermissions(Context context) {
		if (context == null) {
			return false;
		}
		for (String permission : ARC_VOICE_PERMISSIONS) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
