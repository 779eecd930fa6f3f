// Stand-in for the host platform's FormMetadataCache. Form metadata is host data in the store:
// entity bos_formmeta (number = form id, entityid, appid = the number of the form's app).
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {
	/** The form's configuration; null for an unknown form. */
	public static FormConfig getFormConfig(String formId) {
		DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "entityid,appid",
				new QFilter("number", "=", formId).toArray());
		if (meta == null) {
			return null;
		}
		String entityId = meta.getString("entityid");
		return new FormConfig(entityId == null ? formId : entityId, meta.getString("appid"));
	}
}
