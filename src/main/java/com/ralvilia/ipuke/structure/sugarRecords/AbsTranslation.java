/*
 * Abstract base for per-locale text rows tied to a content id through the card_id column.
 * Subclasses only bind it to a table. allFromTranslationDtos builds rows from DTOs and
 * clearForContentId removes them per content id. find loads every row for a content id and asks
 * CultureHelper which locale fits best.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralvilia.ipuke.structure.dto.TranslationDto;
import com.orm.SugarRecord;
import com.orm.dsl.Column;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public abstract class AbsTranslation {

    @Column(name = "card_id")
    long contentId;

    @Column(name = "title")
    String value;

    @Column(name = "locale")
    String locale;

    Long id = null;

    /**
     * Uses the locale from the context's current resource configuration.
     */
    public static <T extends AbsTranslation> String find(Class<T> clazz, long contentId, Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        return find(clazz, contentId, locale, context);
    }

    /**
     * Returns the chosen row's text, or a marker string when the query yields null or no row suits
     * the locale.
     */
    public static <T extends AbsTranslation> String find(Class<T> clazz, long contentId, Locale locale, Context context) {
        String result;        

        List<T> relTitle = SugarRecord.find(clazz,
                "card_id = ?", String.valueOf(contentId));

        if (relTitle == null) {
            result = "<<error>>";
        } else {
            // The locale field is looked up on AbsTranslation because it is declared here, not in
            // subclasses; true allows an en_US row as fallback.
            int bestIndex = CultureHelper.getBestTranslationIndex(AbsTranslation.class, locale, relTitle, true);
            if (bestIndex == -1) {
                result = "<<error_no_good_translation>>";
            } else {
                result = relTitle.get(bestIndex).value;
            }
        }

        return result;
    }

    public static <T extends AbsTranslation> void clearForContentId(Class<T> clazz, long contentId) {
        SugarRecord.deleteAll(clazz,
                "card_id = ?", String.valueOf(contentId));
    }

    /**
     * Builds unsaved records, one per DTO in order, with the text read from the DTO field named
     * fieldName. Returns null for a null or empty list, or when that field or a new instance
     * cannot be reached.
     */
    public static <T extends AbsTranslation> T[] allFromTranslationDtos(Class<T> clazz, String fieldName, long contentId, List<TranslationDto> titles) {
        T result[] = null;

        if (titles != null && titles.size() != 0) {

            int size = titles.size();

            try {
                result = (T[]) Array.newInstance(clazz, size);

                Class dtoClazz = titles.get(0).getClass();
                // The field is resolved on the first DTO's class and then read from every DTO.
                Field fTitle = dtoClazz.getDeclaredField(fieldName);
                fTitle.setAccessible(true);

                for(int i=0; i<size; i++) {
                    T instance = clazz.newInstance();
                    instance.value = (String) fTitle.get(titles.get(i));
                    instance.locale = titles.get(i).getLocale();
                    instance.contentId = contentId;
                    result[i] = instance;
                }

            } catch (InstantiationException | IllegalAccessException | NoSuchFieldException ex) {
                result = null;
            } 

        }

        return result;
    }
}
