// Stand-in for Google sign-in (Google Play services' Identity authorization API).
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Identity authorization API (play-services-auth), which only talks
 * to the Google Play services app, absent here. It grants every request: no sign-in service is
 * rebuilt.
 */
public final class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }
}
