// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which is not served here:
// a consent form, which the stand-in never loads.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}
