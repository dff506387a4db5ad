/*
 * Stand-in for Play services' com.google.android.gms.cast.framework.CastOptions (not served by
 * Maven Central): the options a Cast options provider hands to the Cast framework.
 */
package com.google.android.gms.cast.framework;

public final class CastOptions {
}
