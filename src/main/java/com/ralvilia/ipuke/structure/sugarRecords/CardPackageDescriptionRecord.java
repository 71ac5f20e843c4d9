/*
 * Translation type bound to table card_package_description_record; its fields and helpers come
 * from AbsTranslation.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.dsl.Table;

@Table(name="card_package_description_record")
public class CardPackageDescriptionRecord extends AbsTranslation {

}
