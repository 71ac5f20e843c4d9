/*
 * Maps a Locale to a culture string and picks the best-matching translation from a list by reading
 * each element's locale field reflectively.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class CultureHelper {

    /**
     * Joins the language, "_" and the country when a country is set: pt/BR gives "pt_BR", and a
     * language-only French locale gives "fr".
     */
    public static String cultureByLocale(Locale locale) {
        String country = locale.getCountry();
        String language = locale.getLanguage();

        if (!TextUtils.isEmpty(country)) {
            language += "_" + country;
        }

        return language;
    }

    /**
     * clazz must declare a String field named locale that each element has; otherwise, or for an
     * empty list, the result is -1.
     */
    public static <T, H> int getBestTranslationIndex(Class<H> clazz,
                                                 Locale locale,
                                                 List<T> translations,
                                                 boolean useEnAsFallback) {
        int result = -1;
        
        if (translations != null && translations.size() != 0) {
            try {
                Field fLocale = clazz.getDeclaredField("locale");
                fLocale.setAccessible(true);

                String applicationLanguage = locale.getLanguage();

                String cultureValue = cultureByLocale(locale);
                int size = translations.size();

                for(int i=0; i<size; i++) {
                    T current = translations.get(i);
                    String currentLocale = (String) fLocale.get(current);

                    // An exact culture match ends the search at once.
                    if (currentLocale.equals(cultureValue)) {
                        result = i;
                        break;
                    }

                    // Later matches overwrite earlier ones. For de_AT over en_US, de_DE, de_CH:
                    // en_US sets 0, then each de entry matches by language prefix and sets 1, then
                    // 2, so 2 is returned.
                    if (useEnAsFallback && result == -1) {
                        if (currentLocale.startsWith("en_US")) {
                            result = i;
                        }
                    }

                    if (currentLocale.startsWith(applicationLanguage)) {
                        result = i;
                    }
                }

            } catch (NoSuchFieldException | IllegalAccessException ex) {
                result = -1;
            }
        }

        return result;
    }
}
