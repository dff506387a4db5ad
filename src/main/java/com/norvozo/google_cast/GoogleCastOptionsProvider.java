/*
 * Returns the CastOptions held in the static field options, so that field must be assigned before
 * getCastOptions is called, or callers receive null. No additional session providers are ever
 * offered.
 */
package com.norvozo.google_cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.SessionProvider;

import googlecast.Companion;

import java.util.List;

public final class GoogleCastOptionsProvider {
   public static final Companion Companion = new Companion();
   public static CastOptions options;
   public static boolean stopCastingOnAppTerminated;

   public CastOptions getCastOptions(Context context) {
      return options;
   }

   public List<SessionProvider> getAdditionalSessionProviders(Context context) {
      return null;
   }
}
