/*
 * Maps a numeric language index to a Locale, applies that locale to a Context's resources, names
 * the current locale for display, and picks day units and plural forms for a count. setAppLanguage
 * stores the index through AppSettings, resolves it with getLocaleByIndex and writes the result
 * into the resource Configuration. The day and plural helpers read the language back from a
 * Context's resource Configuration, the same place setAppLanguage writes. getLanguageName goes the
 * other way, turning an activity's locale into an entry of SessionState.languageNames, whose
 * positions line up with the index switch.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.pro.R;

import java.util.Locale;

/**
 * Utility class for language/locale operations.
 */
public class LanguageUtils {

    /**
     * Get the Locale for a given language index.
     * Unknown indexes map to the system default locale.
     */
    public static Locale getLocaleByIndex(int index) {
        // Indexes 0 to 38 each get a fixed locale, and their order lines up with the positions
        // getLanguageName reads from SessionState.languageNames. Some entries carry a country and
        // some only a language: 2 gives Italian for Italy, while 4 gives a language-only Spanish
        // locale.
        Locale locale;
        switch (index) {
            case 0:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = Locale.FRENCH;
                break;
            case 2:
                locale = Locale.ITALY;
                break;
            case 3:
                locale = Locale.GERMANY;
                break;
            case 4:
                locale = new Locale("es");
                break;
            case 5:
                locale = Locale.KOREA;
                break;
            case 6:
                locale = Locale.JAPAN;
                break;
            case 7:
                locale = new Locale("th", "TH");
                break;
            case 8:
                // Indexes 8 and 9 are both Chinese and differ only by country, Taiwan versus
                // China, which is why getLanguageName tells them apart by country code instead of
                // language code.
                locale = Locale.TAIWAN;
                break;
            case 9:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 10:
                locale = new Locale("ar");
                break;
            case 11:
                locale = new Locale("ru");
                break;
            case 12:
                // Indonesian is built with the language code "in", and getLanguageName compares
                // against that same code.
                locale = new Locale("in", "ID");
                break;
            case 13:
                locale = new Locale("tr");
                break;
            case 14:
                locale = new Locale("pt");
                break;
            case 15:
                locale = new Locale("el");
                break;
            case 16:
                locale = new Locale("sr");
                break;
            case 17:
                locale = new Locale("bg");
                break;
            case 18:
                locale = new Locale("uk");
                break;
            case 19:
                locale = new Locale("fa");
                break;
            case 20:
                locale = new Locale("nl");
                break;
            case 21:
                locale = new Locale("pl");
                break;
            case 22:
                locale = new Locale("sk");
                break;
            case 23:
                locale = new Locale("da");
                break;
            case 24:
                locale = new Locale("hu");
                break;
            case 25:
                locale = new Locale("ro");
                break;
            case 26:
                locale = new Locale("my");
                break;
            case 27:
                locale = new Locale("sq");
                break;
            case 28:
                locale = new Locale("vi");
                break;
            case 29:
                locale = new Locale("mk");
                break;
            case 30:
                locale = new Locale("hr");
                break;
            case 31:
                locale = new Locale("hi");
                break;
            case 32:
                // Hebrew is built with the code "iw", which is the code both isRtlLanguage and
                // getLanguageName test for.
                locale = new Locale("iw");
                break;
            case 33:
                locale = new Locale("ur");
                break;
            case 34:
                locale = new Locale("sv");
                break;
            case 35:
                locale = new Locale("cs");
                break;
            case 36:
                locale = new Locale("nb");
                break;
            case 37:
                locale = new Locale("fi");
                break;
            case 38:
                // This is the only Portuguese entry with a country; index 14 has none. Both report
                // language "pt", so getLanguageName names either of them with entry 14.
                locale = new Locale("pt", "PT");
                break;
            default:
                // Any index outside 0 to 38 gives the device default locale, e.g. -1 or 39.
                locale = Locale.getDefault();
                break;
        }
        return locale;
    }

