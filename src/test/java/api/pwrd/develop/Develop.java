/*
 * Writes the SDK_TYPE integer into the meta-data of the app's own package info, then builds
 * DevelopActivity and runs it through setup, so the activity sees the chosen type when it starts.
 * The meta-data lives on the shared package info, so the value stays in place until something
 * changes it.
 */
package api.pwrd.develop;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts the program as the launcher does, with the SDK type set in the manifest's meta-data. */
public class Develop {
    public static ActivityController<DevelopActivity> start(int sdkType) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg);
        // This must be set before the activity is built, because setup runs the activity's
        // start-up, which reads it.
        info.applicationInfo.metaData.putInt("SDK_TYPE", sdkType);
        return Robolectric.buildActivity(DevelopActivity.class).setup();
    }
}
