/*
 * Checks that FieldLangFormTranslator writes readable captions next to stored field keys, formula
 * JSON and filter JSON in a bill model. setUp caches two entity types in EntityMetadataCache: a
 * material with display-named number and name fields, and a bill whose "billentry" entry links
 * that material and a qty. It then builds a config model with paired key and caption text columns
 * on both the head and the entry. The test creates one translator and calls the head, entry-field,
 * entry-formula and filter translations in turn, each reading a key column and writing the paired
 * caption column.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mvc.bill.BillModel;

/** Field keys, filters and formulas of a configuration shown with the fields' display names. */
class FieldLangFormTranslatorTest {

	/**
	 * Config model rebuilt by setUp before each test; the translator reads and writes its cells.
	 */
	private BillModel model;

	/**
	 * Sets the caption and returns the same property so it can be registered inline; the generic
	 * type keeps the concrete property class for registerProperty.
	 */
	private static <P extends DynamicProperty> P named(P prop, String displayName) {
		prop.setDisplayName(new LocaleString(displayName));
		return prop;
	}

	@BeforeEach
	void setUp() {
		MainEntityType material = new MainEntityType("bd_langmaterial");
		material.registerProperty(named(new TextProp("number"), "编码"));
		material.registerProperty(named(new TextProp("name"), "名称"));
		// Cached under "bd_langmaterial" so that the BasedataProp target lets the translator
		// resolve the second part of a dotted key such as "material.name".
		EntityMetadataCache.putDataEntityType(material);
		MainEntityType bill = new MainEntityType("im_langbill");
		EntryType billEntry = new EntryType("billentry");
		billEntry.registerProperty(named(new BasedataProp("material", "bd_langmaterial"), "物料"));
		billEntry.registerProperty(named(new DecimalProp("qty"), "数量"));
		// Entry fields sit under the "billentry" collection, yet a bare key like "qty" still
		// resolves, as row 0 expects the qty caption.
		bill.registerProperty(new DynamicCollectionProperty("billentry", billEntry));
		EntityMetadataCache.putDataEntityType(bill);

		// Config columns carry no display names; they only hold keys and the captions written
		// back.
		MainEntityType config = new MainEntityType("im_langconfig");
		for (String key : new String[] { "srcfield", "srcfieldname", "filter", "filtername" }) {
			config.registerProperty(new TextProp(key));
		}
		EntryType rows = new EntryType("entryentity");
		for (String key : new String[] { "billfield", "billfieldname", "formula", "formulaname" }) {
			rows.registerProperty(new TextProp(key));
		}
		config.registerProperty(new DynamicCollectionProperty("entryentity", rows));
		// The model is built on the config type; the bill type is known only by the name passed to
		// each translate call.
		model = new BillModel(config);
	}

	@Test
	void keysFiltersAndFormulasAreShownWithDisplayNames() {
		FieldLangFormTranslator translator = FieldLangFormTranslator.create(model);
		model.setValue("srcfield", "material.name");
		translator.headFieldTranslate("im_langbill", "srcfield", "srcfieldname");
		assertEquals("物料.名称", model.getValue("srcfieldname"));

		// Four rows, one case each: a plain entry field, a basedata sub-field, "id", and a
		// sub-field the material does not register.
		model.batchCreateNewEntryRow("entryentity", 4);
		model.setValue("billfield", "qty", 0);
		model.setValue("billfield", "material.number", 1);
		model.setValue("billfield", "material.id", 2);
		model.setValue("billfield", "material.nosuchfield", 3);
		// Each item's expression is translated and the results are joined with a backslash: "qty"
		// and "material.name" give the qty caption, a backslash, then the material caption, a dot
		// and the name caption.
		model.setValue("formula", "{\"items\":[{\"formula\":{\"expression\":\"qty\"}},"
				+ "{\"formula\":{\"expression\":\"material.name\"}}]}", 0);
		// An empty items list leaves the preset caption "old" untouched.
		model.setValue("formula", "{\"items\":[]}", 1);
		model.setValue("formulaname", "old", 1);
		model.setValue("formula", null, 3);
		translator.entryFieldTranslate("entryentity", "im_langbill", "billfield", "billfieldname");
		translator.entryFormulaTranslate("entryentity", "im_langbill", "formula", "formulaname");
		assertEquals("数量", model.getValue("billfieldname", 0));
		assertEquals("物料.编码", model.getValue("billfieldname", 1));
		assertEquals("数量\\物料.名称", model.getValue("formulaname", 0));
		assertEquals("old", model.getValue("formulaname", 1));
		// a row with no formula is skipped; an id shows as the internal code
		assertEquals("", model.getValue("formulaname", 2));
		assertEquals("物料.内码", model.getValue("billfieldname", 2));
		// an empty formula cell is skipped too; a field the material lacks keeps its key
		assertEquals("", model.getValue("formulaname", 3));
		assertEquals("物料.nosuchfield", model.getValue("billfieldname", 3));

		// Each filter row is rendered as field, operator and value separated by single spaces, and
		// the second row's logic word stands between the two rows.
		model.setValue("filter", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\","
				+ "\"value\":10},{\"fieldName\":\"material.name\",\"compareType\":\"=\",\"value\":\"A\","
				+ "\"logic\":\"or\"}]}}");
		translator.filterTranslate("im_langbill", "filter", "filtername");
		assertEquals("数量 > 10 or material.name = A", model.getValue("filtername"));
	}
}