    /**
     * Set the application language and update the app configuration.
     *
     * @param context the application context
     * @param language the language index
     * @return the Locale that was set
     */
    public static Locale setAppLanguage(Context context, int language) {
        // index 38 (pt-PT) is not mapped here and falls back to the system default
        Locale locale = language == 38 ? Locale.getDefault() : getLocaleByIndex(language);

        // The Configuration is changed in place and then passed to updateConfiguration, which is
        // the call that applies the new locale and font scale to this Context's Resources.
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;

        // The raw index is saved, not the resolved locale, so index 38 is stored as 38 even though
        // the device default is what gets applied.
        AppSettings.saveLanguage(context,language);
        // Only Arabic changes the font scale, to 1.15. Other languages get the system font scale
        // back.
        if ("ar".equals(locale.getLanguage())) {
            config.fontScale = (float) 1.15;
        } else {
            // Reading the scale from the system Resources restores the device setting when leaving
            // Arabic; without this branch an earlier 1.15 would stay in this in-place
            // Configuration.
            config.fontScale = Resources.getSystem().getConfiguration().fontScale;
        }
        try {
            context.getResources().updateConfiguration(
                    config,
                    null);
        } catch (ClassCastException e) {
            // A ClassCastException from the update is reported to AnalyticsTracker and printed.
            // The method still returns the locale it tried to apply.
            AnalyticsTracker.getInstance().logError(context, "LanguageUtils", 0, e, "");
            e.printStackTrace();
        }
        return locale;
    }

    /**
     * Check if the given locale uses a right-to-left writing system.
     */
    public static boolean isRtlLanguage(Locale locale) {
        // A null locale counts as left-to-right.
        if (locale == null) {
            return false;
        }
        // Only the language code is compared, so any country variant of these four codes returns
        // true, e.g. Arabic for Egypt.
        return locale.getLanguage().equals("ar")
                || locale.getLanguage().equals("fa")
                || locale.getLanguage().equals("ur")
                || locale.getLanguage().equals("iw");
    }

    /**
     * Get the localized language name for display in the settings menu.
     */
    public static String getLanguageName(BaseActivity activity) {
        // The system-default label is the result when no branch below matches, e.g. Chinese for
        // Hong Kong, whose country is neither tw nor cn.
        String name = activity.getString(R.string.system_default);
        // Reads the activity's locale field, not the resource Configuration. Both codes are
        // lower-cased, so the comparisons ignore case.
        String locale_country = activity.locale.getCountry().toLowerCase();
        String locale_language = activity.locale.getLanguage().toLowerCase();
        // Branches test language codes in index order, except entries 8 and 9, which test the
        // country. The chain stops at the first match, so a locale with language en and country TW
        // is named English. No branch returns entry 38.
        if (locale_language.equals("en")) {
            // English
            name = SessionState.getInstance().languageNames[0];
        } else if (locale_language.equals("fr")) {
            // French
            name = SessionState.getInstance().languageNames[1];
        } else if (locale_language.equals("it")) {
            // Italian
            name = SessionState.getInstance().languageNames[2];
        } else if (locale_language.equals("de")) {
            // German
            name = SessionState.getInstance().languageNames[3];
        } else if (locale_language.equals("es")) {
            // Spanish
            name = SessionState.getInstance().languageNames[4];
        } else if (locale_language.equals("ko")) {
            // Korean
            name = SessionState.getInstance().languageNames[5];
        } else if (locale_language.equals("ja")) {
            // Japanese
            name = SessionState.getInstance().languageNames[6];
        } else if (locale_language.equals("th")) {
            // Thai
            name = SessionState.getInstance().languageNames[7];
        } else if (locale_country.equals("tw")) {
            // 正體中文
            name = SessionState.getInstance().languageNames[8];
        } else if (locale_country.equals("cn")) {
            // 简体中文
            name = SessionState.getInstance().languageNames[9];
        } else if (locale_language.equals("ar")) {
            // Arabic
            name = SessionState.getInstance().languageNames[10];
        } else if (locale_language.equals("ru")) {
            // Russian
            name = SessionState.getInstance().languageNames[11];
        } else if (locale_language.equals("in")) {
            // Indonesian
            name = SessionState.getInstance().languageNames[12];
        } else if (locale_language.equals("tr")) {
            // Turkish
            name = SessionState.getInstance().languageNames[13];
        } else if (locale_language.equals("pt")) {
            // Portuguese
            name = SessionState.getInstance().languageNames[14];
        } else if (locale_language.equals("el")) {
            // Greek
            name = SessionState.getInstance().languageNames[15];
        } else if (locale_language.equals("sr")) {
            // Serbian
            name = SessionState.getInstance().languageNames[16];
        } else if (locale_language.equals("bg")) {
            // Bulgarian
            name = SessionState.getInstance().languageNames[17];
        } else if (locale_language.equals("uk")) {
            // Ukrainian
            name = SessionState.getInstance().languageNames[18];
        } else if (locale_language.equals("fa")) {
            // Farsi
            name = SessionState.getInstance().languageNames[19];
        } else if (locale_language.equals("nl")) {
            // Dutch
            name = SessionState.getInstance().languageNames[20];
        } else if (locale_language.equals("pl")) {
            // Polish
            name = SessionState.getInstance().languageNames[21];
        } else if (locale_language.equals("sk")) {
            // Slovak
            name = SessionState.getInstance().languageNames[22];
        } else if (locale_language.equals("da")) {
            // Danish
            name = SessionState.getInstance().languageNames[23];
        } else if (locale_language.equals("hu")) {
            // Hungarian
            name = SessionState.getInstance().languageNames[24];
        } else if (locale_language.equals("ro")) {
            // Romanian
            name = SessionState.getInstance().languageNames[25];
        } else if (locale_language.equals("my")) {
            // Burmese
            name = SessionState.getInstance().languageNames[26];
        } else if (locale_language.equals("sq")) {
            // Albanian
            name = SessionState.getInstance().languageNames[27];
        } else if (locale_language.equals("vi")) {
            // Vietnamese
            name = SessionState.getInstance().languageNames[28];
        } else if (locale_language.equals("mk")) {
            // Macedonian
            name = SessionState.getInstance().languageNames[29];
        } else if (locale_language.equals("hr")) {
            // Croatian
            name = SessionState.getInstance().languageNames[30];
        } else if (locale_language.equals("hi")) {
            // Hindi
            name = SessionState.getInstance().languageNames[31];
        } else if (locale_language.equals("iw")) {
            // Hebrew
            name = SessionState.getInstance().languageNames[32];
        } else if (locale_language.equals("ur")) {
            // Urdu
            name = SessionState.getInstance().languageNames[33];
        } else if (locale_language.equals("sv")) {
            // Swedish
            name = SessionState.getInstance().languageNames[34];
        } else if (locale_language.equals("cs")) {
            // Czech
            name = SessionState.getInstance().languageNames[35];
        } else if (locale_language.equals("nb")) {
            // Norwegian
            name = SessionState.getInstance().languageNames[36];
        } else if (locale_language.equals("fi")) {
            // Finnish
            name = SessionState.getInstance().languageNames[37];
        }

        return name;
    }


