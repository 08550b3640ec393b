// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which is not served here:
// empty consent request parameters.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
