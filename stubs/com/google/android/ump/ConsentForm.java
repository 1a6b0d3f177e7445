// Stand-in for the User Messaging Platform consent SDK (not served here): consent is not required, so ads may be requested.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
