// Stand-in for Google sign-in (Google Play services' Identity authorization API).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' Identity authorization API (play-services-auth), which only talks
 * to the Google Play services app, absent here. It grants every request: no sign-in service is
 * rebuilt.
 */
public final class AuthorizationResult {
    private final String accessToken;

    AuthorizationResult(String accessToken) { this.accessToken = accessToken; }

    public String getAccessToken() { return accessToken; }

    public boolean hasResolution() { return false; }

    public PendingIntent getPendingIntent() { return null; }
}
