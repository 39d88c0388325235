package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Twitter Kit's tweet composer (Twitter Kit is not on Maven Central): show() hands
 * the text and image to the installed Twitter app.
 */
public class TweetComposer {
    public static class Builder {
        private final Context context;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            // The intent is always bound to the Twitter app, so show() fails to start when that
            // app is missing; Twitter Kit falls back to a web intent in a browser then.
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android").setType(image == null ? "text/plain" : "image/*");
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return intent;
        }

        public void show() {
            context.startActivity(createIntent());
        }
    }
}
