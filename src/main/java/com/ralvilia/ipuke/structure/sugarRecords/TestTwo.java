/*
 * Table test_two, holding AbsTest's two columns plus a third string column, field_three.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "test_two")
public class TestTwo extends AbsTest {

    @Column(name = "field_three")
    public String field3;
}
