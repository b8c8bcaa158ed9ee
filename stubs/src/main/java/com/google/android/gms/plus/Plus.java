// Stand-in for Google+ (Plus) in Google Play services (not available here): no profile is ever
// read, since no client ever connects.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = client -> null;

    private Plus() {
    }

    public interface People {
        Person getCurrentPerson(GoogleApiClient client);
    }
}
