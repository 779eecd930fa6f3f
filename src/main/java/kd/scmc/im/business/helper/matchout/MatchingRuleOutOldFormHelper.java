/*
 * Expands the selected rows of an inventory bill's "billentry" grid into one row per matched stock
 * record, following each material's outbound rule. matchingRuleOut checks each selected row,
 * builds filter parameters and lot filters, and collects one result map per row from
 * MatchingRuleOutHelper. dealWithEntry then either reports an error, opens an OK/Cancel confirm
 * that carries the serialized results, or calls insertEntry directly. insertEntry writes the first
 * match into the selected row, inserts a new row below it for each further match, copies field
 * values through insertSingleEntry, and then shows the expiry-date confirm, fills link rows and
 * hands the expanded ranges to the helper. The result list and the grid's selected rows are paired
 * by position, so every selected row must add exactly one map, empty when it is skipped.
 */
package kd.scmc.im.business.helper.matchout;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.form.operate.EntityOperate;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.business.helper.NoUpdateFieldsAnalysisHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>该类为匹配出库规则帮助类
 * <p>根据出库单当前分录选择的一条或多条分录，按照对应分录上的“出库规则”的对应下拉项，进行单据分录匹配
 * <p>即从单据分录自动带出库存，即以单据行进行分录展开
 * <p>如果出库单有两条分录，都符合第一种匹配规则，将会分开展示两条或者两条以上的分录
 */
@Deprecated
public class MatchingRuleOutOldFormHelper extends MatchingRuleOutOldFormBaseHelper {
	
	/**
	 * @param plugin 插件
	 * @param isDrawBotp 上下游单据是否通过BOTP进行拉单；true为是
	 */
	public MatchingRuleOutOldFormHelper(AbstractBillPlugIn plugin, boolean isDrawBotp) {
		// Stores the plugin and the BOTP flag in the base helper; isDrawByBOTP later decides
		// whether setBillEntryLkInfo does anything.
		super(plugin, isDrawBotp);
	}
	
	/**
	 * 不可复制但仍需带入展开行的关联字段：
	 * 主表id,关联单据id,关联单据分录id，关联单据号等
	 */
	private static final List<String> relatedList = Arrays.asList("mainbillid", "mainbillentryid", "mainbillnumber",
			"mainbillentity", "srcbillid", "srcbillentryid", "srcbillnumber", "srcbillentity", "mainbillentryseq",
			"srcbillentryseq", "srcsysbillentryid", "srcsystem", "srcsysbillno", "srcsysbillid", "conbillentity",
			"conbillid", "conbillnumber", "conbillrownum", "conbillentryid", "kitproducttype", "kitproduct",
			"kittransfermodel", "kitpid", "pricemodel");
	
