/*
 * Small static helpers: a bounded random integer, API-level tests, and device-model and
 * screen-size tests read from Build and the system configuration.
 */
package mobi.normerio.lib.phone;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Random;

/**
 * Android version and device-model checks.
 */
public class PlatformUtils {
	/**
	 * One generator shared by every call to getRandomNumber.
	 */
	private static final Random random = new Random();

	/** Between min and max, both included. */
	public static int getRandomNumber(int min, int max) {
		// The bound passed to nextInt is the count of values in the range. For min 3 and max 5 it
		// is 3, which gives 0..2 and so 3..5. When max is below min the bound is zero or negative,
		// and nextInt throws.
		return min + random.nextInt(max - min + 1);
	}

	public static boolean isAtLeastIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isAtleastJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	private static boolean modelIs(String... models) {
		// A missing model reads as empty and matches nothing. Upper-casing under the English
		// locale lets a lower-case model match and keeps letters such as i from changing under
		// other locales.
		String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(java.util.Locale.ENGLISH);
		for (String m : models) {
			if (model.equals(m)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSamsungS3() {
		return modelIs("GT-I9300", "SGH-I747", "SCH-I535", "SPH-L710", "SGH-T999");
	}

	public static boolean isNote2() {
		return modelIs("GT-N7100", "SGH-I317", "SCH-I605", "SPH-L900", "SGH-T889");
	}

	public static boolean isDroidRazrM() {
		return modelIs("XT907");
	}

	public static boolean isGalaxyS() {
		return modelIs("GT-I9000", "SGH-I897", "SCH-I500", "SGH-T959");
	}

	public static boolean isTablet() {
		// Keeps only the size bits of the system screen layout; large and xlarge both count,
		// because their values lie above small and normal.
		return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
