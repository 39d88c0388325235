package com.lannorio.sdk.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.lannorio.sdk.base.utils.SessionState;

import java.io.File;

/**
 * Shares an image file through the system's share chooser and tells the game the outcome: a
 * chosen target (or an OK from it) is a success, closing the chooser a cancel.
 */
public class OasisSdkShareImageActivity extends Activity {
    private static final int SHARE = 1;

    private boolean chosen;
    private final BroadcastReceiver onChosen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            chosen = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chooser broadcasts the target the user chose (API 22+).
        String action = getPackageName() + ".SHARE_CHOSEN";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onChosen, new IntentFilter(action), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onChosen, new IntentFilter(action));
        }
        if (savedInstanceState != null) {
            return;
        }
        File file = new File(getIntent().getStringExtra("path"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ? Intent.createChooser(send, null) : Intent.createChooser(send, null,
                PendingIntent.getBroadcast(this, 0, new Intent(action).setPackage(getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        startActivityForResult(chooser, SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHARE) {
            boolean shared = chosen || resultCode == RESULT_OK;
            SessionState.platformInterface.fbRequestCallback(0, shared ? -1 : 2, getIntent().getStringExtra("path"));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onChosen);
    }
}