	/**
	 * 匹配出库规则
	 * @param args
	 */
	public void matchingRuleOut(BeforeDoOperationEventArgs args) {
		
		// 选择行索引
		EntryGrid control = (EntryGrid) this.getControl("billentry");
		// Selected indexes are read again from the grid in dealWithEntry and insertEntry, so the
		// selection must not change between these calls.
		int[] selectRows = control.getSelectRows();
		
		// 如果没有选择行，提示
		if(selectRows.length == 0) {
			// Nothing is matched or cached when no row is selected.
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11","scmc-im-formplugin", new Object[] {}));
			return;
		}
		
		// 不调整库存字段处理
		NoUpdateFieldsAnalysisHelper.setNoUpdateFields(this.getModel(), "billentry", "material", "noupdateinvfields");
		
		// 获取组织
		String orgField = getMainOrgField();
		// Most bills use "org", but the transfer direct bill reads "outorg" (see getMainOrgField).
		// The value is later dereferenced without a null check.
		DynamicObject org = (DynamicObject) this.getModel().getValue(orgField);
		
		// Gets one entry per selected row, including empty maps for skipped rows, so position i
		// matches selectRows[i].
		List<Map<String, Object>> entryInfoList = new ArrayList<>(selectRows.length);
		// Unlike entryInfoList, this gets an entry only for rows that have an outbound rule, so
		// its positions can differ from the selected row positions.
		List<String> ruleList = new ArrayList<>(selectRows.length);
		
		// 获取操作对应的formId
		EntityOperate op = (EntityOperate) args.getSource();
		// The operation's entity id selects the field name mappings in getIdentifyByFormId and is
		// passed on to the helper.
		String formId = op.getEntityId();
		
		IDataModel model = this.getModel();
		
		// 新老规则-复制分录级缓存信息
		MatchingRuleOutHelper.copyMatchInfoPageCache(this.getView());
		// Read once before the loop and passed to both the lot data query and the matching call.
		boolean isUseLotMF = LotMainFileHelper.isUseLotMainFile();
		
		String entityName = model.getDataEntityType().getName();
		
		// The loop either adds exactly one map per row or returns early. On an early return
		// nothing is inserted, and entries already matched stay only in the helper's cache.
		for (int index : selectRows) {
			
			// 销售出库单：套件父项不计入匹配
			if ("im_saloutbill".equals(entityName)) {
				// Kit parent rows on a sales outbound bill are not matched. The empty map keeps
				// them in step with the selected rows.
				Object productType = model.getValue("kitproducttype", index);
				if ("kitparent".equals(productType)) {
					entryInfoList.add(new HashMap<>(2));
					continue;
				}
			}
			
			// 物料
			DynamicObject material = (DynamicObject) model.getValue("material", index);
			// A row without material stops the whole operation, not just this row. The message
			// uses the 1-based row number, for example index 0 becomes row 1.
			if (null == material) {
				String msg = String.format(
						ResManager.loadKDString("第%s行未输入物料，无法匹配。", "ImBillEditPlugin_34","scmc-im-formplugin", new Object[] {}),
						index + 1);
				this.getView().showTipNotification(msg);
				return;
			}
			
			// 物料非批号、保质期管理，不走匹配
			if (!material.getBoolean("enablelot") && !material.getBoolean("enableshelflifemgr")) {
				// Rows whose material has neither lot nor shelf-life management are left unchanged
				// but still take a slot.
				entryInfoList.add(new HashMap<>(2));
				continue;
			}
			
			// 获取物料配置的出库策略
			String rule = material.getString("outboundrules");
			// A material without an outbound rule is skipped the same way and adds nothing to
			// ruleList.
			if (StringUtils.isEmpty(rule)) {
				entryInfoList.add(new HashMap<>(2));
				continue;
			}
			ruleList.add(rule);
			
			// 必录字段校验
			String confirmMsg = this.matchingRuleOutValidateAlertMsg(model, index, rule);
			// Any missing required field aborts every selected row, and the page cache copied
			// earlier is reset.
			if (!confirmMsg.isEmpty()) {
				this.getView().showErrorNotification(confirmMsg);
				
				// 新老规则 执行规则时有误，需清除暂存信息
				MatchingRuleOutHelper.resetMatchInfoPageCache(this.getView());
				return;
			}
			
			// 数量
			BigDecimal qty = (BigDecimal) model.getValue("qty", index);
			
			// 获取过滤条件
			Map<String, Object> paramsMap = buildFilterParams(model, formId, index);
			// The header organization is added after buildFilterParams, so it overrides any "org"
			// key in that map.
			paramsMap.put("org", org.getPkValue());
			
			// 获取排序条件
			List<String> orderByRule = MatchingRuleOutHelper.getOrderByRule(rule);
			
			// 过滤条件
			List<QFilter> lotintrackFilter = new ArrayList<>(16);
			// The stock query is restricted to this row's material and the bill's organization.
			lotintrackFilter.add(new QFilter("material", "=", material.getPkValue()));
			lotintrackFilter.add(new QFilter("org", "=", org.getPkValue()));
			// A separate filter on the master material id is built for lot data and handed to the
			// helper together with isUseLotMF.
			List<QFilter> lotidFilter = new ArrayList<>(1);
			Object materialm = model.getValue("materialmasterid", index);
			// materialmasterid is read from the matched row and can be a DynamicObject or
			// a raw id; null becomes 0 for the lot filter.
			Long materialmasterid = materialm instanceof DynamicObject ? (Long)((DynamicObject)materialm).getPkValue() : (Long)materialm;
			materialmasterid = materialmasterid == null ? 0L : materialmasterid;
			lotidFilter.add(new QFilter("material", "=", materialmasterid));
			
			// The query result for this row goes into getInsertEntryInfo below.
			DataSet lotintracksSet = MatchingRuleOutHelper.getLotinTracksDataSet(lotintrackFilter, isUseLotMF, lotidFilter);
			
			//获取匹配正确的第一个批号生产、到期日期
			Map<String,Object> matchFirstFieldMap = getMatchFirstFieldMap(model, index, formId);
			
			// 新老规则 删除当前分录缓存的匹配信息
			MatchingRuleOutHelper.deleteMatchInfoPageCache(index, this.getView(), this.getModel());
			
			// 获取匹配结果
			Map<String, Object> singleEntryMap = MatchingRuleOutHelper.getInsertEntryInfo(lotintracksSet, qty, paramsMap, orderByRule, true, formId,matchFirstFieldMap,this.getView(),isUseLotMF);
			// Result keys used later include "qty", "count", "materialName", "precision",
			// "matched" and "entryInfo".
			entryInfoList.add(singleEntryMap);
		}
		// Reached only when every selected row was processed without an early return.
		dealWithEntry(entryInfoList, ruleList);
		// Runs right after dealWithEntry whether that method inserted rows, showed a confirm or
		// showed an error.
		setBillEntryLkInfo();
	}
	
	/**
	 * 如果源单是一笔，那么展开行时，分录来源指向源单，保留源单的上下游关联关系
	 */
	private void setBillEntryLkInfo() {
		
		// Link rows are filled only when the bill was drawn from upstream bills through BOTP.
		boolean isDrawByBOTP = this.isDrawByBOTP();
		if(!isDrawByBOTP) {
			return;
		}
		
		String formId = this.getModel().getDataEntityType().getName();
		// The location transfer bill is excluded from link copying.
		if("im_locationtransfer".equals(formId)) {
			return;
		}
		
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("billentry");
		// Holds the last link values seen so far across all rows. A row without links inherits the
		// nearest earlier row's last link row. If no earlier row had a link, the values stay null.
		Map sourceMap = new HashMap(4);
		for(DynamicObject entry : entrys) {
			DynamicObjectCollection linkRows = entry.getDynamicObjectCollection("billentry_lk");
			for(DynamicObject linkRow : linkRows) {
				
				// If a row has several link rows, only the last one is kept.
				sourceMap.put("billentry_lk_stableid", linkRow.get("billentry_lk_stableid"));
				sourceMap.put("billentry_lk_sbillid", linkRow.get("billentry_lk_sbillid"));
				sourceMap.put("billentry_lk_sid", linkRow.get("billentry_lk_sid"));
			}
			
			// Rows that already have a link row are left unchanged; only rows without links, such
			// as newly inserted ones, get a copy.
			if(linkRows.size() > 0) {
				continue;
			}
			
			// Exactly one link row is added per row without links, copying the three source keys
			// from sourceMap.
			DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
			linkRows.add(linkRow);
			linkRow.set("billentry_lk_stableid", sourceMap.get("billentry_lk_stableid"));
			linkRow.set("billentry_lk_sbillid", sourceMap.get("billentry_lk_sbillid"));
			linkRow.set("billentry_lk_sid", sourceMap.get("billentry_lk_sid"));
		}
	}
	
