// Stand-in for Google sign-in (Google Play services' Identity authorization API).
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Google Play services' Identity authorization API (play-services-auth), which only talks
 * to the Google Play services app, absent here. It grants every request: no sign-in service is
 * rebuilt.
 * Each authorization holds a new access token and needs no resolution.
 */
public class AuthorizationClient {
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) { return new Task<>(grant(), null); }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) { return grant(); }

    private static AuthorizationResult grant() { return new AuthorizationResult("stand-in-" + UUID.randomUUID()); }
}
