package com.android.a.a;

import com.android.sdk.callback.RequestCallback;

/**
 * The short name under which callers write RequestCallback.
 */
public abstract class a implements RequestCallback {
}
