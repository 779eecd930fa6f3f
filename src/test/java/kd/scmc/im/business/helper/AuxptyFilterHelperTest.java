/*
 * Checks how auxiliary-property rows picked on a report filter become a set of auxpty combination
 * ids and then a report filter. Each test starts from a store holding three properties and three
 * combinations. The text values of the combinations sit in bd_flexauxprop_txt and their basedata
 * values in bd_flexauxprop_bd. The form's entry holds the property and three kinds of value field.
 * getAuxptyIds narrows the combinations by every filled row; addAuxptyFilter stores the result in
 * a ReportQueryParam, and filterAuxpty applies that param to a data set with an auxpty column.
 * Other tests cover the row change handler, the property list filter and rows left blank.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The auxiliary-property values picked on a report filter, turned into a filter on auxpty. */
class AuxptyFilterHelperTest {

	/**
	 * Form model with one entry, declared in setUp, that every test fills row by row.
	 */
	private BillModel model;
	/**
	 * Three saved properties whose valuetype codes differ; the tests pair color with the text
	 * field, grade with picked basedata and brand with a typed id list.
	 */
	private DynamicObject color;
	private DynamicObject grade;
	private DynamicObject brand;

	@BeforeEach
	void setUp() {
		// Cleared first so each test sees only the records saved below, since the helper reads
		// properties and combinations back from this store.
		MemoryStore.clear();
		color = save("bd_auxproperty", "flexfield", "f_color", "valuetype", "3");
		grade = save("bd_auxproperty", "flexfield", "f_grade", "valuetype", "2");
		brand = save("bd_auxproperty", "flexfield", "f_brand", "valuetype", "1");
		// combinations: 1 = red/A/B1, 2 = blue/A/B2, 3 = red/B/B1
		Object[][] txt = { { 1L, "red" }, { 2L, "blue" }, { 3L, "red" } };
		for (Object[] v : txt) {
			// One text value per combination, keyed by hg, so a text match yields combination ids.
			save("bd_flexauxprop_txt", "hg", v[0], "auxproptype", "f_color", "auxpropval", v[1]);
		}
		Object[][] bd = { { 1L, "f_grade", 901L }, { 2L, "f_grade", 901L }, { 3L, "f_grade", 902L },
				{ 1L, "f_brand", 801L }, { 2L, "f_brand", 802L }, { 3L, "f_brand", 801L } };
		for (Object[] v : bd) {
			// Grade and brand values per combination, stored as basedata ids and read when a row
			// names its values by id.
			save("bd_flexauxprop_bd", "hg", v[0], "auxproptype", v[1], "auxpropval", v[2]);
		}

		// The entry fields are registered under the helper's own constants, so the model has the
		// keys the helper reads and writes.
		MainEntityType type = new MainEntityType("im_auxptyfilter");
		EntryType entry = new EntryType(AuxptyFilterHelper.AUXENTRY);
		entry.registerProperty(new BasedataProp(AuxptyFilterHelper.AUXPROPERTY, "bd_auxproperty"));
		entry.registerProperty(new TextProp(AuxptyFilterHelper.AUXDETAILTXT));
		entry.registerProperty(new DynamicProperty(AuxptyFilterHelper.AUXDETAILBD, DynamicObjectCollection.class));
		entry.registerProperty(new TextProp(AuxptyFilterHelper.AUXDETAILBASEBDID));
		type.registerProperty(new DynamicCollectionProperty(AuxptyFilterHelper.AUXENTRY, entry));
		model = new BillModel(type);
	}

	/** The picked assistant data, rows of a multi-basedata value (the id is the row's third value). */
	private static DynamicObjectCollection picked(long... ids) {
		// Only fbasedataid_id is filled, so the helper has to read the picked ids from it and not
		// from the referenced object.
		DynamicObjectType rowType = new DynamicObjectType("auxptymulbd");
		rowType.registerProperty(new DynamicProperty("pkid", Long.class));
		rowType.registerProperty(new DynamicProperty("fbasedataid", DynamicObject.class));
		rowType.registerProperty(new DynamicProperty("fbasedataid_id", Long.class));
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		for (long id : ids) {
			rows.addNew().set("fbasedataid_id", id);
		}
		return rows;
	}

