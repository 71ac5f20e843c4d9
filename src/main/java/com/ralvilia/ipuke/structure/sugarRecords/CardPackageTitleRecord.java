/*
 * Translation type bound to table card_package_title_record; its fields and helpers come from
 * AbsTranslation.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.dsl.Table;

@Table(name="card_package_title_record")
public class CardPackageTitleRecord extends AbsTranslation {

}
