package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;

/** Host data for the bill helper tests: declared bill types and open bill forms. */
final class BillHostData {
	private BillHostData() {
	}

	/**
	 * Declares a bill with header fields and billentry fields. A field "name>entity" is basedata of
	 * that entity, "name#" a decimal, "name#unit" a quantity in that unit field, any other a plain
	 * value.
	 */
	static MainEntityType declareBill(String entity, String[] header, String... entry) {
		MainEntityType type = new MainEntityType(entity);
		fields(type, header);
		EntryType entryType = new EntryType("billentry");
		fields(entryType, entry);
		type.registerProperty(new DynamicCollectionProperty("billentry", entryType));
		// Later lookups by entity name, as in newBillView, find this type.
		EntityMetadataCache.putDataEntityType(type);
		return type;
	}

	private static void fields(DynamicObjectType type, String[] specs) {
		for (String spec : specs) {
			// ">" is checked first; for "a#b", split gives the property and its unit field, e.g.
			// "qty#unit" is a quantity in "unit".
			if (spec.contains(">")) {
				type.registerProperty(new BasedataProp(spec.split(">")[0], spec.split(">")[1]));
			} else if (spec.contains("#") && !spec.endsWith("#")) {
				type.registerProperty(new QtyProp(spec.split("#")[0], spec.split("#")[1]));
			} else if (spec.endsWith("#")) {
				type.registerProperty(new DynamicProperty(spec.substring(0, spec.length() - 1), BigDecimal.class));
			} else {
				type.registerProperty(new DynamicProperty(spec, Object.class));
			}
		}
	}

	/** An open form over a new bill of the declared entity. */
	static FormView newBillView(String entity) {
		return billView(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)));
	}

	/** An open form over the bill. */
	static FormView billView(DynamicObject bill) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(bill.getDataEntityType().getName());
		// The cast holds for types declared through declareBill.
		return new FormView(parameter, new BillModel((MainEntityType) bill.getDataEntityType(), bill));
	}
}
