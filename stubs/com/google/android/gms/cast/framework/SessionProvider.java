/*
 * Stand-in for Play services' Cast SessionProvider (not served by Maven Central): an extra session
 * provider a Cast options provider may offer.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
