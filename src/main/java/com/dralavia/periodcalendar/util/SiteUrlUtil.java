/*
 * Picks the base site address for the app's language. getLanguage resolves a code from the saved
 * language choice or, failing that, the device locale, and caches it in a static field. getBaseUrl
 * maps that code to one of eleven hosts, with English as the default.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.periodcalendar.core.AppSettings;

import java.util.Locale;

public class SiteUrlUtil {

    /**
     * Null or empty means not resolved yet; once non-empty it is reused, so a later change of the
     * saved language index is not reflected.
     */
    private static String cachedLanguage;

    /**
     * Matches the cached code exactly and case-sensitively; ja and ko map to jp and kr hosts, and
     * any other code, such as nl from a saved locale, gets the English host.
     */
    public static String getBaseUrl(Context context) {
        String urlPrefix;
        String lang = getLanguage(context);
        if (lang.equals("ja")) {
            urlPrefix = "https://jp.app-site.example";
        } else if (lang.equals("ru")) {
            urlPrefix = "https://ru.app-site.example";
        } else if (lang.equals("de")) {
            urlPrefix = "https://de.app-site.example";
        } else if (lang.equals("fr")) {
            urlPrefix = "https://fr.app-site.example";
        } else if (lang.equals("it")) {
            urlPrefix = "https://it.app-site.example";
        } else if (lang.equals("zh-cn")) {
            urlPrefix = "https://zh-cn.app-site.example";
        } else if (lang.equals("zh-tw")) {
            urlPrefix = "https://zh-tw.app-site.example";
        } else if (lang.equals("es")) {
            urlPrefix = "https://es.app-site.example";
        } else if (lang.equals("ko")) {
            urlPrefix = "https://kr.app-site.example";
        } else if (lang.equals("pt")) {
            urlPrefix = "https://pt.app-site.example";
        } else {
            urlPrefix = "https://en.app-site.example";
        }

        return urlPrefix;
    }

    public static String getLanguage(Context context) {
        if (TextUtils.isEmpty(cachedLanguage)) {
            int languageIndex = AppSettings.getLanguageIndex(context);
            // An index of -1 means no saved choice; it yields an empty code, so the device locale
            // below is used.
            Locale chosen = languageIndex == -1 ? null : LanguageUtils.getLocaleByIndex(languageIndex);
            // Chinese is split by country: a saved zh locale with country TW becomes zh-tw, while
            // any other language keeps its bare code.
            cachedLanguage = languageIndex == -1 ? "" : "zh".equals(chosen.getLanguage()) ? "zh-" + chosen.getCountry().toLowerCase() : chosen.getLanguage();
            if (TextUtils.isEmpty(cachedLanguage)) {
                Locale l = context.getResources().getConfiguration().locale;
                String language = l.getLanguage().toLowerCase();
                String country = l.getCountry().toLowerCase();
                // Only these eight device languages are used as they are; any other language falls
                // through to the country check.
                if ((language.equals("ja")) || (language.equals("ru")) || (language.equals("de")) || (language.equals("fr")) || (language.equals("it")) || (language.equals("es")) || (language.equals("ko"))
                        || (language.equals("pt"))) {
                    cachedLanguage = language;
                } else if (country.equals("cn") || (country.equals("tw"))) {
                    cachedLanguage = "zh-" + country;
                } else {
                    cachedLanguage = "en";
                }
            }
        }
        return cachedLanguage;
    }
}