    // ===== Plural helpers for unit strings =====

    public static String getDayUnit(int day, Context context) {
        // The language comes from the Context's current resource Configuration, so the result
        // follows the locale last applied there, not the saved index.
        Locale locale = context.getResources().getConfiguration().locale;
        String text = context.getString(R.string.day);
        String language = locale.getLanguage().toLowerCase();
        // Czech: exactly 1 gives day, 2 to 4 give days, and every other value gives days_2, 0 and
        // negatives included.
        if (language.equals("cs")) {
            if (day == 1) {
                text = context.getString(R.string.day);
            } else if (day >= 2 && day <= 4) {
                text = context.getString(R.string.days);
            } else {
                text = context.getString(R.string.days_2);
            }
        } else if (language.equals("ru")) {
            // Russian: 11 to 20 always give days, and otherwise the last digit decides. So 21
            // gives day, 23 gives days_2, and 25 or 30 give days. 111 gives day, because only 11
            // to 20 are exempt.
            if (day >= 11 && day <= 20) {
                text = context.getString(R.string.days);
            } else {
                // For a negative day the remainder is negative and no branch below matches, so the
                // initial day string is returned, e.g. for -3.
                int digit = day % 10;
                if (digit == 1) {
                    text = context.getString(R.string.day);
                } else if (digit >= 2 && digit <= 4) {
                    text = context.getString(R.string.days_2);
                } else if (digit >= 5 && digit <= 9 || digit == 0) {
                    text = context.getString(R.string.days);
                }
            }
        } else {
            // Every other language uses day for 1 or less, 0 included, and days above 1.
            if (day > 1) {
                text = context.getString(R.string.days);
            } else {
                text = context.getString(R.string.day);
            }
        }
        return text;
    }

