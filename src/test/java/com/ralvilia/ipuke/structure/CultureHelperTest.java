/*
 * Tests how CultureHelper picks a translation for a locale. The helper best builds TranslationDtos
 * that carry only a locale, parsed with Gson, and returns the index the helper chooses, or -1 when
 * there is none.
 */
package com.ralvilia.ipuke.structure;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.ralvilia.ipuke.structure.dto.TranslationDto;
import com.ralvilia.ipuke.structure.sugarRecords.CultureHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CultureHelperTest {

    private static int best(Locale locale, boolean enFallback, String... locales) {
        TranslationDto[] dtos = new TranslationDto[locales.length];
        for (int i = 0; i < locales.length; i++) {
            dtos[i] = new Gson().fromJson("{\"locale\":\"" + locales[i] + "\"}", TranslationDto.class);
        }
        List<TranslationDto> list = Arrays.asList(dtos);
        return CultureHelper.getBestTranslationIndex(TranslationDto.class, locale, list, enFallback);
    }

    @Test
    public void picksTheExactLocaleElseTheLanguageElseUsEnglish() {
        Locale brazil = new Locale("pt", "BR");
        // An exact pt_BR match wins at index 2.
        assertEquals(2, best(brazil, true, "en_US", "pt_PT", "pt_BR", "es_ES"));
        // There is no pt_AO entry, so the first entry in the same language, pt_PT at index 1, is
        // chosen.
        assertEquals(1, best(new Locale("pt", "AO"), true, "en_US", "pt_PT", "es_ES"));
        // French has no match, so the fallback takes en_US at 1 and not en_GB at 2.
        assertEquals(1, best(Locale.FRANCE, true, "pt_BR", "en_US", "en_GB"));
        // With the English fallback off, and with an empty list in the next check, the result is
        // -1.
        assertEquals(-1, best(Locale.FRANCE, false, "pt_BR", "en_US"));
        assertEquals(-1, best(brazil, true));
    }
}
