package com.bellaren.sdk.survey;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Manages localization and translation for survey UI elements
 * Supports German (de), English (en), Hungarian (hu), Slovenian (sl), Croatian (hr), Romanian (ro), Slovak (sk)
 */
@SuppressWarnings("unused")
public class LocalizationManager {
    
    private static final String DEFAULT_LANGUAGE = "de";
    /**
     * Process-wide static state shared by every caller. It stays German until setLanguage is
     * called.
     */
    private static String currentLanguage = DEFAULT_LANGUAGE;
    
    /**
     * Sets the current language for survey UI elements
     * @param lang Language code (de, en, hu, sl, hr, ro, sk)
     * @param context Context passed on to the locale update
     */
    public static void setLanguage(String lang, Context context) {
        // Null, empty or blank input falls back to the default, German.
        if (lang == null || lang.trim().isEmpty()) {
            currentLanguage = DEFAULT_LANGUAGE;
        } else {
            // Normalize language code (remove country specifications like -AT, -DE, etc.)
            String normalizedLang = lang.trim()
                .replace('_', '-')
                .toLowerCase(Locale.ROOT);
            
            // Extract base language code (e.g., "hu-HU" -> "hu")
            if (normalizedLang.contains("-")) {
                // For example, "hu_HU" becomes "hu-hu" and then "hu". With limit 2, only the text
                // before the first dash is kept.
                normalizedLang = normalizedLang.split("-", 2)[0];
            }
            
            // Any base code is stored, whether or not it is supported. Callers that need the fixed
            // set check isLanguageSupported first.
            currentLanguage = normalizedLang;
        }
        
        // Update locale
        updateLocale(context);
    }
    
    /**
     * Gets the current language code
     */
    public static String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * Updates the default locale
     */
    private static void updateLocale(Context context) {
        Locale locale = new Locale(currentLanguage);
        // Changes the default locale for the whole process, including locale-sensitive formatting
        // such as String.format in AnswerState.toString.
        Locale.setDefault(locale);
    }
    
    /**
     * Gets a localized context with the current language applied
     * @param context The base context
     * @return A new context with the correct locale
     */
    public static Context getLocalizedContext(Context context) {
        // Works on a copy of the configuration, so the passed context keeps its own locale.
        Locale locale = new Locale(currentLanguage);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
    
    /**
     * Checks if the given language is supported
     */
    public static boolean isLanguageSupported(String lang) {
        // Uses the same normalisation as setLanguage, so "de_AT" and "DE-de" are both supported.
        // An empty string stays empty and is unsupported.
        if (lang == null) return false;
        
        // Normalize language code
        String normalizedLang = lang.trim()
            .replace('_', '-')
            .toLowerCase(Locale.ROOT)
            .split("-", 2)[0]; // Take only base language code
        
        // Supported languages: de, en, hu, sl, hr, ro, sk
        // German, English, Hungarian, Slovenian, Croatian, Romanian, Slovak
        return "de".equals(normalizedLang) ||
               "en".equals(normalizedLang) ||
               "hu".equals(normalizedLang) ||
               "sl".equals(normalizedLang) ||
               "hr".equals(normalizedLang) ||
               "ro".equals(normalizedLang) ||
               "sk".equals(normalizedLang);
    }
    
    /**
     * Resets to default language
     */
    public static void resetToDefault(Context context) {
        // Goes through setLanguage so the default locale is reset as well.
        setLanguage(DEFAULT_LANGUAGE, context);
    }
}