    /**
     * Builds the count followed by its unit and reads the language from the Context's
     * Configuration as getDayUnit does, but with its own thresholds: here Czech and the default
     * branch treat any count below 2, 0 included, as singular.
     */
    public static String formatDayCount(Context context, int count) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The empty start value survives only in the Russian branch, for a negative count whose
        // remainder is below zero, e.g. -4 returns the empty string.
        String text = "";
        String language = locale.getLanguage().toLowerCase();
        if (language.equals("cs")) {
            if (count < 2) {
                text = count + " " + context.getString(R.string.day);
            } else if (count >= 2 && count <= 4) {
                text = count + " " + context.getString(R.string.days);
            } else {
                text = count + " " + context.getString(R.string.days_2);
            }
        } else if (language.equals("ko")) {
            // Korean returns the count followed directly by a fixed literal, with no space and no
            // resource lookup, whatever the count.
            text = count + "일";
        } else if (language.equals("zh")
                || language.equals("ja")
                || language.equals("th")
                || language.equals("ar")
                || language.equals("tr")
                || language.equals("fa")
                || language.equals("hi")
                || language.equals("iw")
                || language.equals("ur")) {
            // These languages join the count and the unit with no space, e.g. 3 becomes "3"
            // followed directly by the days string.
            if (count < 2) {
                text = count + context.getString(R.string.day);
            } else {
                text = count + context.getString(R.string.days);
            }
        } else if (language.equals("ru")) {
            // Same Russian rules as getDayUnit, with a space before the unit: 12 gives "12 " plus
            // days, and 22 gives "22 " plus days_2.
            if (count >= 11 && count <= 20) {
                text = count + " " + context.getString(R.string.days);
            } else {
                int digit = count % 10;
                if (digit == 1) {
                    text = count + " " + context.getString(R.string.day);
                } else if (digit >= 2 && digit <= 4) {
                    text = count + " " + context.getString(R.string.days_2);
                } else if (digit >= 5 && digit <= 9 || digit == 0) {
                    text = count + " " + context.getString(R.string.days);
                }
            }
        } else {
            // Other languages, English included, put a space between count and unit. 1 gives "1 "
            // plus day, and 0 also takes day.
            if (count < 2) {
                text = count + " " + context.getString(R.string.day);
            } else {
                text = count + " " + context.getString(R.string.days);
            }
        }
        return text;
    }

    /**
     * Returns one of three resource ids by count. The two plural parameters swap roles between
     * Czech and Russian: Czech uses pluralRu for 2 to 4 and pluralCz for higher values, while
     * Russian uses pluralCz for last digits 2 to 4. So count 3 returns pluralRu in Czech but
     * pluralCz in Russian.
     */
    public static int selectPluralEnPt(Context context, int count, int singular, int pluralRu, int pluralCz) {
        String language = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        if (language.equals("cs")) {
            if (count == 1) return singular;
            if (count >= 2 && count <= 4) return pluralRu;
            return pluralCz;
        } else if (language.equals("ru")) {
            if (count >= 11 && count <= 20) return pluralRu;
            // A negative count gives a negative remainder, matches neither test and returns
            // pluralRu, e.g. -1.
            int digit = count % 10;
            if (digit == 1) return singular;
            if (digit >= 2 && digit <= 4) return pluralCz;
            return pluralRu;
        } else if (language.equals("en") || language.equals("pt")) {
            if (count <= 1) return singular;
            return pluralRu;
        }
        return pluralRu;
    }

    /**
     * Same Czech and Russian rules as selectPluralEnPt. It differs only in that every other
     * language gets singular for a count of 1 or less instead of always getting pluralRu.
     */
    public static int selectPluralDefault(Context context, int count, int singular, int pluralRu, int pluralCz) {
        String language = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        if (language.equals("cs")) {
            if (count == 1) return singular;
            if (count >= 2 && count <= 4) return pluralRu;
            return pluralCz;
        } else if (language.equals("ru")) {
            if (count >= 11 && count <= 20) return pluralRu;
            int digit = count % 10;
            if (digit == 1) return singular;
            if (digit >= 2 && digit <= 4) return pluralCz;
            return pluralRu;
        } else {
            if (count <= 1) return singular;
            return pluralRu;
        }
    }
}
