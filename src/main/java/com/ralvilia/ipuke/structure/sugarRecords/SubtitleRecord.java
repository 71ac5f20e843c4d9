/*
 * Translation type bound to table subtitle_record; its fields and helpers come from
 * AbsTranslation.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.dsl.Table;

@Table(name="subtitle_record")
public class SubtitleRecord extends AbsTranslation {

}
