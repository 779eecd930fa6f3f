/*
 * Feeds matching-rule outbound with values read directly from a bill data package rather than from
 * a form.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 从单据数据包取数的匹配规则出库（无视图）：匹配全部分录行，剩余量记在本次匹配的内存中
 */
public class MatchingRuleOutHandlerFromDynobj extends MatchingRuleOutHandler {

	public MatchingRuleOutHandlerFromDynobj(String formid, String entry, String operatekey, DynamicObject billDynObj,
			DynamicObjectCollection entriesDynObj) {
		super(formid, entry, operatekey);
		this.billDynObj = billDynObj;
		this.entriesDynObj = entriesDynObj;
		// Every entry row is selected, as indexes 0 to size-1, so a three-row collection gives [0,
		// 1, 2].
		this.selectRows = new ArrayList<>(entriesDynObj.size());
		for (int i = 0; i < entriesDynObj.size(); i++) {
			selectRows.add(i);
		}
		this.remainRecordQtyMapInner = new HashMap<>();
		// The entry table alias comes from the collection's type metadata.
		this.entryTable = entriesDynObj.getDynamicObjectType().getAlias();
	}

	@Override
	protected Object getEntryValue(String fieldKey, int index) {
		// 带分录前缀的为分录字段，否则为表头字段
		if (fieldKey.lastIndexOf('.') == -1) {
			return billDynObj.get(fieldKey);
		}
		// Entry values are read from the row at the given index, with the key first passed through
		// getPure.
		return entriesDynObj.get(index).get(getPure(fieldKey));
	}
}
