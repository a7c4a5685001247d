package com.obvetia.display.manager;

import android.content.Context;
import android.text.TextUtils;

import com.obvetia.display.system.Version;

import java.util.IllformedLocaleException;
import java.util.MissingResourceException;

public class Locale {
    /**
     * get time server address
     * @param context {@link Context} for bind internal service
     * @return time server address
     */
    public static String getNtpAddress(Context context) {
        try {
            return ServiceImpl.getBinder(context)
                    .getSystemSetting(Version.get(), "ntp_server");
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * get time server timeout
     * @param context {@link Context} for bind internal service
     * @return time server timeout. if it is not set, return 0
     */
    public static long getNtpTimeout(Context context) {
        try {
            String timeout = ServiceImpl.getBinder(context)
                    .getSystemSetting(Version.get(), "ntp_timeout");
            if (TextUtils.isEmpty(timeout)) {
                return 0L;
            }
            // A null or empty setting means 0. Example: "5000" gives 5000L, while a non-numeric
            // value throws NumberFormatException, rethrown unchanged.
            return Long.parseLong(timeout);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * set device locale language
     * @param context {@link Context} for bind internal service
     * @param languageTag format <language code>-(<country code>), or "auto"
     */
    public static void setLocale(Context context, String languageTag) {
        // The gate and checkLocale both run outside the try. Their exceptions reach the caller
        // unwrapped and unprinted, and a bad tag never reaches the service.
        ServiceImpl.throwIfUnsupported(context, 0, 5);

        checkLocale(languageTag);
        try {
            ServiceImpl.getBinder(context).setLocale(Version.get(), languageTag);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * set time server address
     * @param context {@link Context} for bind internal service
     * @param address time server address
     */
    public static void setNtpAddress(Context context, String address) {
        try {
            ServiceImpl.getBinder(context)
                    .putSystemSetting(Version.get(), "ntp_server", address);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * set time server timeout
     * @param context {@link Context} for bind internal service
     * @param timeout time server timeout
     */
    public static void setNtpTimeout(Context context, long timeout) {
        ServiceImpl.throwIfUnsupported(context, 0, 5);
        try {
            // Stored as decimal text, which getNtpTimeout parses back; 30000 is written as
            // "30000".
            ServiceImpl.getBinder(context)
                    .putSystemSetting(Version.get(), "ntp_timeout", Long.toString(timeout));
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * A tag is accepted only if it is well-formed BCP 47, names a language, and that language has
     * a three-letter ISO code. Otherwise IllegalArgumentException is thrown.
     */
    private static void checkLocale(String languageTag) {
        // The match is exact and case-sensitive. Any other spelling goes through tag validation.
        if ("auto".equals(languageTag)) {
            // special value accepted as is for the auto-locale feature
            return;
        }

        try {
            // The Builder is used only to validate. setLanguageTag is strict and throws on
            // malformed tags such as "en_US", which forLanguageTag would not reject.
            new java.util.Locale.Builder().setLanguageTag(languageTag);
        } catch (IllformedLocaleException e) {
            throw new IllegalArgumentException(
                    "Invalid locale language tag: " + languageTag, e);
        }

        java.util.Locale locale = java.util.Locale.forLanguageTag(languageTag);
        // Rejects tags that parse but carry no primary language, which forLanguageTag renders as
        // "und".
        if (locale.getLanguage().isEmpty()
                || "und".equals(locale.toLanguageTag())) {
            throw new IllegalArgumentException(
                    "Invalid locale language tag: " + languageTag);
        }

        try {
            // Called only for its exception. Java returns three-letter codes unchanged, so this
            // mainly rejects unknown two-letter codes.
            locale.getISO3Language();
        } catch (MissingResourceException e) {
            throw new IllegalArgumentException(
                    "Unrecognized locale language: " + languageTag, e);
        }
    }
}
