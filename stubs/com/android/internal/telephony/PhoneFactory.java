/*
 * Stand-in for the device's PhoneFactory (com.android.internal.telephony), which is part of the
 * phone's firmware and not served by any registry. It hands out the one Phone stand-in of the
 * process, so that the app can run under Robolectric.
 */
package com.android.internal.telephony;

public class PhoneFactory {
    private static Phone sPhone = null;

    public static synchronized Phone getDefaultPhone() {
        // Makes the Phone on first use, whereas the real factory throws unless makeDefaultPhones
        // has already run.
        if (sPhone == null) {
            sPhone = new Phone();
        }
        return sPhone;
    }
}
