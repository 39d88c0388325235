/*
 * Shares text, and optionally a local image file, to Twitter. onCreate reads both from the
 * launching intent into fields that shareTweet later reads. Without an image it starts the Twitter
 * login at once; with one it first asks for storage permission, and onActivityResult starts the
 * login once that is granted. When login returns OK, shareTweet builds either the installed app's
 * composer or the SDK's composer screen, attaches the image's content URI from findImageUri, and
 * finishes this activity.
 */
package com.lannorio.sdk.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;

public class OasisSdkShareByTwitterActivity extends OasisSdkBaseActivity {

    /**
     * Absolute path of a local image file, taken from the "share_img_url" extra; null or empty
     * means a text-only tweet.
     */
    String imageUrl;
    String text;

    /**
     * Runs only after the login result comes back OK, and finishes this activity in both branches
     * once the composer is launched.
     */
    private void shareTweet() {
        // Prefer the installed Twitter app; otherwise fall back to the SDK's own composer
        if (SdkUtils.isAppInstalled(this, "com.twitter.android")) {
            TweetComposer.Builder builder = new TweetComposer.Builder(this);

            if (!TextUtils.isEmpty(imageUrl)) {
                // A null URI, for example when the path is not a regular file, leaves the tweet
                // without an image instead of failing.
                Uri imageUri = findImageUri(new File(imageUrl));
                if (imageUri != null) {
                    builder.image(imageUri);
                }
            }
            if (!TextUtils.isEmpty(this.text)) {
                builder.text(this.text);
            }
            builder.show();
            finish();
        } else {
            // The fallback composer runs inside this app, so it needs the Twitter session held in
            // SessionState.twitterSession.
            ComposerActivity.Builder builder = new ComposerActivity.Builder(this);
            builder.session(SessionState.twitterSession).createIntent();

            if (!TextUtils.isEmpty(imageUrl)) {
                Uri imageUri = findImageUri(new File(imageUrl));
                if (imageUri != null) {
                    builder.image(imageUri);
                }
            }
            if (!TextUtils.isEmpty(this.text)) {
                builder.text(this.text);
            }
            startActivity(builder.createIntent());
            finish();
        }
    }

    /**
     * Looks up the media store URI of an image file, registering the file if it is not indexed yet.
     */
    public Uri findImageUri(File file) {
        // Stays null, and is returned as null, when the file is null or not a regular file.
        Uri uri = null;
        if (file != null && file.isFile()) {
            String imageFilePath = file.getAbsolutePath();
            // Matches the MediaStore row whose DATA column equals the absolute path; only the
            // first row is read.
            Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                    MediaStore.Images.Media._ID
                },
                MediaStore.Images.Media.DATA + "=?",
                new String[] {
                    imageFilePath
                }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                cursor.close();
                Uri baseUri = Uri.parse("content://media/external/images/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore takes no file paths from Android 10 on: the app's FileProvider shares the file.
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            } else {
                // Before Android 10, an unindexed file is registered by inserting its path, and
                // the new row's URI is used.
                if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, imageFilePath);
                    uri =
                        this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            // The matching branch already closed the cursor; this closes it on the other paths,
            // and the isClosed check avoids a second close.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return uri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 65000: Twitter login finished
        if (requestCode == 65000) {
            if (resultCode == RESULT_OK) {
                shareTweet();
            } else if (resultCode == 2) {
                finish();
            } else {
                finish();
            }
        }
        // 65534: storage permission request finished
        if (requestCode == 65534) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.setClass(this, OasisSdkLoginByTwitter.class);
                startActivityForResult(intent, 65000);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getIntent().getStringExtra("share_img_url");
        text = getIntent().getStringExtra("share_text");
        // A text-only share needs no storage access, so the permission step is skipped.
        if (TextUtils.isEmpty(imageUrl)) {
            Intent intent = new Intent();
            intent.setClass(this, OasisSdkLoginByTwitter.class);
            startActivityForResult(intent, 65000);
        } else {
            OASISPlatform.checkPermissions(OasisSdkShareByTwitterActivity.this,
                65534,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                getString(R.string.oasisgames_sdk_permissions_storage));
        }

    }
}