	/**
	 * 获取匹配正确的第一个批号生产、到期日期
	 * @param model
	 */
	private Map<String, Object> getMatchFirstFieldMap(IDataModel model, int index, String formId) {

		// Passes the row's current lot number and dates so the helper can favour a matching first
		// record.
		Map<String, Object> matchFirstFieldMap = new HashMap<>(4);
		String lotNumber = (String) model.getValue(getIdentifyByFormId(formId, "lotnumber"), index);
		// Only the empty string is excluded, so a null lot number is still put into the map with a
		// null value.
		if (!"".equals(lotNumber)) {
			matchFirstFieldMap.put("lotnumber", lotNumber);
		}

		// Dates are added only when present, so absent keys mean "no constraint" to the caller.
		Date producedate = (Date) model.getValue("producedate", index);
		if (null != producedate) {
			matchFirstFieldMap.put("producedate", producedate);
		}

		Date expirydate = (Date) model.getValue("expirydate", index);
		if (null != expirydate) {
			matchFirstFieldMap.put("expirydate", expirydate);
		}
		return matchFirstFieldMap;
	}
	
	/**
	 * 校验匹配出库所需的必录字段 <br/>
	 * @param model 单据数据包
	 * @param index 行索引
	 * @param rule 出库策略
	 * @return 错误信息
	 */
	private String matchingRuleOutValidateAlertMsg(IDataModel model, int index, String rule) {
		
		// The form id is read from this helper's own model, while the field values are read from
		// the model parameter.
		String formId = this.getModel().getDataEntityType().getName();
		
		// 物料信息
		DynamicObject material = (DynamicObject) model.getValue("material", index);
		// 计量单位
		DynamicObject unit = (DynamicObject) model.getValue("unit", index);
		// 数量
		BigDecimal qty = (BigDecimal) model.getValue("qty", index);
		// 出库库存类型
		DynamicObject outInvType = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outinvtype"), index);
		// 出库库存状态
		DynamicObject outInvStatus = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outinvstatus"), index);
		// 出库货主类型
		Object outOwnerType = model.getValue(getIdentifyByFormId(formId, "outownertype"), index);
		// 出库货主
		DynamicObject outOwner = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outowner"), index);
		// 出库保管者类型
		Object outKeeperType = model.getValue(getIdentifyByFormId(formId, "outkeepertype"), index);
		// 出库保管者
		DynamicObject outKeeper = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outkeeper"), index);
		
		// Builds a message such as a row prefix, then "物料、数量" joined with '、', then the "cannot be
		// empty" suffix, all in one string.
		StringBuilder alertMsg = new StringBuilder();
		// Quantity counts as missing when it is numerically zero, so 0.00 is rejected too.
		if (null == material
				|| null == unit
				|| BigDecimal.ZERO.compareTo(qty) == 0
				|| null == outInvType
				|| null == outInvStatus
				|| null == outOwnerType
				|| null == outOwner
				|| null == outKeeperType
				|| null == outKeeper) {
			// 物料不能为空
			if (null == material) {
				// The first name is appended without a separator; each later name checks the
				// length and adds '、' before itself.
				alertMsg.append(ResManager.loadKDString("物料", "ImBillEditPlugin_18","scmc-im-formplugin", new Object[] {}));
			}
			
			// 计量单位不能为空
			if (null == unit) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("计量单位", "ImBillEditPlugin_19","scmc-im-formplugin", new Object[] {}));
			}
			
