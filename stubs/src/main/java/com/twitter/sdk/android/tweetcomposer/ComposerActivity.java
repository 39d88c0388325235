package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's own tweet composer screen, used when the Twitter app is missing. The
 * Builder makes its intent for a signed-in session; the screen logs the tweet it was given (there is
 * no Twitter to post it to) and finishes.
 */
public class ComposerActivity extends Activity {
    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            if (session == null) {
                throw new IllegalArgumentException("TwitterSession must not be null");
            }
            this.session = session;
            return this;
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
            if (session == null) {
                throw new IllegalStateException("must set a TwitterSession");
            }
            return new Intent(context, ComposerActivity.class).putExtra("EXTRA_USER_TOKEN", session.getAuthToken().token)
                    .putExtra("EXTRA_TWEET_TEXT", text).putExtra("EXTRA_IMAGE_URI", image);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ComposerActivity", "tweet: " + getIntent().getStringExtra("EXTRA_TWEET_TEXT") + " "
                + getIntent().getParcelableExtra("EXTRA_IMAGE_URI"));
        finish();
    }
}
