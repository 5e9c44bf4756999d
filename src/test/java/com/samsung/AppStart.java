/*
 * Takes the launcher activity through Robolectric's full setup and prints each top-level menu
 * entry, followed by whether the menu as a whole is enabled.
 */
package com.samsung;

import android.preference.PreferenceScreen;

import com.samsung.client.DeviceManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * The start: runs the app as a user opens it and prints its main menu. Not a test; run it with
 * mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Runs whatever was queued on the main looper before the activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DeviceManagement.class).setup().get();
        // The activity publishes its preference screen through this static field.
        PreferenceScreen root = DeviceManagement.root;
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            System.out.println("menu: " + root.getPreference(i).getTitle());
        }
        System.out.println("menu enabled: " + root.isEnabled());
    }
}
