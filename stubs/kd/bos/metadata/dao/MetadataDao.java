// Stand-in for the host platform's MetadataDao: reads form and entity metadata. The metadata is
// host data in the store: a form is a "bos_formmeta" row (number, entityid and its controls in
// the entry "items": key, type "baritem" for a toolbar item, operationkey, hidden, and parentkey
// for a dropdown item of a toolbar item); an entity is a "bos_entitymeta" row (number).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {
	private static String entityOf(MetaCategory category) {
		return category == MetaCategory.Form ? "bos_formmeta" : "bos_entitymeta";
	}

	/** The id of the metadata with that number, or null. */
	public static String getIdByNumber(String number, MetaCategory category) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(entityOf(category), "id",
				new QFilter("number", "=", number).toArray());
		return meta == null ? null : String.valueOf(meta.getPkValue());
	}

	/** The metadata of that id, or null. */
	public static Object readRuntimeMeta(String id, MetaCategory category) {
		DynamicObject meta = id == null ? null
				: BusinessDataServiceHelper.loadSingle(entityOf(category), null,
						new QFilter("id", "=", Long.valueOf(id)).toArray());
		if (meta == null) {
			return null;
		}
		if (category == MetaCategory.Entity) {
			return new EntityMetadata();
		}
		List<ControlAp<?>> items = new ArrayList<>();
		for (DynamicObject item : meta.getDynamicObjectCollection("items")) {
			if (!"baritem".equals(item.getString("type"))) {
				if (item.getString("parentkey") == null) {
					items.add(new ControlAp<>(item.getString("key")));
				}
				continue;
			}
			List<DropdownItem> dropdownItems = new ArrayList<>();
			for (DynamicObject sub : meta.getDynamicObjectCollection("items")) {
				if (item.getString("key").equals(sub.getString("parentkey"))) {
					dropdownItems.add(new DropdownItem(sub.getString("key"), sub.getString("operationkey")));
				}
			}
			items.add(new BarItemAp(item.getString("key"), item.getString("operationkey"), item.getBoolean("hidden"),
					dropdownItems));
		}
		return new FormMetadata(meta.getString("entityid"), items);
	}
}
