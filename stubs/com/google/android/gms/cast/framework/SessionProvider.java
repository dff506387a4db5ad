/*
 * Stand-in for Play services' Cast session-provider type com.google.android.gms.internal.cast.e
 * (not served by Maven Central): an extra session provider a Cast options provider may offer.
 */
package com.google.android.gms.internal.cast;

public abstract class e {
}
