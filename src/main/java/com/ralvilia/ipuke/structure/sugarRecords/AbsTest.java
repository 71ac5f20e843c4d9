/*
 * Abstract base sharing two string columns with its table subclasses, and a generic lookup of one
 * row by field_one.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

public abstract class AbsTest {

    @Column(name = "field_one")
    public String field1;

    @Column(name = "field_two")
    public String field2;

    public static <T extends AbsTest> T findByFieldOne(Class<T> clazz, String fieldOne) {
        T t = null;
        try {
            // No match, or any other failure, returns null.
            t = SugarRecord.find(clazz, "field_one = ?", fieldOne).get(0);
        } catch (Exception ex) {}

        return t;
    }
}