	/**
	 * Collects the auxpty column of every row in iteration order, so an empty list means the
	 * filter let no row through.
	 */
	private static List<Object> auxpty(DataSet rows) {
		List<Object> values = new ArrayList<>();
		for (Row row : rows) {
			values.add(row.get("auxpty"));
		}
		return values;
	}

	@Test
	void everyEntryRowNarrowsTheMatchingCombinations() {
		// Row 0: red or blue matches combinations 1, 2 and 3; row 1: grade 901 matches 1 and 2;
		// row 2: brand id 801 matches 1 and 3. Only combination 1 is in all three.
		model.batchCreateNewEntryRow(AuxptyFilterHelper.AUXENTRY, 3);
		model.setValue(AuxptyFilterHelper.AUXPROPERTY, color, 0);
		model.setValue(AuxptyFilterHelper.AUXDETAILTXT, "red,blue", 0);
		model.setValue(AuxptyFilterHelper.AUXPROPERTY, grade, 1);
		model.setValue(AuxptyFilterHelper.AUXDETAILBD, picked(901L), 1);
		model.setValue(AuxptyFilterHelper.AUXPROPERTY, brand, 2);
		model.setValue(AuxptyFilterHelper.AUXDETAILBASEBDID, "801;", 2);
		assertEquals(Collections.singleton(1L), new HashSet<>(AuxptyFilterHelper.getAuxptyIds(model)));

		// The ids reach the data set through the param alone, so filterAuxpty sees nothing of the
		// model.
		ReportQueryParam param = new ReportQueryParam();
		AuxptyFilterHelper.addAuxptyFilter(param, model);
		RowMeta meta = new RowMeta(new Field[] { new Field("auxpty", DataType.LongType) });
		DataSet bills = new ListDataSet(meta,
				Arrays.asList(new Object[] { 1L }, new Object[] { 2L }, new Object[] { 3L }));
		// Of bills on combinations 1, 2 and 3, only the one on 1 is kept.
		assertEquals(Collections.singletonList(1L), auxpty(AuxptyFilterHelper.filterAuxpty(bills, param)));

		// no combination has blue and brand B1: the report filter matches nothing
		model.setValue(AuxptyFilterHelper.AUXDETAILTXT, "blue", 0);
		// Now row 0 allows only 2, row 1 allows 1, 2 and 3, and row 2 allows 1 and 3, so the
		// intersection is empty.
		model.setValue(AuxptyFilterHelper.AUXDETAILBD, picked(901L, 902L), 1);
		// An empty set, unlike null, still counts as a filter, so the report must show nothing
		// rather than everything.
		assertTrue(AuxptyFilterHelper.getAuxptyIds(model).isEmpty());
		ReportQueryParam none = new ReportQueryParam();
		AuxptyFilterHelper.addAuxptyFilter(none, model);
		bills = new ListDataSet(meta, Arrays.asList(new Object[] { 1L }, new Object[] { 2L }));
		assertTrue(auxpty(AuxptyFilterHelper.filterAuxpty(bills, none)).isEmpty());
	}

