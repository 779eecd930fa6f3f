/*
 * Feeds matching-rule outbound with values read from an open form's model, limited to the rows the
 * caller selected.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 从单据界面取数的匹配规则出库：行值取自视图模型，剩余量记在页面缓存
 */
public class MatchingRuleOutHandlerFromView extends MatchingRuleOutHandler {

	public MatchingRuleOutHandlerFromView(IFormPlugin formPlugin, String formid, String entry, String operatekey,
			IFormView view, List<Integer> selectRows) {
		super(formid, entry, operatekey);
		this.formPlugin = formPlugin;
		this.view = view;
		this.model = view.getModel();
		this.selectRows = selectRows;
		// The bill and entry data packages are taken from the model, so they reflect the form's
		// current data.
		this.billDynObj = model.getDataEntity();
		this.entriesDynObj = model.getEntryEntity(entry);
		this.entryTable = entriesDynObj.getDynamicObjectType().getAlias();
	}

	@Override
	protected Object getEntryValue(String fieldKey, int index) {
		// 带分录前缀的为分录字段，否则为表头字段
		if (fieldKey.lastIndexOf('.') == -1) {
			return model.getValue(fieldKey);
		}
		// Reads go through model.getValue with the row index, so selectRows must hold indexes into
		// this entry.
		return model.getValue(getPure(fieldKey), index);
	}
}
