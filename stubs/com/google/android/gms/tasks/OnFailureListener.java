// Stand-in for Google sign-in (Google Play services' Identity authorization API).
package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Identity authorization API (play-services-auth), which only talks
 * to the Google Play services app, absent here. It grants every request: no sign-in service is
 * rebuilt.
 */
public interface OnFailureListener {
    void onFailure(Exception error);
}
