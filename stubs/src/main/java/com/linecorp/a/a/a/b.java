package com.linecorp.a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Stand-in for the LINE SDK's (4.x) internal keeper of the salt its preferences are encrypted
 * with: a(Context) makes the salt and saves it in the preferences of the given name, the
 * first time.
 */
public class b {
    private final String name;

    public b(String name) {
        this.name = name;
    }

    public void a(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs.getString("salt", null) == null) {
            prefs.edit().putString("salt", new BigInteger(130, new SecureRandom()).toString(32)).commit();
        }
    }
}
