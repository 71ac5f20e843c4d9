/*
 * Table test_one, holding only the two string columns inherited from AbsTest.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.dsl.Table;

@Table(name = "test_one")
public class TestOne extends AbsTest {
}
