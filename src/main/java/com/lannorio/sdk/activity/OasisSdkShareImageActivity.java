package com.lannorio.sdk.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.lannorio.sdk.base.utils.SessionState2;

import java.io.File;

/**
 * Shares an image file through the system's share chooser and tells the game the outcome: a
 * chosen target (or an OK from it) is a success, closing the chooser a cancel.
 */
public class OasisSdkShareImageActivity extends Activity {
    private static final int SHARE = 1;
    private static final int CHOSEN = 2;

    private boolean chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        File file = new File(getIntent().getStringExtra("path"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, null);
        if (Build.VERSION.SDK_INT >= 22) {
            // The chooser reports the chosen target through this; it comes back as CHOSEN.
            PendingIntent onChosen = createPendingResult(CHOSEN, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            chooser = Intent.createChooser(send, null, onChosen.getIntentSender());
        }
        startActivityForResult(chooser, SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOSEN) {
            chosen = true;
        } else if (requestCode == SHARE) {
            boolean shared = chosen || resultCode == RESULT_OK;
            SessionState2.platformInterface.fbRequestCallback(0, shared ? -1 : 2, getIntent().getStringExtra("path"));
            finish();
        }
    }
}
