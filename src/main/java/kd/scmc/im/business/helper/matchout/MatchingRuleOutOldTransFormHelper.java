/*
 * Matches selected entry rows of a bill against lot and inventory records using each material's
 * outbound rule, then splits each matched row into one row per matched record. matchingRuleOut
 * builds one result map per selected row, with an empty map when the material has no lot or
 * shelf-life control or has no rule. dealWithEntry then checks the results: it reports errors,
 * opens a confirm dialog when stock falls short, or calls insertEntry directly. insertEntry pairs
 * selected row indexes with the results position by position, shifts them by the rows already
 * added, and copies matched values through insertSingleEntry. Rows whose expiry date falls past
 * the material's overdue threshold go into a second confirm dialog, and a match-info page cache
 * kept by MatchingRuleOutHelper is copied, cleared per row, or reset when a run is abandoned.
 */
package kd.scmc.im.business.helper.matchout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.business.helper.NoUpdateFieldsAnalysisHelper;
import kd.scmc.im.consts.TransformBillTplEntryConst;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * @deprecated
 * 单据转换模板中，匹配规则出库（用于兼容老的模板）
 */
@Deprecated()
public class MatchingRuleOutOldTransFormHelper extends MatchingRuleOutOldFormBaseHelper{
    //继承自父单据，需要传递的相关数据；字段不可复制时也需要赋值
    private static final List<String> relatedList = Arrays.asList("mainbillid", "mainbillentryid", 
            "mainbillnumber", "mainbillentity", "srcbillid", "srcbillentryid", 
            "srcbillnumber", "srcbillentity", "mainbillentryseq", "srcbillentryseq", 
            "srcsysbillentryid", "srcsystem", "srcsysbillno", "srcsysbillid",
            "subsrcbillentity", "subsrcbillentryid", "subsrcbillid");

    /**
     * Ties the helper to the bill plugin; every method here works through that plugin's model,
     * view, controls and plugin reference.
     */
    public MatchingRuleOutOldTransFormHelper(AbstractBillPlugIn plugin) {
        super(plugin, false);
    }
    
