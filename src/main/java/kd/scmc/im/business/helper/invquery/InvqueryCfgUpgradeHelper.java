/*
 * Builds or refreshes inventory-query configuration records (im_invqueryconf) from the
 * "scmcinvquery" operations declared in bill metadata. syncAllMetadataCfg lists the non-template
 * bill forms, minus a fixed exclusion list, and passes each to syncMetadataCfg. When asked,
 * syncMetadataCfg first requires the operation to be reachable from a visible toolbar item, then
 * hands the operation's JSON parameter to genInvQueryCfgFromMeta. That method parses the JSON into
 * field mappings and settings, derives the single bill entry, and either updates the existing
 * config or creates a new one. In both cases setHeadParam fills the head, setFieldMap rebuilds the
 * mapping rows, and the record is saved at once.
 */
package kd.scmc.im.business.helper.invquery;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.InvqueryCfgConst;

public class InvqueryCfgUpgradeHelper {

	protected static final Log logger = LogFactory.getLog(InvqueryCfgUpgradeHelper.class);
	private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
	/**
	 * 不参与同步的单据
	 */
	private static final String DISABLE_METALIST = " ('im_deficitbill','im_lotadjust','im_purreturnbill','im_salreturnbill','im_statusadjust','im_surplusbill','im_typeadjust') ";

	/**
	 * Inventory columns that setFieldMap always drops, even when their mapping is flagged for
	 * query, update or match.
	 */
	private static final List<String> DISABLE_COLS = Arrays
			.asList(new String[]{"updatetime", "materialname", "lot", "unit3rd", "qty3rd", "lockqty3rd", "avbqty3rd"});

	/**
	 * 同步所有单据的元数据配置
	 */
	public static void syncAllMetadataCfg() {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Only bill form models that are not templates are read, ordered by id so each run visits
		// bills in the same order; the excluded ids are the same as those in DISABLE_METALIST.
		sqlBuilder.append("select t.fid as billtype from t_meta_mainentityinfo t ")
				.append("where t.fmodeltype = 'BillFormModel' ")
				.append("and t.fistemplate = '0' ")
				.append("and t.fid not in")
				.append(" ('im_deficitbill','im_lotadjust','im_purreturnbill','im_salreturnbill','im_statusadjust','im_surplusbill','im_typeadjust') ")
				.append("order by t.fid");
		// The DataSet is closed when the loop ends; an exception raised while syncing one bill,
		// such as a mapping with several entries, ends the run for every later bill.
		try (DataSet allBillsDataset = DB.queryDataSet(InvqueryCfgUpgradeHelper.class.getName(),
				DBRoute.meta, sqlBuilder)) {
			for (Row row : allBillsDataset) {
				String billtype = row.getString("billtype");
				// Passing true means a bill whose inventory-query operation has no visible toolbar
				// button or dropdown item gets no config.
				syncMetadataCfg(billtype, true);
			}
		}
	}

