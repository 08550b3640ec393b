// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which is not served here:
// an error without details.
package com.google.android.ump;

public class FormError {
}
