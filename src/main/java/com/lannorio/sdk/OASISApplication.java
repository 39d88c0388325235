package com.lannorio.sdk;

import android.app.Application;

/**
 * The game's application class, as the SDK expects it (the manifest names it).
 */
public class OASISApplication extends Application {
}