			// 数量不能为空
			if (BigDecimal.ZERO.compareTo(qty) == 0) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("数量", "ImBillEditPlugin_20","scmc-im-formplugin", new Object[] {}));
			}
			
			// 出库库存类型不能为空
			if (null == outInvType) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库库存类型", "ImBillEditPlugin_26","scmc-im-formplugin", new Object[] {}));
			}
			
			// 出库库存状态不能为空
			if (null == outInvStatus) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库库存状态", "ImBillEditPlugin_27","scmc-im-formplugin", new Object[] {}));
			}
			// 出库货主类型不能为空
			if (null == outOwnerType) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库货主类型", "ImBillEditPlugin_28","scmc-im-formplugin", new Object[] {}));
			}
			// 出库货主不能为空
			if (null == outOwner) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库货主", "ImBillEditPlugin_29","scmc-im-formplugin", new Object[] {}));
			}
			// 出库保管者类型不能为空
			if (null == outKeeperType) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库保管者类型", "ImBillEditPlugin_30","scmc-im-formplugin", new Object[] {}));
			}
			
			// 出库保管者不能为空
			if (null == outKeeper) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库保管者", "ImBillEditPlugin_31","scmc-im-formplugin", new Object[] {}));
			}
			
			// The suffix is appended once after all missing names.
			alertMsg.append(ResManager.loadKDString("不能为空。", "IM-E-405635","scmc-im-formplugin", new Object[] {}));
			String msg = String.format(
					ResManager.loadKDString("第%s行", "ImBillEditPlugin_12","scmc-im-formplugin", new Object[] {}),
					index + 1);
			// The row prefix is inserted at position 0 so it comes before the names already
			// appended.
			alertMsg.insert(0, msg);
		}
		// A non-empty result always comes from the block above. Both other paths return an empty
		// string, which the caller treats as valid.
		if (alertMsg.length() > 0) {
			return alertMsg.toString();
		} else if (material == null) {
			return "";
		}
		
		return alertMsg.toString();
	}
	
	/**
	 * 获取表头组织字段名称
	 * @return <p>默认为“org”</p>
	 */
	private String getMainOrgField() {
		// Falls back to "org" for every bill except the transfer direct bill.
		String orgField = "org";
		
		String formId = this.getModel().getDataEntityType().getName();
		// 调拨直接出库单，特殊处理
		if ("im_transdirbill".equals(formId)) {
			// The transfer direct bill takes the organization from its outbound side.
			orgField = "outorg";
		}
		return orgField;
	}
	
	/**
	 * 构建过滤条件
	 * @param model 模型数据
	 * @param formId 单据类型
	 * @param index 分录行
	 * @return 过滤条件
	 */
	private Map<String, Object> buildFilterParams(IDataModel model, String formId, int index) {
		// Required keys default to 0 or raw type values. Optional keys are added only when set,
		// which changes how the helper filters stock.
		Map<String, Object> paramsMap = new HashMap<>();
		
		// 辅助属性
		DynamicObject auxpty = (DynamicObject) model.getValue("auxpty", index);
		// 物料信息
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", index);
		// 物料
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		// 库存基本单位
		DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", index);
		// 仓库
		DynamicObject warehouse = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "warehouse"), index);
		// 仓位
		DynamicObject location = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "location"), index);
		// 出库库存类型
		DynamicObject outinvtype = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outinvtype"), index);
		// 出库库存状态
		DynamicObject outinvstatus = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outinvstatus"), index);
		// 出库货主类型
		Object ownertype = model.getValue(getIdentifyByFormId(formId, "outownertype"), index);
		// 出库货主
		DynamicObject owner = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outowner"), index);
		// 出库保管者类型
		Object keepertype = model.getValue(getIdentifyByFormId(formId, "outkeepertype"), index);
		// 出库保管者
		DynamicObject keeper = (DynamicObject) model.getValue(getIdentifyByFormId(formId, "outkeeper"), index);
		
		// 项目
		DynamicObject project = (DynamicObject) model.getValue("project", index);
		// 配置编码
		DynamicObject configuredcode = (DynamicObject) model.getValue("configuredcode", index);
		// 跟踪号
		DynamicObject tracknumber = (DynamicObject) model.getValue("tracknumber", index);
		// 单位
		DynamicObject unit = (DynamicObject) model.getValue("unit", index);
		
		// 获取当前行不调整的库存字段信息
		String entryNoUpdateFieldValue = (String) model.getValue("noupdateinvfields", index);
		// 将不调整库存的字段封装到集合中
		List<String> entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
		
		// 物料id
		paramsMap.put("material", (null == material) ? 0 : material.getPkValue());
		// 库存状态
		paramsMap.put("invstatus", (null == outinvstatus) ? 0 : outinvstatus.getPkValue());
		// 库存基本单位
		paramsMap.put("baseunit", (null == baseUnit) ? 0 : baseUnit.getPkValue());
		// 单位：为空时默认给0
		paramsMap.put("unit", (null == unit) ? 0 : unit.getPkValue());
		// 辅助属性
		if (null != auxpty) {
			// Auxiliary property, warehouse and location are added only when filled, so an empty
			// field does not narrow the match.
			paramsMap.put("auxpty", auxpty.getPkValue());
		}
		// 仓库
		if (null != warehouse) {
			paramsMap.put("warehouse", warehouse.getPkValue());
		}
		// 仓位
		if (null != location) {
			paramsMap.put("location", location.getPkValue());
		}
		// 项目
		if (!entryNoUpdateFieldValueList.contains("project") && null != project) {
			// Project is left out when the row marks it as a field that does not adjust inventory,
			// even if the row has a project.
			paramsMap.put("project", project.getPkValue());
		}
		// 配置编码
		if (null != configuredcode) {
			// Configured code is used whenever present; it is not checked against the no-update
			// list.
			paramsMap.put("configuredcode", configuredcode.getPkValue());
		}
		// 跟踪号
		if (!entryNoUpdateFieldValueList.contains("tracknumber") && null != tracknumber) {
			// Track number, like project, is dropped when listed in noupdateinvfields.
			paramsMap.put("tracknumber", tracknumber.getPkValue());
		}
		// 库存类型：为空时默认给0
		paramsMap.put("invtype", (null == outinvtype) ? 0 : outinvtype.getPkValue());
		// 货主类型
		paramsMap.put("ownertype", ownertype);
		// 货主：为空时默认给0
		paramsMap.put("owner", (null == owner) ? 0 : owner.getPkValue());
		// 保管者类型
		paramsMap.put("keepertype", keepertype);
		// 保管者：为空时默认给0
		paramsMap.put("keeper", (null == keeper) ? 0 : keeper.getPkValue());
		// The caller adds "org" to this map afterwards.
		return paramsMap;
	}
	
	/**
	 * 处理单据的字段名 <br/>
	 * @param formId 单据标识
	 * @param identify 字段名
	 * @return 该单据上对应的字段名
	 */
	private String getIdentifyByFormId(String formId, String identify){
		// 对于某几个单据的特殊处理
		if ("im_locationtransfer".equals(formId)) {
			// 仓位调整单
			switch (identify) {
			// The location transfer bill stores stock attributes without the "out" prefix, for
			// example "outowner" becomes "owner".
			case "outinvtype":
				identify = "invtype";
				break;
			case "outinvstatus":
				identify = "invstatus";
				break;
			case "outownertype":
				identify = "ownertype";
				break;
			case "outowner":
				identify = "owner";
				break;
			case "outkeepertype":
				identify = "keepertype";
				break;
			case "outkeeper":
				identify = "keeper";
				break;
			// Here location goes the other way: "location" becomes "outlocation" on this bill.
			case "location":
				identify = "outlocation";
				break;
			}
		} else if ("im_transdirbill".equals(formId)) {
			// 调拨直接出库单
			switch (identify) {
			// On the transfer direct bill only warehouse and location are remapped, for example
			// "warehouse" becomes "outwarehouse".
			case "warehouse":
				identify = "outwarehouse";
				break;
			case "location":
				identify = "outlocation";
				break;
			}
		}
		// Names not listed, and every name on other bills, come back unchanged.
		return identify;
	}
	
	/**
	 * 按匹配规则结果将数据显示到相应分录字段，如果单据上的数量大于相应库存规则匹配数量，提示
	 * @param insertEntryInfo 插入的行的信息
	 * @param ruleList 规则列表
	 */
	public void dealWithEntry(List<Map<String, Object>> insertEntryInfo, List<String> ruleList) {
		// Turns false when some row's match covers only part of the quantity, which leads to the
		// confirm dialog.
		Boolean isEnough = true;
		
		// The selection is read again and must match the one used to build insertEntryInfo.
		EntryGrid control = (EntryGrid) this.getControl("billentry");
		// 选择行索引
		int[] selectRows = control.getSelectRows();
		
		// 选择行索引
		int selectRowIndex = 0;
		// 库存不足时，需要设置的参数
		List<Map<String, Object>> paramList = new ArrayList<>();
		// 提示信息
		StringBuilder alertMsg = new StringBuilder();
		
		// Walks the match results in the same order as the selected rows; empty maps (skipped or
		// non-lot materials) still advance selectRowIndex so each result stays paired with its
		// row. Kit parent rows skipped in matchingRuleOut also add an empty map.
		for (int i = 0; i < insertEntryInfo.size(); i++) {
			// 选择的行索引
			int index = selectRows[selectRowIndex];
			// 获取当前第i条插入的的数据
			Map<String, Object> insertEntry = insertEntryInfo.get(i);
			// 如果通过规则匹配没得到展开的分录数据，跳过
			if (insertEntry.isEmpty()) {
				// Empty results still advance the row cursor so the next result lines up with its
				// own row.
				selectRowIndex++;
				continue;
			}
			
			// 该行单据分录上的数量
			BigDecimal qty = (BigDecimal) insertEntry.get("qty");
			// 根据出库策略匹配出的数量
			BigDecimal invAccCounts = (BigDecimal) insertEntry.get("count");
			// 物料名称
			String materialName = (String) insertEntry.get("materialName");
			// 精度:用于保存剩余数量
			Integer precision = (Integer) insertEntry.get("precision");
			
			// 判断规则库存是否充足
			if (BigDecimal.ZERO.compareTo(invAccCounts) == 0) {
				// A zero matched count produces an error. "matched" chooses between "all stock
				// records already matched" and "insufficient stock". It is unboxed, so the helper
				// must supply it whenever count is zero.
				Boolean matched = (Boolean) insertEntry.get("matched");
				// 库存不足，无法匹配
				String msg;
				// Both messages use the 1-based row number.
				if (matched) {
					msg = String.format(
							ResManager.loadKDString("第%s行的物料,库存记录均已被匹配完，无剩余可匹配的库存。", "ImBillEditPlugin_36",   "scmc-im-formplugin", new Object[] {}),
							index + 1);
				} else {
					msg = String.format(
							ResManager.loadKDString("第%s行的物料，物料库存不足，请检查当前分录数据和即时库存。", "IM-E-180737",  "scmc-im-formplugin", new Object[] {}),
							index + 1);
				}
				alertMsg.append(msg);
			} else if (qty.compareTo(invAccCounts) > 0) {
				// 提示库存不足，提供选择是否继续插入分录
				isEnough = false;
				// The shortfall is the bill quantity minus the matched quantity. For example, qty
				// 10 and count 7.456 with precision 2 give 2.544, rounded HALF_UP to 2.54.
				BigDecimal remainQty = qty.subtract(invAccCounts);
				if (precision != null) {
					remainQty = remainQty.setScale(precision, RoundingMode.HALF_UP);
				}
				// Each short row records its index, shortfall and material name for the confirm
				// detail text.
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("index", index);
				paramMap.put("remainQty", remainQty);
				paramMap.put("materialName", materialName);
				paramList.add(paramMap);
			}
			
			// 选中行索引++
			selectRowIndex++;
		}
		
		// 如果有库存不足 或者 无匹配的库存数据的，提示弹窗，结束逻辑
		if (alertMsg.length() > 0) {
			// Any row with zero matched stock blocks insertion for all rows, including rows whose
			// stock was enough.
			this.getView().showErrorNotification(alertMsg.toString());
			
			// 新老规则 执行规则时有误，需清除暂存信息
			MatchingRuleOutHelper.resetMatchInfoPageCache(this.getView());
			// The shared page cache is reset so no partial match info is left behind.
			return;
		}
		// 提示确认框，若选择确认，则将分录插入，若选择取消，取消所有作用
		if (!isEnough) {
			// Partial matches need confirmation. The full result list is serialized into the
			// dialog so the "bar_matchingrule" callback on the plugin can insert it later.
			showConfirm(insertEntryInfo, paramList,ruleList);
			return;
		}
		// 所有规则库存充足，直接插入分录
		insertEntry(insertEntryInfo);
	
	}
	
	/**
	 * 提示弹窗，若选择确认，则将分录插入，若选择取消，取消作用
	 * @param entryInfoList 分录信息
	 * @param paramList 参数列表
	 * @param ruleList 策略列表
	 */
	private void showConfirm(List<Map<String, Object>> entryInfoList, List<Map<String, Object>> paramList, List<String> ruleList) {
		// A null result list shows no dialog.
		if (null == entryInfoList) {
			return;
		}
		
		// 详细信息
		StringBuilder detailMsg = new StringBuilder();
		// paramList entries are paired with ruleList by position.
		for (int i= 0; i < paramList.size(); i++) {
			Map<String, Object> map = paramList.get(i);
			// The stored index is the original selected row, shown 1-based in the message.
			int index = (Integer) map.get("index");
			BigDecimal remainQty = (BigDecimal) map.get("remainQty");
			String materialName = (String) map.get("materialName");
			String outRule = MatchingRuleOutHelper.getOutRule(ruleList.get(i));
			String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s %3$s”，数量不足：%4$s。", "ImBillEditPlugin_17", "scmc-im-formplugin", new Object[] {}), index + 1, materialName, outRule, remainQty);
			detailMsg.append(msg);
		}
		// The callback id ties the user's answer back to the plugin that owns this view.
		ConfirmCallBackListener cb = new ConfirmCallBackListener("bar_matchingrule", this.getPlugin());
		// The detail text lists every short row. The custom data is the JSON of the full result
		// list, not only the short rows.
		this.getView().showConfirm(ResManager.loadKDString("以下物料库存不足，是否按现有库存匹配？", "ImBillEditPlugin_15", "scmc-im-formplugin", new Object[] {}), detailMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(entryInfoList));
	}
	
	/**
	 * 将分录根据策略规则结果插入
	 * @param insertEntryInfo 插入的行的信息
	 */
	public void insertEntry(List<Map<String, Object>> insertEntryInfo) {
		
		//新老规则：执行规则按钮,标识位
		this.getView().getFormShowParameter().setCustomParam("matchingrule", "1");
		// The form id drives field metadata lookup and bill-specific handling in
		// insertSingleEntry.
		String formId = this.getModel().getDataEntityType().getName();
		
		// 批号到期日确认逻辑
		List<Map<Object, Object>> confirmList = new ArrayList<>(16);
		// Points to the row being written. It starts at the shifted selected index and moves down
		// one per match.
		int entryIndex = 0;
		
		IDataModel model = this.getModel();
		
		EntryGrid control = (EntryGrid) this.getControl("billentry");
		// 选择行索引
		int[] selectRows = control.getSelectRows();
		
		// 选择行索引
		int selectRowIndex = 0;
		// 新增的行数：用于选中行索引做偏移量
		int addRow = 0;
		
		// 规则展开后新增的行和索引的数据，是连续的分录
		List<Map<String, Object>> returnRows = new ArrayList<>(insertEntryInfo.size());
		
		// For example, with rows 1 and 4 selected and three matches on row 1, rows 2 and 3 are
		// inserted, addRow becomes 2, and row 4 is then handled at index 6.
		for (int i = 0; i < insertEntryInfo.size(); i++) {
			// 获取当前第i条插入的数据
			Map<String, Object> insertEntry = insertEntryInfo.get(i);
			
			// 调用分摊匹配规则功能需要的返回值
			Map<String, Object> returnRow = new HashMap<>(2);
			
			// 如果通过规则匹配没得到展开的分录数据，跳过
			if (insertEntry.isEmpty()) {
				// 行索引
				returnRow.put("returnRowIndex", selectRows[selectRowIndex] + addRow);
				// 行数量
				returnRow.put("returnRowNums", 0);
				// Skipped rows report zero expanded rows at their shifted index so the expand
				// callback still gets one entry per selected row.
				returnRows.add(returnRow);
				
				selectRowIndex++;
				continue;
			}
			// 选择的行索引
			int index = selectRows[selectRowIndex] + addRow;
			// 展开数据
			List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) insertEntry.get("entryInfo");
			// 展开的分录条数
			int size = entryInfoList.size();
			
			// The first match overwrites the selected row itself; only later matches need new
			// rows.
			entryIndex = index;
			for (int j = 0; j < size; j++) {
				
				if (j != 0) {
					// 初始化模式下插入分录行
					model.beginInit();
					// The insert runs between beginInit and endInit, so the new blank row is added
					// in init mode.
					model.insertEntryRow("billentry", entryIndex);
					// 数据包初始化完毕
					model.endInit();
					
					// Each inserted row shifts every later selected row by one.
					addRow++;
				}
				
				// 分摊规则
				Map<String, Object> map = entryInfoList.get(j);

				// Reads the live row's id to decide whether to keep it or take the id from the
				// match result.
				Long entryId = (Long) ((DynamicObject)model.getDataEntity(true).getDynamicObjectCollection("billentry").get(entryIndex)).getPkValue();
				// An existing id keeps the row, and the helper moves the cached match info from
				// the result's entry id to it. A new row without an id takes the result's id
				// instead.
				if(null != entryId && !entryId.equals(0L)){
					// 存在分录id
					MatchingRuleOutHelper.transformCache(entryId, (Long)map.get("entryId"),this.getView());
				}else{
					// 不存在分录id，使用匹配结果中的分录id
					entryId = (Long)map.get("entryId");
					((DynamicObject)model.getDataEntity(true).getDynamicObjectCollection("billentry").get(entryIndex)).set("id", entryId);
				}
				
				// 将匹配结果插入到分录上，1、设置分录存在值的字段的值，2、处理特殊字段的值
				insertSingleEntry(map, index, entryIndex, model, formId);
				
				// The match result carries dates as strings, so they are parsed before the expiry
				// check.
				Date produceDate = parseDate((String) map.get("producedate"));
				Date expiryDate = parseDate((String) map.get("expirydate"));
				DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", entryIndex);
				Map<Object, Object> confirmMap = new HashMap<>(4);
				confirmMap.put("entryIndex", entryIndex);
				confirmMap.put("materialInvInfo", materialInvInfo);
				confirmMap.put("expiryDate", expiryDate);
				confirmMap.put("produceDate", produceDate);
				// Collected per written row and checked together after all rows are filled.
				confirmList.add(confirmMap);
				
				//设置inv_acc单据数量
				BigDecimal qty = BigDecimal.valueOf(Double.parseDouble(map.get("qty").toString()));
				// The quantity is set last. insertSingleEntry skips "qty", so this value comes
				// only from the match result.
				model.setValue("qty", qty, entryIndex);
				
				// Moves to the row directly below, where the next inserted row will go.
				entryIndex++;
			}

			// 行索引
			returnRow.put("returnRowIndex", index);
			// 行数量
			returnRow.put("returnRowNums", size);
			// Each selected row reports its shifted start index and how many rows it now spans.
			returnRows.add(returnRow);

			// Advances once per result, just like dealWithEntry, keeping results and rows aligned.
			selectRowIndex++;
		}
		
		// 批号到期日确认
		showExpiryDateConfirm(confirmList);
		// New rows have no link rows, so this step copies source links onto them.
		setBillEntryLkInfo();
		
		// Flags the page cache so a later data change check knows the entries were changed.
		this.getView().getPageCache().put("CheckDataChange", "true");
		// The row ranges go to the helper for further processing before the grid is refreshed.
		MatchingRuleOutHelper.callMatchruleoutExpand(this.getView(),"billentry", returnRows);
		// 刷新分录所在页面
		this.getView().updateView("billentry");
	}
	
	/**
	 * 将匹配结果插入到分录上，1、设置分录存在值的字段的值，2、处理特殊字段的值
	 * @param map 插入的分录所拥有的字段的信息
	 * @param index 选中行时的索引
	 * @param entryIndex 插入数据的分录索引
	 * @param model 模型数据
	 * @param formId 插入数据所属的单据id
	 */
	private void insertSingleEntry(Map<String, Object> map, int index, int entryIndex, IDataModel model, String formId) {
		
		// Field metadata comes from the form's entity type, not from the row data, so every entry
		// field is considered.
		MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
		// Iterating over all entry fields means a field gets a value either from the match result
		// or from the original selected row.
		Map<String, IDataEntityProperty> billentryFields = ((EntityType) dt.getAllEntities().get("billentry")).getFields();
		// 在库明细数据所拥有的字段
		Set<String> invaccFields = map.keySet();
		
		// Each field is copied from the match when the result has it, otherwise from the row at
		// index.
		for (Map.Entry<String, IDataEntityProperty> entry : billentryFields.entrySet()) {
			String field = entry.getKey();
			IFieldHandle fieldHandle = (IFieldHandle) entry.getValue();
			boolean copyable = fieldHandle.isCopyable();
			
			// Fields that cannot be copied are skipped unless they are link or kit fields in
			// relatedList. Id, seq, link rows and all quantity fields are never copied here.
			if ((!copyable && !relatedList.contains(field))
					|| "id".equals(field)
					|| "seq".equals(field)
					|| "billentry_lk".equals(field)
					|| "qty".equals(field)
					|| "baseqty".equals(field)
					|| "qtyunit2nd".equals(field)) {
				continue;
			}
			
			// 在库明细且单据同分录存在相同的字段，获取map中的的值，设置分录字段值
			if (invaccFields.contains(field)) {
				// When the result has this field, the result's value is used unless the row
				// excludes the field from inventory adjustment.
				Object value = map.get(field);
				
				// 获取当前行不调整的库存字段信息
				String entryNoUpdateFieldValue = (String) model.getValue("noupdateinvfields", index);
				// 将不调整库存的字段封装到集合中
				List<String> entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
				
				// For an excluded field the original selected row's value is kept, so inserted
				// rows do not change it.
				if (entryNoUpdateFieldValueList.contains(field)) {
					// 当前字段不调整，使用已有值
					value = model.getValue(field, index);
					setValue(field, value, entryIndex, false);
				} else {
					// Dates come back as strings and are parsed before being set.
					if (field.equals("producedate") || field.equals("expirydate")) {
						// 生产日期、到期日赋值
						value = parseDate((String)value);
						setValue(field, value, entryIndex, false);
					} else if (field.equals("lotnumber")) {

						// 调拨直接出库单特殊处理
						if ("im_transdirbill".equals(formId)) {
							// The transfer type is read from the header, which is why no row index
							// is passed.
							String transType = (String) model.getValue("transtype");
							if ("A".equals(transType)) {// 跨组织
								setValue("inlotnumber", value, entryIndex, false);
							}
						}
						// 单据出库单批号赋值
						setValue(field, value, entryIndex, false);
						
					} else if (field.equals("warehouse") || field.equals("outwarehouse")
							|| field.equals("material")) {
						// 其他单据仓库赋值，调拨直接出库单仓库赋值，销售出库单物料赋值
						field = getIdentifyByFormId(formId, field);
						
						// Uses model.setValue directly with the mapped name. On the transfer
						// direct bill "warehouse" is written to "outwarehouse", while "material"
						// is never renamed.
						model.setValue(field, value, entryIndex);
					} else if("location".equals(field)) {
						// 是否在仓位调整单
						if ("im_locationtransfer".equals(formId)) {
							// 仓位调整单分录上为出库仓位，所以，加上out
							field = "out" + field;
						}
						// On the location transfer bill the value goes into "outlocation".
						setValue(field, value, entryIndex, false);
						
					} else {
						// 默认赋值
						setValue(field, value, entryIndex, false);
					}
				}
			} else {
				// 不存在的字段取值
				Object value = model.getValue(field, index);
				// 是否触发值改变事件
				boolean isTriggerChangeEvent = false;
				
				// Fields missing from the match result copy the selected row's value. On the
				// transfer direct bill, "inlotnumber" is not copied this way, so it is filled only
				// by the lot number branch.
				if ("im_transdirbill".equals(formId)) {
					// 调拨直接出库单特殊处理
					if ("inlotnumber".equals(field)) {// 跨组织不赋值，跨仓时填充
						// Skipping here means a cross-warehouse row gets its in-lot number only
						// from the lot number branch above.
						continue;
					} else if (field.equals("warehouse")) {// 跨仓触发事件
						// Only warehouse on this bill triggers a change event when copied.
						isTriggerChangeEvent = true;
					}
				}
				
				// 其他字段赋值：沿用选中行的值
				this.setValue(field, value, entryIndex, isTriggerChangeEvent);
			}
		}
	}
	
	/**
	 * 批号到期日管控提示框
	 * @param confirmList
	 */
	private void showExpiryDateConfirm(List<Map<Object, Object>> confirmList){
		
		// Holds one parameter map per overdue row; it goes to the confirm callback as JSON.
		List<Map<String,Object>> alertMsgList = new ArrayList<>(16);
		StringBuilder alertMsg = new StringBuilder();
		for(int i = 0; i < confirmList.size(); i++){
			
			Map<Object, Object> confirmMap = confirmList.get(i);
			int rowIndex = (int) confirmMap.get("entryIndex");
			DynamicObject materialInvInfo = (DynamicObject) confirmMap.get("materialInvInfo");
			Date newExpiryDate = (Date)confirmMap.get("expiryDate");
			Date newProduceDate = (Date)confirmMap.get("produceDate");
			
			// Rows without an expiry date are not checked.
			if(newExpiryDate == null) {
				continue;
			}
			
			// Inbound or outbound classification depends only on the bill and entry name, so it is
			// the same on each pass.
			String billName = this.getModel().getDataEntityType().getName();
			String entryName = "billentry";
			// 出库单据
			boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
			// 入库单据
			boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
			
			// 提前期单位
			String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
			// 入库过期天数
			int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
			// 出库过期天数
			int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
			
			// Stays 0 when the entry is neither inbound nor outbound, and is then passed to
			// getDateOfOverdue unchanged.
			int dateOfOverdue = 0;
			// 出入库单据
			if (isOutBill && isInBill) {
				// An entry that is both inbound and outbound uses the larger threshold. For
				// example, out 5 and in 3 gives 5.
				dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
			} else if (isOutBill) {
				// 出库单据
				dateOfOverdue = dateOfOverdueForOut;
			} else if (isInBill) {
				// 入库单据
				dateOfOverdue = dateOfOverdueForIn;
			}
			
			// 过期日期
			Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
			// 当前日期
			Date nowDate = new Date();
			// 判断当前日期是否已超过过期日期
			boolean dateOver = nowDate.after(overdueDate);
			
			// The row is listed when the current time is after the date computed from the lead
			// time unit, threshold and expiry date.
			if(dateOver){
				// 将需要重新赋值的字段封装到list中
				Map<String, Object> params = new HashMap<>();
				
				// 到期日期
				String newExpiryDateStr = getDateStr(newExpiryDate);
				// 生产日期
				String newProduceDateStr = getDateStr(newProduceDate);
				
				// The message uses the 1-based row index and the master material's name, and ends
				// with a comma so several rows can be joined.
				String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”。", "ImBillPropChanged_10","scmc-im-formplugin", new Object[0]),rowIndex + 1, materialInvInfo.get("masterid.name"), newExpiryDateStr) + "，";
				alertMsg.append(msg);
				
				// The old date values are null, and deleteEntry is true, so the callback gets
				// enough to remove the row on cancel.
				params.put("newProduceDate", newProduceDateStr);
				// 原生产日期
				params.put("oldProduceDate", null);
				params.put("newExpiryDate", newExpiryDateStr);
				// 原来的到期日期
				params.put("oldExpiryDate", null);
				
				// 取消后的行索引
				params.put("index", rowIndex);
				// 取消后删除当前行
				params.put("deleteEntry", true);
				
				// 保存需要重新赋值的字段信息
				alertMsgList.add(params);
			}
		}
		
		// The dialog is shown only when at least one row is overdue. Its "MaterialLifeDate"
		// callback gets the JSON list of affected rows.
		if (alertMsg.length() > 0) {
			ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", this.getPlugin());
			alertMsg.append(ResManager.loadKDString("即将过期或者已经过期，是否允许录入？", "ImBillPropChanged_11","scmc-im-formplugin", new Object[0]));
			this.getView().showConfirm(ResManager.loadKDString("存在即将过期或者已经过期物料。", "ImBillPropChanged_12","scmc-im-formplugin", new Object[0]), alertMsg.toString(), MessageBoxOptions.OKCancel,
					ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(alertMsgList));
		}
	}
}