	/**
	 * 同步指定单据的元数据配置
	 * 
	 * @param billtype
	 * @param checkItemApFlag
	 */
	public static void syncMetadataCfg(String billtype, boolean checkItemApFlag) {

		List<Map<String, Object>> operateList = EntityMetadataCache.getDataEntityOperate(billtype);
		for (Map<String, Object> operateMap : operateList) {
			// Only scmcinvquery operations are synced; a bill with several such operations gets
			// one config per operation key.
			if ("scmcinvquery".equals(operateMap.get("type"))) {
				String key = null;
				String operatekey = (String) operateMap.get("key");
				boolean findItemFlag = false;
				if (checkItemApFlag) {
					// The form metadata is bound to its entity metadata so that getItems returns
					// the runtime controls that are searched below.
					MainEntityType mainType = EntityMetadataCache.getDataEntityType(billtype);
					// 获取单据表单元数据
					FormMetadata formMeta = (FormMetadata) MetadataDao
							.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form),
									MetaCategory.Form);

					EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
							.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
					formMeta.bindEntityMetadata(entityMetadata);
					// 获取表单元数据的所有ap
					List<ControlAp<?>> aps = formMeta.getItems();
					for (ControlAp<?> ap : aps) {
						// This check leaves the outer loop after a dropdown match, because the
						// inner break only exits the dropdown loop.
						if (findItemFlag) {
							break;
						}
						if (ap instanceof BarItemAp) {
							BarItemAp barItemAp = (BarItemAp) ap;
							// A hidden bar item is skipped together with all its dropdown items,
							// so an operation reachable only through it counts as not found.
							if (barItemAp.isHidden()) {
								continue;
							}
							if (operatekey.equals(barItemAp.getOperationKey())) {
								key = barItemAp.getKey();
								findItemFlag = true;
								break;
							}
							List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
							if (dropdownItems != null) {
								for (DropdownItem dropdownItem : dropdownItems) {
									if (operatekey.equals(dropdownItem.getOperationKey())) {
										key = dropdownItem.getKey();
										findItemFlag = true;
										break;
									}
								}
							}
						}
					}
				} else {
					// Without the toolbar check every scmcinvquery operation is synced and key
					// stays null; key is only used in the log line below.
					findItemFlag = true;
				}

				if (findItemFlag) {
					logger.info("InvqueryCfgSync.syncMetadataCfg:" + billtype + "|key:" + key + "|operatekey:" + operatekey);
					// The operation's "parameter" entry is itself a map, and its own "parameter"
					// entry holds the JSON string with the query settings.
					Map<String, Object> mapParam = (Map<String, Object>) operateMap.get("parameter");
					genInvQueryCfgFromMeta(billtype, operatekey, (String) mapParam.get("parameter"));
				}
			}
		}
	}

	/**
	 * 根据元数据配置，生成配置的库存查询配置表
	 * 
	 * @param billtype
	 */
	private static void genInvQueryCfgFromMeta(String billtype, String operatekey, String paramValue) {
		// A blank parameter means the operation has no query settings, so no config is created or
		// changed.
		if (StringUtils.isBlank(paramValue)) {
			return;
		}
		// The JSON is expected to carry a "fielddata" list of field mappings and a "settingparam"
		// map of head settings.
		Map<String, Object> mapParam = (Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class);

		List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>) mapParam.get("fielddata");

		Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billtype);
		// 判断分录是否是只配置了一个数据实体
		String entrytype = getBillEntryFromFieldmaps(billtype, fieldMaps);
		// When no mapping uses a dotted bill key, no entry can be derived, so the bill is only
		// logged and skipped.
		if (entrytype == null) {
			logger.info(String.format(ResManager.loadKDString("元数据%s的库存查询字段映射没有配置分录字段。", "InvqueryCfgUpgradeHelper_0",
					"scmc-im-business", new Object[0]), billtype));
			return;
		}

		// Matches only an enabled, non-preset config for this bill and operation, so preset
		// configs are never overwritten here.
		DynamicObject cfg = InvqueryHelper.getInvQueryCfg(billtype, operatekey);
		if (cfg == null) {
			addcfg(operatekey, billtype, entrytype, settingParam, fieldMaps, mainEntityType);
		} else {
			// 更新配置表
			updatecfg(cfg, billtype, entrytype, settingParam, fieldMaps, mainEntityType);
		}
	}

	/**
	 * Takes the second-to-last segment of each dotted bill key as the entry:
	 * "entryentity.material" gives "entryentity", and "a.b.c" gives "b". Keys without a dot are
	 * head fields and are ignored. Returns null when the list is empty or has only head fields,
	 * and throws as soon as two keys name different entries.
	 */
	private static String getBillEntryFromFieldmaps(String billtype, List<Map<String, Object>> fieldMaps) {
		if (fieldMaps == null || fieldMaps.isEmpty()) {
			return null;
		}
		String entrytype = null;
		for (Map<String, Object> field : fieldMaps) {
			String curkey = (String) field.get(KEY_CURRENTMETADATAKEY);
			if (curkey == null || curkey.indexOf('.') == -1) {
				continue;
			}
			String[] curkeys = curkey.split("\\.");
			String curentrytype = curkeys[curkeys.length - 2];
			if (entrytype == null) {
				entrytype = curentrytype;
			} else if (!entrytype.equals(curentrytype)) {
				throw new KDBizException(String.format(ResManager.loadKDString("元数据%s的库存查询字段映射配置了多个不同分录字段,请先修改。",
						"InvqueryCfgUpgradeHelper_1", "scmc-im-business", new Object[0]), billtype));
			}
		}
		return entrytype;
	}

	/**
	 * 新增配置
	 * 
	 * @param operatekey
	 * @param billtype
	 * @param entrytype
	 * @param settingParam
	 * @param fieldMaps
	 * @param mainEntityType
	 */
	private static void addcfg(String operatekey, String billtype, String entrytype, Map<String, Object> settingParam,
			List<Map<String, Object>> fieldMaps, MainEntityType mainEntityType) {
		// The generated id serves as both id and masterid, and the generated code serves as both
		// number and name; a new config starts enabled with status and usetype "A".
		DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("im_invqueryconf");
		String cfgnum = getCfgNum(billtype);
		Long id = getId("t_im_invqueryconf");
		cfg.set("id", id);
		cfg.set("masterid", id);
		cfg.set("number", cfgnum);
		cfg.set("name", cfgnum);
		cfg.set("enable", "1");
		cfg.set("status", "A");
		cfg.set("number", cfgnum);
		cfg.set("srcbillobj", billtype);
		cfg.set("operatekey", operatekey);
		cfg.set("usetype", "A");
		setHeadParam(cfg, billtype, entrytype, settingParam, mainEntityType);

		setFieldMap(cfg, fieldMaps, mainEntityType);

		SaveServiceHelper.save(new DynamicObject[]{cfg});
	}

	/**
	 * 更新配置
	 * 
	 * @param cfg
	 * @param billtype
	 * @param entrytype
	 * @param settingParam
	 * @param fieldMaps
	 * @param mainEntityType
	 */
	private static void updatecfg(DynamicObject cfg, String billtype, String entrytype,
			Map<String, Object> settingParam, List<Map<String, Object>> fieldMaps, MainEntityType mainEntityType) {
		setHeadParam(cfg, billtype, entrytype, settingParam, mainEntityType);
		setFieldMap(cfg, fieldMaps, mainEntityType);
		SaveServiceHelper.save(new DynamicObject[]{cfg});
	}

	/**
	 * 获取id
	 * 
	 * @param tablename
	 * @return
	 */
	private static long getId(String tablename) {
		return DB.genLongId(tablename);
	}

	/**
	 * Tries numbers in order until one is unused, at one query per try. For billtype "im_x" it
	 * tries "IM_X_U1"; if that exists it tries "IM_X_U2", and so on.
	 */
	private static String getCfgNum(String billtype) {
		String cfgnumPre = new StringBuilder(billtype.toUpperCase()).append("_U").toString();
		int flownum = 1;
		while (true) {
			String cfgnum = new StringBuilder(cfgnumPre).append(flownum).toString();
			if (!QueryServiceHelper.exists("im_invqueryconf",
					new QFilter("number", "=", cfgnum).toArray())) {
				return cfgnum;
			}
			flownum++;
		}
	}

	private static void setHeadParam(DynamicObject cfg, String billtype, String entrytype,
			Map<String, Object> settingParam, MainEntityType mainEntityType) {
		cfg.set("srcbillentry", entrytype);
		// The entry display name is set only when the entry key resolves in the bill entity;
		// otherwise an updated config keeps its previous name.
		EntityType entrytypeObj = (EntityType) mainEntityType.getAllEntities().get(entrytype);

		if (entrytypeObj != null) {
			String entryname = entrytypeObj.getDisplayName().getLocaleValue();
			cfg.set("srcbillentryname", entryname);
		}

		// 返回表处理类型
		cfg.set("returntype", settingParam.get("returntype"));

		cfg.set("dealtype", settingParam.get("dealtype"));

		// 再查询数量取值方式
		cfg.set("qtyrule", settingParam.get("qtyrule"));

		// 分析数量字段标识
		cfg.set("proqtyfield", settingParam.get("proqtyfield"));

		// 操作ID
		cfg.set("actionid", settingParam.get("actionid"));

		// 走新的返回字段处理
		cfg.set("newdeal", (Boolean) settingParam.get("newdeal"));

		// 分录不更新字段标识
		cfg.set("entrynoupdatefieldkey", settingParam.get("entrynoupdatefieldkey"));

		// 自定义处理插件名称
		cfg.set("pluginname", settingParam.get("pluginname"));
		// 自定义库存查询插件名称
		cfg.set("filterpluginname", settingParam.get("filterpluginname"));

		// Each sync resets the shortage handling to "popconfirm" and saveshortagerow to false,
		// overwriting whatever an existing config held.
		cfg.set("matchshortage", "popconfirm");
		cfg.set("saveshortagerow", Boolean.FALSE);
	}

	private static void setFieldMap(DynamicObject cfg, List<Map<String, Object>> fieldMaps,
			MainEntityType mainEntityType) {

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
		// Rows are rebuilt from scratch on each sync, so manual edits to the mapping rows of a
		// synced config are replaced.
		entries.clear();

		int seq = 1;
		for (Map<String, Object> fieldMap : fieldMaps) {
			// These unboxing casts require "qfilter", "update" and "match" to be present as
			// booleans in every mapping.
			boolean qfilterflag = (boolean) fieldMap.get("qfilter");
			boolean updateflag = (boolean) fieldMap.get("update");
			boolean matchflag = (boolean) fieldMap.get("match");

			String billkey = (String) fieldMap.get(KEY_CURRENTMETADATAKEY);
			// A head-level bill key (no dot) can still act as a query condition, but it can never
			// be updated or matched.
			if (billkey != null && !billkey.contains(".")) {
				updateflag = false;
				matchflag = false;
			}

			String metakey = (String) fieldMap.get("metadatakey");
			// 物料字段默认查询、更新、匹配
			if ("material".equals(metakey)) {
				qfilterflag = true;
				updateflag = true;
				matchflag = true;
			} else if (InvqueryCfgConst.ALLQTYFIELDS.contains(metakey)) {// 数量默认不查询
				qfilterflag = false;
			}
			// A mapping is dropped when all three flags end up false or it has no bill key.
			if ((!qfilterflag && !updateflag && !matchflag) || !StringUtils.isNotBlank(billkey)) {
				continue;
			}
			if (DISABLE_COLS.contains(metakey)) {
				continue;
			}

			DynamicObject entry = entries.addNew();
			// seq increases only after a row is added, so kept rows are numbered 1..n without
			// gaps.
			entry.set("seq", seq);

			entry.set("invacccolno", fieldMap.get("metadata"));
			entry.set("invacccol", metakey);

			// The readable column name is derived from the bill metadata, while srcbillcol keeps
			// the raw key.
			entry.set("srcbillcolno", getSrcBillColName(mainEntityType, billkey));
			entry.set("srcbillcol", billkey);

			entry.set("qfilter", qfilterflag);
			entry.set("update", updateflag);
			entry.set("match", matchflag);

			// 设置默认排序
			entry.set("returnorder", InvqueryHelper.getDefaultReturnOrder(metakey));

			// 设置组织、物料必录
			if ("org".equals(metakey) || "material".equals(metakey)) {
				// Org and material rows are always marked mandatory.
				entry.set("fieldmustinput", true);
			}

			seq++;
		}
	}

	/**
	 * 获取单据对应的列名称
	 * 
	 * @param mainEntityType
	 * @param billkey
	 * @return
	 */
	private static String getSrcBillColName(MainEntityType mainEntityType, String billkey) {
		// A single-segment key yields the field's display name. For "entryentity.material" the
		// result is the entry's display name, a dot, then the field's display name. Every segment
		// before the last is looked up as an entity, and the last as a field.
		Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		String[] billkeys = billkey.split("\\.");
		if (billkeys.length == 1) {
			return allFields.get(billkey).getDisplayName().getLocaleValue();
		}
		StringBuilder srcBillColNameBuilder = new StringBuilder();
		for (int i = 0; i < billkeys.length - 1; i++) {
			srcBillColNameBuilder.append(allEntities.get(billkeys[i]).getDisplayName().getLocaleValue()).append('.');
		}
		srcBillColNameBuilder
				.append(allFields.get(billkeys[billkeys.length - 1]).getDisplayName().getLocaleValue());
		return srcBillColNameBuilder.toString();
	}

}
