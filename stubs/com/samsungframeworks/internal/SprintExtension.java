/*
 * Stand-in for the device framework's SprintExtension, which keeps the device's configuration
 * values by number and which no registry serves. Here the values are kept for real in the given
 * Context's SharedPreferences, so a value set through one instance is read through the next.
 */
package com.samsungframeworks.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class SprintExtension {
    private final SharedPreferences mValues;

    public SprintExtension(Context context) {
        mValues = context.getSharedPreferences("SprintExtension", Context.MODE_PRIVATE);
    }

    /** The value stored under id, or "" when none was ever set. */
    public String getString(int id) {
        return mValues.getString(String.valueOf(id), "");
    }

    public void setString(int id, String value) {
        mValues.edit().putString(String.valueOf(id), value).commit();
    }
}
