/*
 * Translation type bound to table title_record; its fields and helpers come from AbsTranslation.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.dsl.Table;

@Table(name="title_record")
public class TitleRecord extends AbsTranslation {

}