	/**
	 * Runs matching for every selected row of the entry, stopping the whole run at the first row
	 * without a material or the first row that fails validation.
	 */
	public void matchingRuleOut(BeforeDoOperationEventArgs args) {	
		// formId drives every entry and field key lookup through TransformBillTplEntryConst, and
		// after is fixed to false for all of them.
		String formId = this.getModel().getDataEntityType().getName();
		boolean after = false;
		String entryKey = TransformBillTplEntryConst.getEntryByBillType(formId,after);
		EntryGrid control = (EntryGrid) this.getControl(entryKey);
		int[] selectRows = control.getSelectRows();
		// With no row selected the run stops before the page cache is touched.
		if(selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11", "scmc-im-formplugin", new Object[0]));
			return;
		}
		// Runs before any row is read, passing the entry key together with the keys of the
		// material field and the noupdateinvfields field.
		NoUpdateFieldsAnalysisHelper.setNoUpdateFields(this.getModel(), entryKey, TransformBillTplEntryConst.getConstByBillType(formId, after, "material"), TransformBillTplEntryConst.getConstByBillType(formId, after, "noupdateinvfields"));
		
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// entryInfoList gets exactly one map per selected row, in selection order, unless the loop
		// returns early; dealWithEntry and insertEntry rely on this position-by-position pairing
		// with getSelectRows, while ruleList only gets a rule for rows that are actually matched.
		List<Map<String, Object>> entryInfoList = new ArrayList<>(selectRows.length); 
		List<String> ruleList = new ArrayList<String>(selectRows.length);
		// Copies the page cache before any row is processed; a validation failure later resets it.
		MatchingRuleOutHelper.copyMatchInfoPageCache(getView());
		
		//是否启用物料批号主档
		boolean isUseLotMF = LotMainFileHelper.isUseLotMainFile();
		for(int index : selectRows) {
			DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity(
					TransformBillTplEntryConst.getEntryByBillType(formId, after), index);
			DynamicObject material = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "material"));
			// A row without a material ends the run with its 1-based row number, and every result
			// built so far in this loop is dropped.
			if(null == material) {
				String msg = String.format(ResManager.loadKDString("第%s行未输入物料，无法匹配。", "ImBillEditPlugin_34", 
						"scmc-im-formplugin", new Object[0]), index + 1);
				this.getView().showTipNotification(msg);
				return;
			}
			//当物料未启用批号和保质期管理或者物料未配置匹配规则时不执行匹配
			if(!material.getBoolean("enablelot") && !material.getBoolean("enableshelflifemgr")) {
				// An empty map is a placeholder that keeps positions aligned; later steps skip it
				// and leave the row as it is.
				entryInfoList.add(new HashMap<String, Object>(2));
			}else {
				String rule = material.getString("outboundrules");
				if(StringUtils.isEmpty(rule)) {
					entryInfoList.add(new HashMap<String, Object>(2));
				}else {
					ruleList.add(rule);
					BigDecimal qty = entry.getBigDecimal(TransformBillTplEntryConst.getConstByBillType(
							formId, after, "qty"));
					// A non-empty message means required fields are missing, so the error is
					// shown, the cache copied at the start is reset, and nothing is inserted.
					String confirmMsg = matchingRuleOutValidate(entry, index, rule, formId, after);
					if (!confirmMsg.isEmpty()) {
						this.getView().showErrorNotification(confirmMsg);
						MatchingRuleOutHelper.resetMatchInfoPageCache(this.getView());
						return;
					}
					// The filter map carries the row's dimensions, and the org is added here
					// because buildFilterParams does not read it.
					Map<String, Object> paramsMap = buildFilterParams(entry, after, formId);
					paramsMap.put("org", org.getPkValue());
					List<String> orderByRule = MatchingRuleOutHelper.getOrderByRule(rule);
					//带出匹配库存记录（库存更新中库存查询后需要和数据库中基本单位数量相加求和，因此此处不能在查询数据库时排除该行）
					List<QFilter> lotintrackFilter = new ArrayList<QFilter>(16);
					// The lot/inventory query itself filters only by material and org; the finer
					// dimensions reach getInsertEntryInfo through paramsMap.
					lotintrackFilter.add(new QFilter("material", "=", material.getPkValue()));
					lotintrackFilter.add(new QFilter("org", "=", org.getPkValue()));
					DataSet lotintracksSet = MatchingRuleOutHelper.getLotinTracksDataSet(lotintrackFilter,isUseLotMF);
					//获取当前分录首次填充的属性字段
					Map<String, Object> matchFirstFieldMap = getMatchFirstFieldMap(this.getModel(), index, formId);
					//插入行前，先删除分录缓存信息
					MatchingRuleOutHelper.deleteMatchInfoPageCache(index, this.getView(), this.getModel());
					// The returned map is read by key: dealWithEntry uses qty, count,
					// materialName, precision and matched, and insertEntry uses entryInfo.
					Map<String, Object> singleEntryMap = MatchingRuleOutHelper.getInsertEntryInfo(lotintracksSet, qty, paramsMap, 
							orderByRule, false,formId, matchFirstFieldMap,this.getView(),isUseLotMF);
					
					entryInfoList.add(singleEntryMap);
				}
			}
		}
		// Runs only after every selected row has produced a result map.
		dealWithEntry(entryInfoList, ruleList, after, formId);
	}
	
	/**
	 * 匹配校验，必录字段是否录入
	 * @param entry
	 * @param index
	 * @param rule
	 * @return
	 */
	private String matchingRuleOutValidate(DynamicObject entry,int index,String rule,
			String formId,boolean after) {
		// All fields are read with the same formId/after key mapping that matchingRuleOut uses.
		DynamicObject material = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "material"));
		DynamicObject unit = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "unit"));
		BigDecimal qty = entry.getBigDecimal(TransformBillTplEntryConst.getConstByBillType(formId, after, "qty"));
		DynamicObject invtype = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "invtype"));
		DynamicObject invstatus = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "invstatus"));
		Object ownertype = entry.get(TransformBillTplEntryConst.getConstByBillType(formId, after, "ownertype"));
		DynamicObject owner = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "owner"));
		Object keepertype = entry.get(TransformBillTplEntryConst.getConstByBillType(formId, after, "keepertype"));
		DynamicObject keeper = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "keeper"));
		StringBuilder alertMsg = new StringBuilder();
		// Only a zero quantity counts as missing here, through compareTo against zero.
		if (null == material || null == unit || BigDecimal.ZERO.compareTo(qty) == 0 || null == invtype ||
				null == invstatus || null == ownertype || null == owner || null == keepertype || 
				null == keeper) {
			if (null == material) {
				alertMsg.append(ResManager.loadKDString("物料", "ImBillEditPlugin_18", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (null == unit) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("计量单位", "ImBillEditPlugin_19", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (BigDecimal.ZERO.compareTo(qty) == 0) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("数量", "ImBillEditPlugin_20", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (null == invtype) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库库存类型", "ImBillEditPlugin_26", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (null == invstatus) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库库存状态", "ImBillEditPlugin_27", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (null == ownertype) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库货主类型", "ImBillEditPlugin_28", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (null == owner) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库货主", "ImBillEditPlugin_29", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (null == keepertype) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库保管者类型", "ImBillEditPlugin_30", 
						"scmc-im-formplugin", new Object[0]));
			}
			if (null == keeper) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库保管者", "ImBillEditPlugin_31", 
						"scmc-im-formplugin", new Object[0]));
			}
			// The message lists every missing field name, separated by '、', and the row prefix is
			// inserted at the front. For example, row index 2 with no unit and a zero qty gives
			// "第3行计量单位、数量不能为空。".
			alertMsg.append(ResManager.loadKDString("不能为空。", "IM-E-405635", 
					"scmc-im-formplugin", new Object[0]));
			String msg = String.format(ResManager.loadKDString("第%s行", "ImBillEditPlugin_12", 
					"scmc-im-formplugin", new Object[0]), index+1);
			alertMsg.insert(0, msg);
		}
		// Returns the message when fields are missing and an empty string otherwise; the caller
		// treats any non-empty result as failure.
		if(alertMsg.length() > 0) {
			return alertMsg.toString();
		}else {
			if(material == null) {
				return "";
			}
			return alertMsg.toString();
		}
	}
	
	/**
	 * 处理匹配结果：库存不足时询问，否则插入分录
	 */
	public void dealWithEntry(List<Map<String, Object>> insertEntryInfo,List<String> ruleList,
	        boolean after,String formId) {
		// Checks every result before anything is inserted, so one bad row blocks the whole run.
		Boolean isEnough = Boolean.TRUE;
		int index = 0;
		EntryGrid control = (EntryGrid) this.getControl(TransformBillTplEntryConst.getEntryByBillType(formId, after));
		int[] selectRows = control.getSelectRows();
		BigDecimal remainQty = BigDecimal.ZERO;
		//记录当前选中行
		int selectRowIndex = 0;
		//记录物料库存余额不足需要保留的数据
		List<Map<String,Object>> paramList = new ArrayList<Map<String,Object>>();
		StringBuilder alertMsg = new StringBuilder();
		// selectRowIndex advances once per result, empty or not, so selectRows[selectRowIndex] is
		// always the row that produced result i.
		for(int i = 0;i < insertEntryInfo.size(); i++) {
		    index = selectRows[selectRowIndex];
		    Map<String,Object> insertEntry = insertEntryInfo.get(i); 
		    if(insertEntry.isEmpty()) {
		        selectRowIndex ++;
		        continue;
		    }
		    BigDecimal qty = (BigDecimal)insertEntry.get("qty");
		    BigDecimal invaccCounts = (BigDecimal)insertEntry.get("count");
		    String materialName = (String)insertEntry.get("materialName");
		    Integer precision = (Integer)insertEntry.get("precision");
		    // A zero matched count means nothing could be matched for this row; the messages for
		    // all such rows are collected into one notification.
		    if(BigDecimal.ZERO.compareTo(invaccCounts) == 0) {
		    	// 没有可匹配的库存时提示
		        Boolean matched = (Boolean)insertEntry.get("matched");
		        String msg;
		        // The matched flag chooses the message that says every record is already used over
		        // the plain stock-short message.
		        if(matched) {
		            msg = String.format(ResManager.loadKDString("第%s行的物料,库存记录均已被匹配完，无剩余可匹配的库存。", "ImBillEditPlugin_36", 
		                    "scmc-im-formplugin", new Object[0]), index+1);
		        }else {
		            msg = String.format(ResManager.loadKDString("第%s行的物料，物料库存不足，请检查当前分录数据和即时库存。", "IM-E-180737", 
		                    "scmc-im-formplugin", new Object[0]), index + 1);
		        }
		        alertMsg.append(msg);
		    }else if(qty.compareTo(invaccCounts) > 0){
		        isEnough = Boolean.FALSE;
		        remainQty =  qty.subtract(invaccCounts);
		        if(precision != null) {
		        	// Rounding mode 4 is half-up. For example, qty 10 with count 7.456 and
		        	// precision 2 gives 2.544, which rounds to 2.54.
		        	remainQty = remainQty.setScale(precision, 4); 
		        }
		        Map<String, Object> paramMap = new HashMap<String, Object>(16);
		        paramMap.put("index", index);
		        paramMap.put("remainQty", remainQty);
		        paramMap.put("materialName", materialName);
		        paramList.add(paramMap); 
		    }
		    selectRowIndex ++;
		}
		// Any zero-count row cancels the run, even when other rows matched fine, and the page
		// cache is reset.
		if(alertMsg.length() > 0) {
			this.getView().showErrorNotification(alertMsg.toString());
			//插入行失败删除缓存
			MatchingRuleOutHelper.resetMatchInfoPageCache(this.getView());
			return;
		}
		// A shortfall asks the user first, with the results carried in the dialog; otherwise the
		// rows are inserted at once.
		if(!isEnough) {
		    showConfirm(insertEntryInfo,paramList,ruleList);
		}else {
		    insertEntry(insertEntryInfo,after, formId);
		}
	}
	
	/**
	 * Builds the dimension map that getInsertEntryInfo matches records against, from the given
	 * row's fields.
	 */
	private Map<String, Object> buildFilterParams(DynamicObject entry,boolean after,String formId) {
		Map<String, Object> paramsMap = new HashMap<String, Object>(16);
		DynamicObject materialInvInfo = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "material"));
		// The material key holds the pk of the material's masterid, not the pk of the entry's
		// material object.
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		DynamicObject warehouse = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "warehouse"));
		DynamicObject auxpty = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "auxpty"));
		DynamicObject baseunit = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "baseunit"));
		DynamicObject locaition = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "location"));
		DynamicObject outinvtype = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "invtype"));
		DynamicObject outinvstatus = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "invstatus"));
		Object ownertype = entry.get(TransformBillTplEntryConst.getConstByBillType(formId, after, "ownertype"));
		DynamicObject owner = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "owner"));
		Object keepertype = entry.get(TransformBillTplEntryConst.getConstByBillType(formId, after, "keepertype"));
		DynamicObject keeper = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "keeper"));
		DynamicObject project = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "project"));
		DynamicObject configuredcode = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "configuredcode"));
		DynamicObject tracknumber = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "tracknumber"));
		DynamicObject unit = entry.getDynamicObject(TransformBillTplEntryConst.getConstByBillType(formId, after, "unit"));
		String entryNoUpdateFieldValue = entry.getString(TransformBillTplEntryConst.getConstByBillType(formId, after, "noupdateinvfields"));
		List<String> entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
		// Material, invstatus, baseunit, unit, invtype, owner and keeper fall back to 0 when
		// empty, while auxpty, warehouse, location, configuredcode, project and tracknumber are
		// put only when set.
		paramsMap.put("material", null == material ? 0 : material.getPkValue());
		paramsMap.put("invstatus", null == outinvstatus ? 0 : outinvstatus.getPkValue());
		paramsMap.put("baseunit", null == baseunit ? 0 : baseunit.getPkValue());
		paramsMap.put("unit", null == unit ? 0 : unit.getPkValue());
		if(null != auxpty) {
			paramsMap.put("auxpty", auxpty.getPkValue());
		}
		if(null != warehouse) {
			paramsMap.put("warehouse", warehouse.getPkValue());
		}
		if(null != locaition) {
			paramsMap.put("location", locaition.getPkValue());
		}
		// Project and tracknumber filter only when the row's no-update field list does not name
		// them.
		if(!entryNoUpdateFieldValueList.contains(TransformBillTplEntryConst.getConstByBillType(formId, after, "project")) && null != project) {
			paramsMap.put("project", project.getPkValue());
		}
		if(!entryNoUpdateFieldValueList.contains(TransformBillTplEntryConst.getConstByBillType(formId, after, "tracknumber")) && null != tracknumber) {
			paramsMap.put("tracknumber", tracknumber.getPkValue());
		}
		if(null != configuredcode) {
			paramsMap.put("configuredcode", configuredcode.getPkValue());
		}
		paramsMap.put("invtype", null == outinvtype ? 0 : outinvtype.getPkValue());
		// ownertype is stored as read, even when null, whereas keepertype falls back to 0.
		paramsMap.put("ownertype", ownertype);
		paramsMap.put("owner", null == owner ? 0 : owner.getPkValue());
		paramsMap.put("keeper", null == keeper ? 0 : keeper.getPkValue());
		paramsMap.put("keepertype", null == keepertype ? 0 : keepertype);
		return paramsMap;
	}
	
	
	
	/**
	 * 当库存不足时，询问是否按照库存进行匹配
	 * @param entryInfoList：保存执行插分录信息
	 * @param paramList：保存库存不足的相关信息
	 * @param ruleList：保存当前的执行规则
	 */
	private void showConfirm(List<Map<String,Object>> entryInfoList,List<Map<String,Object>> paramList,
			List<String> ruleList) {
	    // Builds one line per shortfall entry, with the 1-based row, the material name, the rule
	    // text and the remaining qty.
	    if(null != entryInfoList) {
	    	StringBuilder detailMsg = new StringBuilder();	        
	        for(int i = 0;i < paramList.size(); i++) {
	           Map<String,Object> map = paramList.get(i);
	           int index = (int)map.get("index");
	           BigDecimal remainQty = (BigDecimal)map.get("remainQty");
	           String materialName = (String)map.get("materialName");
	           // Takes the rule at the same position in ruleList as the shortfall entry in
	           // paramList.
	           String outRule =  MatchingRuleOutHelper.getOutRule(ruleList.get(i));
	           String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s %3$s”，数量不足：%4$s。", "ImBillEditPlugin_17", 
						"scmc-im-formplugin", new Object[0]), index+1, materialName, outRule, remainQty);
	           detailMsg.append(msg);
	        }
	        // The callback id "bar_matchingrule" is raised on the plugin, and the whole result
	        // list is serialized as the dialog's custom data so it travels with the confirm.
	        ConfirmCallBackListener cb = new ConfirmCallBackListener("bar_matchingrule",this.getPlugin());
	        this.getView().showConfirm(ResManager.loadKDString("以下物料库存不足，是否按现有库存匹配？", "ImBillEditPlugin_15", 
	        		"scmc-im-formplugin", new Object[0]),
	                detailMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb,
	                null,SerializationUtils.toJsonString(entryInfoList));
	    }
	}
	
	/**
	 * 插入分录
	 */
	public void insertEntry(List<Map<String,Object>> insertEntryInfo,boolean after,String formId) {
		// Writes matched records into the entry; each result either leaves its row alone (empty
		// map) or fills the row and adds one new row per extra match.
		IDataModel model =  this.getModel();
		//记录需要弹出对话框的行
		List<Map<Object, Object>> confirmList = new ArrayList<Map<Object, Object>>(16);
		int entryIndex = 0;
		String entryKey = TransformBillTplEntryConst.getEntryByBillType(formId,after);
		EntryGrid control = (EntryGrid) this.getControl(entryKey);
		int[] selectRows = control.getSelectRows();
		//记录选中行
		int selectRowIndex = 0;
		//记录增加行数
		int addRow = 0;
	    //记录插入行成功时返回信息
		List<Map<String,Object>> returnRows = new ArrayList<Map<String,Object>>(insertEntryInfo.size());
		// Results pair with selected rows by position, just as in dealWithEntry.
		for(int i = 0;i < insertEntryInfo.size(); i++) {
		    Map<String,Object> insertEntry = insertEntryInfo.get(i); 
		    Map<String, Object> returnRow = new HashMap<String, Object>(2);
		    if(insertEntry.isEmpty()) {
		        //未匹配的行，返回插入行数为0
		        returnRow.put("returnRowIndex", selectRows[selectRowIndex] + addRow);
		        returnRow.put("returnRowNums", 0);
			    returnRows.add(returnRow);
		        selectRowIndex ++;
		        continue;
		    }
			// addRow shifts the selection index by the rows already inserted. For example, if
			// selected rows are 1 and 3 and row 1 gets three matches, two rows are added, so
			// original row 3 is now at 5.
			int index = selectRows[selectRowIndex] + addRow;
			List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>)insertEntry.get("entryInfo");
			int size = entryInfoList.size();
			entryIndex = index;
		    for(int j = 0;j < size; j++) {
		        // The first match reuses the selected row itself, and each further match inserts a
		        // new row at entryIndex, right after the previous match, inside beginInit/endInit.
		        if(j != 0) {
                    model.beginInit();
                    this.getModel().insertEntryRow(entryKey, entryIndex);
                    model.endInit();
                    addRow++;
		        }
		        Map<String,Object> map = entryInfoList.get(j);
			    Long entryId = null;
			    // im_assembbill rows are read through getEntryEntity, and other forms through the
			    // data entity's collection under the same key.
			    if(formId.equals("im_assembbill")) {
			        entryId = (Long)((DynamicObject)model.getEntryEntity(entryKey).get(entryIndex)).getPkValue();
			    }else {
			         entryId = (Long)((DynamicObject)model.getDataEntity(true).getDynamicObjectCollection(entryKey).get(entryIndex)).getPkValue();
			    }
			    // A row with a nonzero id passes that id and the match's entryId to
			    // transformCache; a row with no id or a zero id takes the match's entryId as its
			    // own id.
			    if(null != entryId && !entryId.equals(0L)) {
			        MatchingRuleOutHelper.transformCache(entryId,(Long)map.get("entryId"),this.getView());
			    }else {
			        entryId = (Long)map.get("entryId");
			        if(formId.equals("im_assembbill")) {
			            ((DynamicObject)model.getEntryEntity(entryKey).get(entryIndex)).set("id", entryId);
                    }else {
                        ((DynamicObject)model.getDataEntity(true).getDynamicObjectCollection(entryKey)
                                .get(entryIndex)).set("id", entryId);
                    }
			    }				
			    // Passes index, the group's first row, as the source for values the match does not
			    // supply.
			    insertSingleEntry(map, after,entryIndex,model,formId, index);	     
			    
			    /** 分录的保质期推算用到了生产日期和到期日期,*/
				/** 同时记录需要弹出有效期的行和相应的物料配置*/
				Date produceDate = parseDate((String)map.get("producedate"));
				Date expiryDate = parseDate((String)map.get("expirydate"));
				DynamicObject materialInvInfo = (DynamicObject)model.getValue(TransformBillTplEntryConst.getConstByBillType(formId, after, "material"), entryIndex);

				String key = TransformBillTplEntryConst.getConstByBillType(formId, after, "expirydate");
				// 有需要弹有效期相关框的数据
				Map<Object, Object> confirmMap = new HashMap<Object, Object>(16);
				confirmMap.put("entryIndex", entryIndex);
				confirmMap.put("key", key);
				confirmMap.put("entryName", entryKey);
				confirmMap.put("materialInvInfo", materialInvInfo);
				// The old expiry date is always null here, so the expiry dialog gets a null old
				// date string.
				confirmMap.put("oldExpiryDate", null);
				confirmMap.put("expiryDate", expiryDate);
				confirmMap.put("produceDate", produceDate);
				confirmList.add(confirmMap);
				// 分录数量赋值
				BigDecimal qty = BigDecimal.valueOf(Double.parseDouble(map.get("qty").toString()));
				model.setValue(TransformBillTplEntryConst.getConstByBillType(formId, after, "qty"), qty, entryIndex);
		        entryIndex++;
			}
		    
		    // Records the first row of the group and how many rows it now spans.
		    returnRow.put("returnRowIndex", index);
		    returnRow.put("returnRowNums", size);
		    returnRows.add(returnRow);
		    selectRowIndex ++;
		}
		// 有需要弹保质期相关框的数据
		showExpiryDateConfirm(confirmList);
		MatchingRuleOutHelper.callMatchruleoutExpand(this.getView(), entryKey, returnRows);
		this.getView().updateView(entryKey);
	}
	
	/**
	 * 插入单条分录，筛选出需要赋值的属性和对应的值(根据单据转换设置的非同步字段决定是否赋值)
	 * @param map
	 * @param after
	 * @param entryIndex
	 * @param model
	 * @param formId
	 * @param index
	 */
	private void insertSingleEntry(Map<String,Object> map,boolean after,int entryIndex,
			IDataModel model,String formId,int index) {
	    // Walks every field that the form's metadata defines for the entry and decides where each
	    // value comes from.
	    MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
	    String entryName = getEntryName(formId);
	    Map<String, IDataEntityProperty> billentryFields = ((EntityType) dt.getAllEntities().get(entryName)).getFields();
	    Set<String> invaccFields = map.keySet();
	    for (Map.Entry<String, IDataEntityProperty> entry : billentryFields.entrySet()) {
	        // mapField removes every '1' from the field key, so producedate1 looks up producedate
	        // in the match map, and a key without '1' is used as is.
	        String mapField = entry.getKey().replace("1", "");
	        String field = entry.getKey();
	        IFieldHandle fieldHandle = (IFieldHandle) entry.getValue();
	        // Fields that cannot be copied are skipped, unless they are in relatedList.
	        boolean copyable = fieldHandle.isCopyable();
	        Object value;
	        //字段不可复制并且不是父单据关联信息，跳过
	        if(!copyable && !relatedList.contains(field))
	            continue;
	        if (invaccFields.contains(mapField)) {
	        	value = map.get(mapField);
	        	//如果不同步单据转换设置中有设置，则直接沿用原分录的值
	        	String entryNoUpdateFieldValue = (String) model.getValue(TransformBillTplEntryConst.getConstByBillType(formId,
	                    after, "noupdateinvfields"), index);
	        	// A field named in the source row's no-update list keeps the source row's value,
	        	// set without a change event.
	        	List<String> entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
	            if(entryNoUpdateFieldValueList.contains(field)) {
	            	value = model.getValue(field, index);
	                setValue(field, value, entryIndex, false);
	                continue;
	            }
	            boolean isTriggerChangeEvent = true;
	            // Null values are skipped, and so are id, qty, baseqty and qtyunit2nd; insertEntry
	            // sets id before this call and qty after it.
	            if (null != value && !"id".equals(mapField) && !"qty".equals(mapField) 
	            		&& !"baseqty".equals(mapField)&& !"qtyunit2nd".equals(mapField)) {
	            	//生产日期和效期日期赋值暂不触发字段变化事件
	            	if (mapField.equals("producedate") || mapField.equals("expirydate")) {
	            		// Production and expiry dates are parsed from their string form and set
	            		// without a change event.
	            		isTriggerChangeEvent = false;
	            		value = parseDate((String) value);
	            	}
	            	//批号暂不触发字段变化事件
	            	if (mapField.equals("lotnumber")) {
	            		isTriggerChangeEvent = false;
	            	}
	                // Every other matched value is set with a change event, except the lot number.
	                setValue(field, value, entryIndex, isTriggerChangeEvent);
	            }               
	        } else {
	            // 如果没赋值，取原始数据
	            value = model.getValue(field, index);
	            // A field the match does not supply is copied from the source row at index without
	            // a change event, so a newly inserted row inherits the selected row's values.
	            setValue(field, value, entryIndex, false);
	        }
	    }
	}
	
	/**
	 * 获取匹配引起的分录变化时，首次填充的字段列表
	 */
	private Map<String,Object> getMatchFirstFieldMap(IDataModel model,int index,String formId){
		// Collects the lot number, production date and expiry date already on the row, always
		// using the after=false keys; an empty lot number and null dates are left out.
		Map<String,Object> matchFirstFieldMap = new HashMap<String,Object>(4);
		String lotNumber = (String)model.getValue(TransformBillTplEntryConst.getConstByBillType( formId, false, 
				"lotnumber"), index);
		if(!"".equals(lotNumber)) {
			matchFirstFieldMap.put("lotnumber",lotNumber);
		}
		Date producedate = (Date)model.getValue(TransformBillTplEntryConst.getConstByBillType( formId, false, 
				"producedate"), index);
		if(null != producedate) {
			matchFirstFieldMap.put("producedate",producedate);
		}
		Date expirydate = (Date)model.getValue(TransformBillTplEntryConst.getConstByBillType( formId, false, 
				"expirydate"), index);
		if(null != expirydate) {
			matchFirstFieldMap.put("expirydate",expirydate);
		}

		return matchFirstFieldMap;
	}
	
	/**
	 * 弹出保质期提示框，提示是否继续手动录入保质期
	 * 
	 * @param confirmList
	 */
	private void showExpiryDateConfirm(List<Map<Object, Object>> confirmList) {
	    // For each inserted row with an expiry date, either marks it as near or past expiry or
	    // writes its production date back.
	    StringBuilder alertMsg = new StringBuilder();
	    List<Map<String, Object>> alertMsgList = new ArrayList<Map<String, Object>>(16);
		for (int i = 0; i < confirmList.size(); i++) {
			Map<Object, Object> confirmMap = confirmList.get(i);
			int rowIndex = (int) confirmMap.get("entryIndex");
			String key = (String) confirmMap.get("key");
			String entryName = (String) confirmMap.get("entryName");
			DynamicObject materialInvInfo = (DynamicObject) confirmMap.get("materialInvInfo");
			Object oldExpiryDate = confirmMap.get("oldExpiryDate");
			Date newExpiryDate = (Date) confirmMap.get("expiryDate");
			Date producedate = (Date) confirmMap.get("produceDate");
			// Rows without an expiry date are skipped, and their production date is not written
			// here.
			if (newExpiryDate == null) {
				continue;
			}
			String billName = this.getModel().getDataEntityType().getName();
			boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
			boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
			String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
			int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
			int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
			int dateOfOverdue = 0;
			// The overdue days depend on the entry's direction: an entry that is both out and in
			// takes the larger value (out 30, in 10 gives 30), an entry that is neither gets 0.
			if (isOutBill && isInBill) {
				dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
			} else if (isOutBill) {
				dateOfOverdue = dateOfOverdueForOut;
			} else if (isInBill) {
				dateOfOverdue = dateOfOverdueForIn;
			}
			// The threshold date comes from ShelfLifeDateUtil, using the lead time unit, the
			// chosen days and the expiry date; the row is flagged once the current time is after
			// it.
			Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
			Date nowDate = new Date();
			boolean dateOver = nowDate.after(overdueDate);
			// 即将过期或已经过期时记录提示信息，否则直接回写生产日期
			if (dateOver) {
				Map<String, Object> params = new HashMap<String, Object>(16);
				String dateStr = getDateStr(newExpiryDate);
				String oldDateStr = getDateStr((Date) oldExpiryDate);
				String producedateStr = getDateStr(producedate);
				params.put("newProduceDate", producedateStr);
				params.put("oldProduceDate", oldDateStr);
				params.put("newExpirydate", dateStr);
				params.put("index", rowIndex);
				params.put("changeKey", key);
				alertMsgList.add(params);
				String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？",
					"ImTransformBillEditPlugin_5", "scmc-im-formplugin", new Object[0]),
							rowIndex + 1, materialInvInfo.get("masterid.name"), dateStr);
				alertMsg.append(msg);
			}else{
				// The key decides which production date field gets the value: producedate when the
				// expiry key is expirydate, producedate1 otherwise.
				if ("expirydate".equals(key)) {
					setValue("producedate", producedate, rowIndex, false);
				} else {
					setValue("producedate1", producedate, rowIndex, false);
				}
			}
		}
		// All flagged rows share a single confirm dialog with callback id "expirydate", and the
		// parameter list is serialized as its custom data.
		if(alertMsg.length() > 0) {
			ConfirmCallBackListener cb = new ConfirmCallBackListener("expirydate", this.getPlugin());
			this.getView().showConfirm(ResManager.loadKDString("存在即将过期或者已经过期物料。", "ImBillPropChanged_12", "scmc-im-formplugin", new Object[0]), alertMsg.toString(),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(alertMsgList));
		}
	}
	
	/**
	 * Gives the metadata entity name that insertSingleEntry uses to look up the entry's fields:
	 * afterentity for im_assembbill and billentry for any other form.
	 */
	private String getEntryName(String formId) {
		String entryName = "billentry";
	    if("im_assembbill".equals(formId)) {
	        entryName = "afterentity";
	    }
	    return entryName;
	}
}
