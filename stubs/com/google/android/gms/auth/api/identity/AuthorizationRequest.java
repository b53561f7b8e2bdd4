// Stand-in for Google sign-in (Google Play services' Identity authorization API).
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Identity authorization API (play-services-auth), which only talks
 * to the Google Play services app, absent here. It grants every request: no sign-in service is
 * rebuilt.
 */
public final class AuthorizationRequest {
    private final List<Scope> scopes;

    private AuthorizationRequest(List<Scope> scopes) { this.scopes = scopes; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> requested) { scopes.clear(); scopes.addAll(requested); return this; }

        public AuthorizationRequest build() { return new AuthorizationRequest(new ArrayList<>(scopes)); }
    }
}
