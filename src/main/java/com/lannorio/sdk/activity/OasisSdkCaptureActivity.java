package com.lannorio.sdk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

/**
 * The top-up centre's scan entry: takes a picture through the system camera, then finishes.
 */
public class OasisSdkCaptureActivity extends Activity {
    private static final String TAG = "OasisSdkCapture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no camera app: " + e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
