/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.common.api;

/** An API that a client can be built with. */
public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
