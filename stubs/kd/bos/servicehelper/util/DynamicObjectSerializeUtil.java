// Stand-in for the host platform's DynamicObjectSerializeUtil: objects to text and back. The text
// is a JSON array of the objects' values (basedata and entry rows nested); reading it back uses
// the given type to rebuild basedata objects, entry rows (an array, when the type does not declare
// the entry), dates and decimals.
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {
	public static String serialize(Object[] dataEntities, DynamicObjectType type) {
		JSONArray array = new JSONArray();
		for (Object obj : dataEntities) {
			array.add(toMap((DynamicObject) obj));
		}
		return JSON.toJSONString(array);
	}

	private static Map<String, Object> toMap(DynamicObject obj) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			Object v = obj.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(toMap(row));
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = toMap((DynamicObject) v);
			} else if (v instanceof Date) {
				v = ((Date) v).getTime();
			}
			map.put(p.getName(), v);
		}
		return map;
	}

	public static Object[] deserialize(String text, DynamicObjectType type) {
		JSONArray array = JSON.parseArray(text);
		Object[] objs = new Object[array.size()];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = fromJson(type, array.getJSONObject(i));
		}
		return objs;
	}

	private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject obj = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			IDataEntityProperty p = type.getProperty(e.getKey());
			Object v = e.getValue();
			if (v instanceof JSONArray && (p == null || p instanceof DynamicCollectionProperty)) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				for (int i = 0; i < ((JSONArray) v).size(); i++) {
					rows.add(fromJson(rows.getDynamicObjectType(), ((JSONArray) v).getJSONObject(i)));
				}
				continue;
			}
			if (v instanceof JSONObject) {
				DynamicObjectType refType = p instanceof DynamicComplexProperty
						? ((DynamicComplexProperty) p).getComplexType()
						: null;
				v = fromJson(refType != null ? refType : new DynamicObjectType(e.getKey()), (JSONObject) v);
			} else if (v != null && p != null) {
				Class<?> t = p.getPropertyType();
				if (t == Date.class && v instanceof Number) {
					v = new Date(((Number) v).longValue());
				} else if (t == BigDecimal.class && v instanceof Number) {
					v = new BigDecimal(v.toString());
				} else if (t == Long.class && v instanceof Number) {
					v = ((Number) v).longValue();
				} else if (t == Integer.class && v instanceof Number) {
					v = ((Number) v).intValue();
				}
			}
			obj.set(e.getKey(), v);
		}
		return obj;
	}
}