	@Test
	void changingARowPropertyEnablesItsValueFieldAndClearsTheOldValue() {
		// The view wraps the same model, so what the handler enables or clears is read back from
		// view and model alike.
		FormView view = new FormView(new FormShowParameter(), model);
		model.batchCreateNewEntryRow(AuxptyFilterHelper.AUXENTRY, 1);
		model.setValue(AuxptyFilterHelper.AUXPROPERTY, color, 0);
		model.setValue(AuxptyFilterHelper.AUXDETAILTXT, "red", 0);
		model.setValue(AuxptyFilterHelper.AUXPROPERTY, grade, 0);
		// The handler is called by hand after setValue, as a change event would call it; for grade
		// it opens only the picked-basedata field.
		AuxptyFilterHelper.handleAuxpropertyChangeEvent(grade, 0, view);
		assertTrue(view.isEnable(AuxptyFilterHelper.AUXDETAILBD, 0));
		assertFalse(view.isEnable(AuxptyFilterHelper.AUXDETAILTXT, 0));
		assertFalse(view.isEnable(AuxptyFilterHelper.AUXDETAILBASEBD, 0));
		// The red typed for the old color property is cleared so it cannot filter the new grade
		// property.
		assertNull(model.getValue(AuxptyFilterHelper.AUXDETAILTXT, 0));

		// the property cleared: no value field is open and the picked values are gone
		model.setValue(AuxptyFilterHelper.AUXDETAILBD, picked(901L), 0);
		// A null property closes the value fields; the basedata one is checked because it held a
		// value.
		AuxptyFilterHelper.handleAuxpropertyChangeEvent(null, 0, view);
		assertFalse(view.isEnable(AuxptyFilterHelper.AUXDETAILBD, 0));
		assertNull(model.getValue(AuxptyFilterHelper.AUXDETAILBD, 0));
	}

	@Test
	void thePropertyListOffersThePropertiesOfTheAuxiliaryFlexField() {
		// The flex field bd_flexauxprop lists color and grade as its entry rows; brand is saved
		// but not listed, so it must not be offered.
		DynamicObject flex = BusinessDataServiceHelper.newDynamicObject("bos_flex");
		flex.set("formid", "bd_flexauxprop");
		for (DynamicObject property : new DynamicObject[] { color, grade }) {
			flex.getDynamicObjectCollection("entryentity").addNew().set("id", property.getPkValue());
		}
		SaveServiceHelper.save(new DynamicObject[] { flex });
		ListShowParameter list = new ListShowParameter();

		// beforeAuxProperty writes a list filter whose value holds the listed property ids; the
		// set comparison ignores their order.
		AuxptyFilterHelper.beforeAuxProperty(list);

		assertEquals(new HashSet<>(Arrays.asList(color.getPkValue(), grade.getPkValue())),
				new HashSet<>(QFilter.valueList(list.getListFilterParameter().getFilter().getValue())));
	}

	@Test
	void rowsWithoutAPropertySetNoFilter() {
		model.batchCreateNewEntryRow(AuxptyFilterHelper.AUXENTRY, 2);
		// Rows with no property give null, meaning no filter, rather than an empty set, which
		// would match nothing.
		assertNull(AuxptyFilterHelper.getAuxptyIds(model));
		ReportQueryParam param = new ReportQueryParam();
		assertNull(AuxptyFilterHelper.getAuxptyFilter(param, model));
		// getAuxptyFilter records the blank entry in the param's filter under auxptyEntryEmpty,
		// and buildAuxptyFilter, reading that param, returns null.
		assertTrue(param.getFilter().getBoolean("auxptyEntryEmpty"));
		assertNull(AuxptyFilterHelper.buildAuxptyFilter(param));
		// With no param the result may be null or empty; either way no filter is set.
		List<QFilter> none = AuxptyFilterHelper.getAuxptyFilter(null, model);
		assertFalse(none != null && !none.isEmpty());
	}

	@Test
	void aHandInputRowWithNoTextTakesEveryValueOfItsProperty() {
		model.batchCreateNewEntryRow(AuxptyFilterHelper.AUXENTRY, 1);
		// No text typed: the row keeps every combination holding any color text value, which is
		// all three.
		model.setValue(AuxptyFilterHelper.AUXPROPERTY, color, 0);
		assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), new HashSet<>(AuxptyFilterHelper.getAuxptyIds(model)));
	}
}
