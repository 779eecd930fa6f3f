/*
 * Syncs inventory-query configurations from bill metadata and reads one back through the
 * single-rule lookup. Three bills each declare a "scmcinvquery" operation whose JSON parameter
 * lists field mappings. Two of them get form metadata with toolbar items, and all three are
 * registered as bill-form entities. After two syncs only the bill whose operation sits under a
 * visible toolbar item has a config. That config's rows are shaped from the mappings and the qty
 * setting. A second enabled config for the same bill and operation then makes the lookup throw.
 */
package kd.scmc.im.business.helper.invquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Inventory-query configurations synced from bill metadata, and the one-rule lookup. */
class InvqueryCfgTest {

	/**
	 * One field mapping; "match" is set equal to "update".
	 */
	private static Map<String, Object> field(String billKey, String invKey, boolean filter, boolean update) {
		Map<String, Object> field = new HashMap<>();
		field.put("currentmetadatakey", billKey);
		field.put("metadatakey", invKey);
		field.put("metadata", invKey + " name");
		field.put("qfilter", filter);
		field.put("update", update);
		field.put("match", update);
		return field;
	}

	/**
	 * The operation's parameter is a map whose "parameter" entry is the JSON string of fielddata
	 * plus settingparam, so the sync must parse it.
	 */
	private static void declareBill(String bill, String opKey) {
		MainEntityType type = new MainEntityType(bill);
		type.registerProperty(new DynamicProperty("org", Long.class));
		EntryType entry = new EntryType("billentry");
		for (String f : new String[] { "material", "warehouse", "qty" }) {
			entry.registerProperty(new DynamicProperty(f, Object.class));
		}
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		EntityMetadataCache.putDataEntityType(type);

		Map<String, Object> param = new HashMap<>();
		// Five mappings give four config rows. The last mapping reuses the bill column
		// billentry.warehouse for the inventory field "lot".
		param.put("fielddata", Arrays.asList(field("org", "org", true, true),
				field("billentry.material", "material", false, false), field("billentry.warehouse", "warehouse", true, true),
				field("billentry.qty", "qty", true, true), field("billentry.warehouse", "lot", true, true)));
		Map<String, Object> setting = new HashMap<>();
		// qty is named as the quantity field. Its config row is shaped differently from the
		// others, as the assertions below show.
		setting.put("proqtyfield", "qty");
		setting.put("newdeal", Boolean.TRUE);
		param.put("settingparam", setting);
		Map<String, Object> opParam = new HashMap<>();
		opParam.put("parameter", JSON.toJSONString(param));
		Map<String, Object> op = new HashMap<>();
		op.put("type", "scmcinvquery");
		op.put("key", opKey);
		op.put("parameter", opParam);
		EntityMetadataCache.putDataEntityOperate(bill, Collections.singletonList(op));
	}

	/**
	 * Adds one toolbar item row to a form's items; parentkey ties a dropdown item to its toolbar
	 * button.
	 */
	private static DynamicObject item(DynamicObjectCollection items, String key, String type, String op, boolean hidden,
			String parent) {
		DynamicObject item = items.addNew();
		item.set("key", key);
		item.set("type", type);
		item.set("operationkey", op);
		item.set("hidden", hidden);
		item.set("parentkey", parent);
		return item;
	}

	@Test
	void syncBuildsOneConfigPerVisibleOperationAndUpdatesIt() {
		declareBill("im_querycfgbill", "querycfg");
		declareBill("im_deficitbill", "querycfg");
		declareBill("im_querycfghidden", "querycfg");
		// Both forms point at this one entity-meta record through entityid, the string of its
		// primary key.
		DynamicObject entityMeta = BusinessDataServiceHelper.newDynamicObject("bos_entitymeta");
		entityMeta.set("number", "im_querycfgbill");
		SaveServiceHelper.save(new DynamicObject[] { entityMeta });
		for (String bill : new String[] { "im_querycfgbill", "im_querycfghidden" }) {
			DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
			form.set("number", bill);
			form.set("entityid", String.valueOf(entityMeta.getPkValue()));
			DynamicObjectCollection items = form.getDynamicObjectCollection("items");
			// The direct bar_query item is hidden on both forms. The operation is also reachable
			// through ddi_query under bar_more, which is hidden only on im_querycfghidden.
			// im_deficitbill gets no form metadata at all.
			item(items, "bar_query", "baritem", "querycfg", true, null);
			item(items, "bar_more", "baritem", null, "im_querycfghidden".equals(bill), null);
			item(items, "ddi_query", "dropdown", "querycfg", false, "bar_more");
			SaveServiceHelper.save(new DynamicObject[] { form });
		}
		// Each bill gets a main-entity row of model type BillFormModel, so all three are
		// candidates for the sync.
		for (String bill : new String[] { "im_querycfgbill", "im_deficitbill", "im_querycfghidden" }) {
			DB.execute(DBRoute.meta, "insert into t_meta_mainentityinfo values (?, 'BillFormModel', '0')",
					new Object[] { bill });
		}

		InvqueryCfgUpgradeHelper.syncAllMetadataCfg();
		// The sync runs twice. The lookup below throws when two enabled configs exist, so its
		// success shows the second run did not add one.
		InvqueryCfgUpgradeHelper.syncAllMetadataCfg();

		assertFalse(QueryServiceHelper.exists("im_invqueryconf", new QFilter("srcbillobj", "in",
				Arrays.asList("im_deficitbill", "im_querycfghidden")).toArray()));
		DynamicObject cfg = InvqueryHelper.getInvQueryCfg("im_querycfgbill", "querycfg");
		// The number is the upper-cased bill key followed by "_U1".
		assertEquals("IM_QUERYCFGBILL_U1", cfg.getString("number"));
		assertEquals("billentry", cfg.getString("srcbillentry"));
		assertEquals("popconfirm", cfg.getString("matchshortage"));
		DynamicObjectCollection rows = cfg.getDynamicObjectCollection("entryentity");
		assertEquals(4, rows.size());
		DynamicObject org = rows.get(0);
		// The org row filters and must be entered, but it is not updated even though its mapping
		// asked for update. It returns first with order 100.
		assertTrue(org.getBoolean("qfilter") && !org.getBoolean("update") && org.getBoolean("fieldmustinput"));
		assertEquals(100, org.getInt("returnorder"));
		DynamicObject material = rows.get(1);
		assertEquals("billentry.material", material.getString("srcbillcolno"));
		// The material mapping had filter and update off, yet its row has both on.
		assertTrue(material.getBoolean("qfilter") && material.getBoolean("update"));
		DynamicObject qty = rows.get(3);
		assertEquals(4, qty.getInt("seq"));
		assertFalse(qty.getBoolean("qfilter"));
		// qty, the configured quantity field, ends up as row 4. Its filter is off despite its
		// mapping, and its return order is 15.
		assertEquals(15, qty.getInt("returnorder"));

		DynamicObject second = BusinessDataServiceHelper.newDynamicObject("im_invqueryconf");
		second.set("srcbillobj", "im_querycfgbill");
		second.set("operatekey", "querycfg");
		second.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[] { second });
		// With two enabled configs for the same bill and operation the lookup cannot pick one and
		// throws KDBizException.
		assertThrows(KDBizException.class, () -> InvqueryHelper.getInvQueryCfg("im_querycfgbill", "querycfg"));
	}
}
