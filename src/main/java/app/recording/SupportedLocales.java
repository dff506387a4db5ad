/*
 * Holds the language codes en, ar, fr and es as a set.
 */
package app.recording;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class SupportedLocales {
    public static final Set<String> SUPPORTED_LOCALES = SetsKt.setOf(new String[]{"en", "ar", "fr", "es"});
}
