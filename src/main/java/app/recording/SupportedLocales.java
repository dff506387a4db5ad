/*
 * Holds the language codes en, ar, fr and es as a set.
 */
package app.recording;

import java.util.Set;

import sets.SetUtils;

public abstract class SupportedLocales {
    public static final Set SUPPORTED_LOCALES = SetUtils.setOf(new String[]{"en", "ar", "fr", "es"});
}
