/*
 * Tests the dialog helpers of FormShowHelper against an in-memory cost configuration form. Two
 * entity types are declared, and a BillModel and FormView are built around the config type with an
 * empty plugin. The test opens the field-tree dialog, feeds its close-callback JSON back into the
 * model, fills the operation combo from the chosen bill, then opens and closes the filter dialog.
 * Every step shares one view, so its shown-form list grows in call order: index 0 is the tree
 * dialog and index 1 the condition dialog.
 */
package kd.scmc.im.business.helper.calcost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The dialogs of the cost configuration form and the field tree they show. */
class CostConfigFormTest {

	/**
	 * Head fields are all text. In the entry, "material" becomes a basedata field on bd_material,
	 * "qty" a decimal field and any other name a text field. The type is put into
	 * EntityMetadataCache so the helpers can look it up by name. It is returned so the caller can
	 * register more properties on the same instance.
	 */
	private static MainEntityType declare(String name, String[] headFields, String entryKey, String... entryFields) {
		MainEntityType type = new MainEntityType(name);
		for (String f : headFields) {
			type.registerProperty(new TextProp(f));
		}
		EntryType entry = new EntryType(entryKey);
		for (String f : entryFields) {
			entry.registerProperty("material".equals(f) ? new BasedataProp(f, "bd_material")
					: "qty".equals(f) ? new DecimalProp(f) : new TextProp(f));
		}
		type.registerProperty(new DynamicCollectionProperty(entryKey, entry));
		EntityMetadataCache.putDataEntityType(type);
		return type;
	}

	@Test
	void configDialogsShowTheBillsFieldsAndFillTheConfig() {
		declare("im_costformbill", new String[] { "billno" }, "billentry", "material", "qty");
		MainEntityType confType = declare("im_costformconf", new String[] { "operation", "filterdesc", "filterjson_tag",
				"filterformula_tag" }, "costcolsmapentry", "imbillfield", "imbillfieldkey");
		confType.registerProperty(new BasedataProp("imbill", "bos_entityobject"));
		BillModel model = new BillModel(confType);
		// Two rows are created so that entry row index 1 exists for the tree dialog and its close
		// callback to target.
		model.batchCreateNewEntryRow("costcolsmapentry", 2);
		FormView view = new FormView(new FormShowParameter(), model);
		// The empty subclass only carries the view into the helpers that take a plugin.
		AbstractFormPlugin plugin = new AbstractFormPlugin() {
		};
		plugin.setView(view);

		// the field tree of the bill for entry row 1, quantity left out
		FormShowHelper.showColsTreeForm(plugin, "im_costformbill", 1, null, null, Arrays.asList("billentry.qty"), "field");
		// The helper passes the tree as JSON in the custom parameter "jsontree". Because
		// "billentry.qty" was given as an excluded field, the tree holds the quoted ids of
		// material and billno but nothing with qty.
		FormShowParameter shown = view.getShownForms().get(0);
		String tree = (String) shown.getCustomParams().get("jsontree");
		assertEquals("sbs_colstree_select", shown.getFormId());
		assertTrue(tree.contains("\"billentry.material\"") && tree.contains("\"billno\""));
		assertFalse(tree.contains("qty"));
		// No row index is passed here, yet the selection lands on row 1, the row given to
		// showColsTreeForm. The selected id goes to the key field and the text goes to the display
		// field.
		FormShowHelper.closeCallSetEntryField(model, view.getPageCache(),
				"[{\"id\":\"billentry.material\",\"text\":\"物料\"}]", "imbillfield", "imbillfieldkey");
		assertEquals("billentry.material", model.getValue("imbillfieldkey", 1));
		assertEquals("物料", model.getValue("imbillfield", 1));

		// the operations of the chosen bill
		Map<String, Object> audit = new HashMap<>();
		audit.put("key", "audit");
		audit.put("name", Collections.singletonMap("zh_CN", "审核"));
		Map<String, Object> submit = new HashMap<>();
		submit.put("key", "submit");
		submit.put("name", Collections.singletonMap("zh_CN", "提交"));
		EntityMetadataCache.putDataEntityOperate("im_costformbill", Arrays.asList(audit, submit));
		// The id and number are both the bill's entity name, which is what setOperationItems
		// receives through the imbill field.
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		bill.set("id", "im_costformbill");
		bill.set("number", "im_costformbill");
		model.setValue("imbill", bill);
		// The combo is added to the view so that setOperationItems can find it by the key
		// "operation".
		ComboEdit operations = new ComboEdit("operation", confType.findProperty("operation"));
		view.addControl(operations);
		FormShowHelper.setOperationItems(model, view, "imbill", "operation");
		assertEquals("audit", operations.getComboItems().get(0).getValue());
		assertEquals("提交", operations.getComboItems().get(1).getCaption().getLocaleValue());

		// the filter condition of the config
		FormShowHelper.showFilterForm(plugin, model, "im_costformbill", "filterjson_tag", "filter");
		assertEquals("botp_condition", view.getShownForms().get(1).getFormId());
		// The filter row and the expression are each wrapped in parentheses and joined with "and",
		// filter row first, giving "(billentry.qty > 5) and (billno <> '')". exprTran goes to the
		// description field unchanged.
		String condition = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billentry.qty\",\"compareType\":\">\","
				+ "\"value\":5}]},\"expression\":\"billno <> ''\",\"exprTran\":\"数量大于5\"}";
		FormShowHelper.closeCallSetFilter(model, view.getPageCache(), condition, "filterdesc", "filterjson_tag",
				"filterformula_tag");
		assertEquals("(billentry.qty > 5) and (billno <> '')", model.getValue("filterformula_tag"));
		assertEquals("数量大于5", model.getValue("filterdesc"));
	}
}
