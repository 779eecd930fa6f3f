/*
 * Ends or reverses the initial-stock phase of an inventory organization's warehouses, either one
 * warehouse or every eligible warehouse of the organization. The initExecute overloads validate
 * the organization and the init/uninit flag, run the matching pre-checks (checkWarehose,
 * checkBillAndWarehouse or checkInitBill, or the finished-warehouse lookup), and then call
 * updInitStatus inside a transaction to switch im_warehousesetup rows between initstatus A and B.
 * Each outcome is returned as a JSONObject with isSuccess, errorMessage or successMessage and
 * org/warehouse IDs and names. Once the flag is known, an operation log built by getAppLogInfo is
 * also written through saveApplogInfo. batchInitExecute runs the four-argument initExecute once
 * per organization/warehouse pair and gathers the results.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.QFBuilder;

/**
 * 功能：批量处理 结束初始化 反初始化
 */
public class InitExecHelper {

	/**
	 * Operation-log status codes; the same "0" and "1" values are also passed as literals further
	 * down.
	 */
	public static final String STATUS_FAIL = "0";
	public static final String STATUS_SUCCESS = "1";

	/**
	 * 批量初始化处理
	 * 
	 * @param execId 操作标识
	 *               init|uninit, 结束初始化|反初始化
	 */
	public static JSONArray batchInitExecute(Map<String, List<String>> orgIdWhsIdMap,
			String execId, String executeType) {

		// A null or empty map yields an empty array, not null.
		JSONArray jsonArray = new JSONArray();
		if (CollectionUtils.isEmpty(orgIdWhsIdMap)) {
			return jsonArray;
		}
		for (Map.Entry<String, List<String>> orgIdWhsId : orgIdWhsIdMap.entrySet()) {
			// Keys and warehouse IDs arrive as strings and are parsed with Long.parseLong, so a
			// non-numeric value throws NumberFormatException and ends the whole batch.
			long orgId = Long.parseLong(orgIdWhsId.getKey());
			List<String> whsIdList = orgIdWhsId.getValue();
			for (String whsId : whsIdList) {
				// Business failures come back as error JSON rather than exceptions, so one failing
				// pair does not stop the loop. Example: {"100": ["1", "2"]} produces two result
				// objects, one for (100, 1) and one for (100, 2).
				JSONObject jsonObject = initExecute(orgId, Long.parseLong(whsId), execId, executeType);
				jsonArray.add(jsonObject);
			}
		}
		return jsonArray;
	}

	/**
	 * 初始化处理
	 * 
	 * @param whsId  如果仓库id>0, 则按仓库初始化
	 * @param execId 操作标识
	 *               init|uninit 结束初始化|反初始化
	 */
	public static JSONObject initExecute(long orgId, long whsId, String execId, String executeType) {
		// Collects the result keys isSuccess, errorMessage or successMessage, org and orgname,
		// plus warehouse and warehousename when a warehouse ID is positive.
		JSONObject jsonObject = new JSONObject();

		// The existence check guards the loadSingle below, so dymOrg is expected to be present
		// there. Without a name to report, this failure carries no org keys.
		boolean orgIsExists = QueryServiceHelper.exists("bos_org", orgId);
		if (!orgIsExists) {
			jsonObject.put("errorMessage", ResManager.loadKDString("\u5e93\u5b58\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"InitExecHelper_0", "scmc-im-business", new Object[0]));
			jsonObject.put("isSuccess", Boolean.FALSE);
			return jsonObject;
		}
		// 获取组织的名称
		DynamicObject dymOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		String orgName = dymOrg.getString("name");

		// An empty flag is rejected before getAppLogInfo, which calls execId.equals and would
		// throw on null, so this failure is not logged.
		if (StringUtils.isEmpty(execId)) {
			jsonObject.put("errorMessage", ResManager.loadKDString("\u64cd\u4f5c\u6807\u8bc6\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"InitExecHelper_1", "scmc-im-business", new Object[0]));
			jsonObject.put("isSuccess", Boolean.FALSE);
			jsonObject.put("org", orgId);
			jsonObject.put("orgname", orgName);
			return jsonObject;
		}
		// Stays true unless a pre-check branch fails, in which case the method returns early.
		boolean result = true;
		String errorMessage = "";
		// 记录操作日志记录
		OpLogAppInfo appLogInfo = getAppLogInfo(execId);
		// When executeType is "2" the operation runs per warehouse, so a zero warehouse ID fails
		// here and the failure is logged.
		if (whsId == 0 && "2".equals(executeType)) {
			// 按仓库执行时仓库不能为空
			appLogInfo.setStatus(STATUS_FAIL);
			appLogInfo.setOpDesc(new MultiLangEnumBridge("\u64cd\u4f5c\u5931\u8d25,\u4ed3\u5e93\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"InitExecHelper_2", "scmc-im-business"), new String[0]);
			saveApplogInfo(appLogInfo);
			jsonObject.put("errorMessage", ResManager.loadKDString("\u4ed3\u5e93\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"InitExecHelper_3", "scmc-im-business", new Object[0]));
			jsonObject.put("isSuccess", Boolean.FALSE);
			jsonObject.put("org", orgId);
			jsonObject.put("orgname", orgName);
			return jsonObject;
		}
		// 如果仓库不为空,则校验仓库
		if (whsId > 0 && "2".equals(executeType)) {
			String msg = checkWarehose(orgId, whsId, execId);
			if (StringUtils.isNotEmpty(msg)) {
				errorMessage = String.format(
						ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c%s", "InitExecHelper_4", "scmc-im-business",
								new Object[0]),
						msg);
				appLogInfo.setStatus("0");
				appLogInfo.setOpDesc(
						new MultiLangEnumBridge("\u64cd\u4f5c\u5931\u8d25\uff0c%s", "InitExecHelper_4", "scmc-im-business"),
						new String[] { msg });
				saveApplogInfo(appLogInfo);
				result = false;
				jsonObject.put("errorMessage", errorMessage);
				jsonObject.put("isSuccess", result);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				return jsonObject;
			}
		}
		String successMessage = "";
		// For "init", whsId 0 checks every unfinished warehouse of the organization, while a
		// positive whsId checks only that warehouse's initial stock bills.
		if ("init".equals(execId)) {
			String msg = checkBillAndWarehouse(orgId, whsId);
			if (StringUtils.isNotEmpty(msg)) {
				errorMessage = String.format(
						ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c%s", "InitExecHelper_4", "scmc-im-business",
								new Object[0]),
						msg);
				// 记录操作日志
				appLogInfo.setStatus("0");
				appLogInfo.setOpDesc(
						new MultiLangEnumBridge("\u64cd\u4f5c\u5931\u8d25\uff0c%s", "InitExecHelper_4", "scmc-im-business"),
						new String[] { msg });
				saveApplogInfo(appLogInfo);
				result = false;
				jsonObject.put("errorMessage", errorMessage);
				jsonObject.put("isSuccess", result);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				// 获取仓库的名称及id
				if (whsId > 0) {
					DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
					String whsName = dymWhs == null ? "" : dymWhs.getString("name");
					jsonObject.put("warehouse", whsId);
					jsonObject.put("warehousename", whsName);
				}
				return jsonObject;
			}
			// The success message and log status are prepared here, but the log is saved only
			// after the status update completes without a business exception.
			successMessage = ResManager.loadKDString("\u7ed3\u675f\u521d\u59cb\u5316\u6210\u529f\u3002",
					"InitExecHelper_6", "scmc-im-business", new Object[0]);
			
			// 记入成功日志
			appLogInfo.setStatus("1");
			appLogInfo.setOpDesc(new MultiLangEnumBridge("\u7ed3\u675f\u521d\u59cb\u5316\u6210\u529f\u3002",
					"InitExecHelper_6", "scmc-im-business"), new String[0]);
		} else if ("uninit".equals(execId)) {
			// 反初始化：当前组织不存在已初始化的仓库时操作失败
			Long[] finishInitWarehouseIDs = WarehouseHelper.getAllFinishInitWarehouseIDs(orgId);
			if (CommonUtils.isNull(finishInitWarehouseIDs)) {
				errorMessage = ResManager.loadKDString("\u5f53\u524d\u5e93\u5b58\u7ec4\u7ec7\u4e0d\u5b58\u5728\u5df2\u521d\u59cb\u5316\u7684\u4ed3\u5e93\u3002",
						"InitExecHelper_7", "scmc-im-business", new Object[0]);
				appLogInfo.setStatus("0");
				appLogInfo.setOpDesc(new MultiLangEnumBridge("\u5f53\u524d\u5e93\u5b58\u7ec4\u7ec7\u4e0d\u5b58\u5728\u5df2\u521d\u59cb\u5316\u7684\u4ed3\u5e93\u3002",
						"InitExecHelper_7", "scmc-im-business"), new String[0]);
				saveApplogInfo(appLogInfo);
				result = false;
				jsonObject.put("errorMessage", errorMessage);
				jsonObject.put("isSuccess", result);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				return jsonObject;
			}
			successMessage = ResManager.loadKDString("\u53cd\u521d\u59cb\u5316\u6210\u529f\u3002",
					"InitExecHelper_9", "scmc-im-business", new Object[0]);
			appLogInfo.setStatus("1");
			appLogInfo.setOpDesc(new MultiLangEnumBridge("\u53cd\u521d\u59cb\u5316\u6210\u529f\u3002",
					"InitExecHelper_9", "scmc-im-business"), new String[0]);
		}

		// TX.required wraps the status save. A KDBizException from updInitStatus marks the
		// transaction for rollback and returns an error result without writing the prepared
		// success log. Other exceptions propagate after the handle is closed.
		try (TXHandle h = TX.required("InitExecHelper")) {
			try {
				// 更新初始化状态
				updInitStatus(orgId, whsId, execId);
				
				jsonObject.put("isSuccess", result);
				jsonObject.put("successMessage", successMessage);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				// 获取仓库的名称及id
				if (whsId > 0) {
					DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
					String whsName = dymWhs == null ? "" : dymWhs.getString("name");
					jsonObject.put("warehouse", whsId);
					jsonObject.put("warehousename", whsName);
				}
			} catch (KDBizException ex) {
				h.markRollback();
				jsonObject.put("errorMessage", ex.getMessage());
				jsonObject.put("isSuccess", false);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				return jsonObject;
			}
		}
		// Reached only when the update did not raise a KDBizException, so the logged success
		// matches the saved state.
		saveApplogInfo(appLogInfo);
		return jsonObject;
	}

	/**
	 * 更新仓库设置里的初始化状态
	 */
	public static void updInitStatus(long orgID, long whsId, String execId) {

		// Changed setup rows are gathered and written in a single save call at the end.
		List<DynamicObject> initObjList = new ArrayList<>();
		QFilter qFilter1 = new QFilter("org.id", "=", orgID);
		QFilter qFilter2 = null;
		// 如果仓库有值,则按仓库反初始化或结束初始化
		if (whsId > 0) {
			qFilter2 = new QFilter("warehouse.id", "in", whsId);
			DynamicObject initObj = BusinessDataServiceHelper.loadSingle("im_warehousesetup",
					"id, finishinitdate, initstatus", new QFilter[] { qFilter1, qFilter2 });
			// "init" marks the row B with the current time as the finish date; "uninit" below
			// marks it A and clears the date.
			if (initObj != null && "init".equals(execId)) {
				initObj.set("initstatus", "B");
				initObj.set("finishinitdate", new Date(System.currentTimeMillis()));
				initObjList.add(initObj);
			}
			if (initObj != null && "uninit".equals(execId)) {
				initObj.set("initstatus", "A");
				initObj.set("finishinitdate", null);
				initObjList.add(initObj);
			}

		} else {
			// Organization-wide init loads only rows still in status A, so warehouses that have
			// already finished keep their original finish date.
			if ("init".equals(execId)) {
				// 更新库存组织未结束初始化的仓库数据
				qFilter2 = new QFilter("initstatus", "=", "A");
				DynamicObject[] warehouses = BusinessDataServiceHelper.load("im_warehousesetup",
						"id,warehouse.id,finishinitdate, initstatus", new QFilter[] { qFilter1, qFilter2 });
				if (warehouses != null && warehouses.length > 0) {
					for (DynamicObject wh : warehouses) {
						wh.set("initstatus", "B");
						// Each row gets its own new Date, so timestamps within one batch can
						// differ by milliseconds.
						wh.set("finishinitdate", new Date(System.currentTimeMillis())); // 当前时间为结束初始化日期
						initObjList.add(wh);
					}
				}
			} else {
				// 更新库存组织已结束初始化的仓库数据
				qFilter2 = new QFilter("initstatus", "=", "B");
				DynamicObject[] warehouses = BusinessDataServiceHelper.load("im_warehousesetup",
						"id,warehouse.id,finishinitdate, initstatus", new QFilter[] { qFilter1, qFilter2 });
				if (warehouses != null && warehouses.length > 0) {
					for (DynamicObject wh : warehouses) {
						wh.set("initstatus", "A");
						wh.set("finishinitdate", null); // 清空结束初始化日期
						initObjList.add(wh);
					}
				}
			}

		}
		// Skipped when nothing matched, which makes the call a no-op. The entity type is taken
		// from the first collected row, and all rows come from im_warehousesetup.
		if (!CollectionUtils.isEmpty(initObjList)) {
			SaveServiceHelper.save(((DynamicObject) initObjList.toArray()[0]).getDataEntityType(),
					initObjList.toArray());
		}

	}

	/**
	 * 获取日志信息
	 * 
	 * @param execId 操作标识 init|uninit
	 */
	public static OpLogAppInfo getAppLogInfo(String execId) {
		// Fills only the fields common to all outcomes (business object, app, current user, time);
		// callers set the status and description before saving.
		OpLogAppInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setBizObjID("im_init");
		appLogInfo.setBizAppID("=9Q86DR2P+Q"); // IM
		appLogInfo.setUserID(UserServiceHelper.getCurrentUserId());
		appLogInfo.setOpTime(new Date());
		// Any flag other than "init" is labelled as uninit. A null flag throws here, which is why
		// callers check for empty first.
		if (execId.equals("init")) {
			appLogInfo.setOpName("init", new MultiLangEnumBridge("\u7ed3\u675f\u521d\u59cb\u5316", "InitExecHelper_10", "scmc-im-business"));
		} else {
			appLogInfo.setOpName("uninit", new MultiLangEnumBridge("\u53cd\u521d\u59cb\u5316", "InitExecHelper_11", "scmc-im-business"));
		}
		return appLogInfo;
	}

	/**
	 * 记录日志信息
	 * 
	 * @param opDescription 记录描述
	 */
	public static void saveApplogInfo(AppLogInfo appLogInfo, String opDescription) {
		// Sets a plain-text description before writing the log, unlike the single-argument
		// overload, which writes the record as the caller left it.
		appLogInfo.setOpDescription(opDescription);
		ILogService service = ServiceFactory.getService(ILogService.class);
		service.addLog(appLogInfo);
	}

	public static void saveApplogInfo(AppLogInfo appLogInfo) {
		// Looks up the log service on every call and hands it the record.
		ILogService service = ServiceFactory.getService(ILogService.class);
		service.addLog(appLogInfo);
	}

	/**
	 * 校验仓库
	 * 
	 * @param whsId   仓库
	 * @param execId  init|uninit 结束初始化|反初始化
	 */
	public static String checkWarehose(long orgId, long whsId, String execId) {
		// 获取仓库及组织的名称
		DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
		// Both names are needed for the error-code messages below.
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		// If the organization or warehouse cannot be loaded, or the flag is empty, no check runs
		// and null is returned, which callers treat as passing.
		if (org != null && dymWhs != null && !StringUtils.isEmpty(execId)) {
			String whsName = dymWhs.getString("name");
			String orgName = org.getString("name");
			if ("init".equals(execId)) { // 结束初始化
				// 该仓库在库存组织中未维护
				if (!isExistInWHSetUp(dymWhs, orgId)) {
					return CommonUtils.getCodeErrorMessage(
							new InvBillErrorCode().getERROR_WAREHOUSESET_NOTEXIT(),
									new Object[] { orgName, whsName });
				}
				// 该库存组织的仓库已结束初始化
				boolean isFinish = WarehouseHelper.isFinishInit(orgId, Long.valueOf(dymWhs.getPkValue().toString()));
				if (isFinish) {
					return CommonUtils.getCodeErrorMessage(
							new InvBillErrorCode().getERROR_WAREHOUSE_INIT(),
									new Object[] { orgName, whsName });
				}
			} else if ("uninit".equals(execId)) { // 反初始化
				// 该库存组织的仓库未结束初始化
				boolean isFinish = WarehouseHelper.isFinishInit(orgId, Long.valueOf(dymWhs.getPkValue().toString()));
				// Uninit is allowed only for a warehouse that has already finished initialization.
				if (!isFinish) {
					return CommonUtils.getCodeErrorMessage(
							new InvBillErrorCode().getERROR_WAREHOUSE_UNINIT(),
							new Object[] { orgName, whsName });
				}
			}
		}
		// null means every check for the given flag passed.
		return null;
	}

	/**
	 * 判断该库存组织的仓库是否在仓库设置中维护
	 */
	public static boolean isExistInWHSetUp(DynamicObject dymWhs, long invOrgID) {
		// Matches setup rows by organization and warehouse primary key; only their existence
		// matters.
		QFilter filters = new QFilter("org", "=", invOrgID);
		filters.and(new QFilter("warehouse", "=", dymWhs.getPkValue()));
		return QueryServiceHelper.exists("im_warehousesetup", new QFilter[] { filters });

	}
	/**
	 * 校验仓库及单据
	 * @param orgID 库存组织
	 * @param whsId 仓库
	 */
	public static String checkBillAndWarehouse(long orgID, long whsId) {
		// Builds a filter on initial stock bills for the organization, narrowed by warehouse
		// below.
		QFBuilder accBuilder4Check = new QFBuilder();
		accBuilder4Check.add("org", "=", orgID);
		// whsId 0 means the whole organization. If no warehouse is still unfinished there is
		// nothing to close, so an error is returned. Example: warehouses 1 (A) and 2 (B) give the
		// filter warehouse in [1].
		if (whsId == 0) {
			Long[] unFinishInitWarehouseIDs = WarehouseHelper.getAllUnFinishInitWarehouseIDs(orgID);
			if (CommonUtils.isNull(unFinishInitWarehouseIDs)) {
				return ResManager.loadKDString("\u8be5\u5e93\u5b58\u7ec4\u7ec7\u65e0\u672a\u521d\u59cb\u5316\u4ed3\u5e93\u3002",
						"InitExecHelper_12", "scmc-im-business", new Object[0]);
			}
			accBuilder4Check.add("billentry.warehouse", "in", unFinishInitWarehouseIDs);
		} else {
			accBuilder4Check.add("billentry.warehouse", "=", whsId);
		}
		// 过滤未审核的初始库存单
		accBuilder4Check.add("billstatus", "!=", "C");
		if (QueryServiceHelper.exists("im_initbill", accBuilder4Check.toArray())) {
			return ResManager.loadKDString("\u5b58\u5728\u672a\u5ba1\u6838\u7684\u521d\u59cb\u5e93\u5b58\u5355\u3002", "InitExecHelper_13",
					"scmc-im-business",
					new Object[0]);
		}
		return null;
	}
	
	/**
	 * 校验初始库存单
	 * @param orgID  库存组织
	 */
	public static String checkInitBill(long orgID) {
		// Works like the organization-wide path of checkBillAndWarehouse but reports which
		// warehouses hold blocking bills rather than only that one exists.
		QFBuilder accBuilder4Check = new QFBuilder();
		accBuilder4Check.add("org", "=", orgID);
		Long[] unFinishInitWarehouseIDs = WarehouseHelper.getAllUnFinishInitWarehouseIDs(orgID);
		if (CommonUtils.isNull(unFinishInitWarehouseIDs)) {
			return ResManager.loadKDString("\u8be5\u5e93\u5b58\u7ec4\u7ec7\u65e0\u672a\u521d\u59cb\u5316\u4ed3\u5e93\u3002",
					"InitExecHelper_12", "scmc-im-business", new Object[0]);
		}
		accBuilder4Check.add("billentry.warehouse", "in", unFinishInitWarehouseIDs);
		// 过滤未审核的初始库存单
		accBuilder4Check.add("billstatus", "!=", "C");
		// The set removes duplicate names when several bill entries share a warehouse; the joined
		// order follows HashSet iteration and is not fixed.
		Set<String> wareHouseNames = new HashSet<>(64);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(InitExecHelper.class.getName(), "im_initbill",
				"billentry.warehouse.name", accBuilder4Check.toArray(), null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				String name = next.getString("billentry.warehouse.name");
				wareHouseNames.add(name);
			}
		}
		// No non-C bills on unfinished warehouses means the check passes.
		if (wareHouseNames.isEmpty()) {
			return null;
		}
		// 格式化错误信息
		StringBuilder nameBuilder = new StringBuilder();
		for (String wareHouseName : wareHouseNames) {
			nameBuilder.append(wareHouseName);
			nameBuilder.append(",");
		}
		String msg = nameBuilder.toString();
		if (msg.length() == 0) {
			return null;
		}
		// Drops the trailing separator: names {"W1", "W2"} build "W1,W2," and become "W1,W2"
		// before they are placed into the message.
		msg = msg.substring(0, msg.lastIndexOf(","));
		return String.format(ResManager.loadKDString("\u4ed3\u5e93\u201c%s\u201d\u5b58\u5728\u672a\u5ba1\u6838\u7684\u521d\u59cb\u5e93\u5b58\u5355\u3002", "InitExecHelper_14",
				"scmc-im-business",
				new Object[0]), msg);
	}
	/**
	 * Has no executeType, so there is no warehouse validation step. Init always runs the
	 * organization-wide checkInitBill even when whsId is positive, while updInitStatus still
	 * limits the update to that warehouse.
	 */
	public static JSONObject initExecute(long orgId, long whsId, String execId) {
		JSONObject jsonObject = new JSONObject();

		boolean orgIsExists = QueryServiceHelper.exists("bos_org", orgId);
		if (!orgIsExists) {
			jsonObject.put("errorMessage", ResManager.loadKDString("\u5e93\u5b58\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"InitExecHelper_0", "scmc-im-business", new Object[0]));
			jsonObject.put("isSuccess", Boolean.FALSE);
			return jsonObject;
		}
		// 获取组织的名称
		DynamicObject dymOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		String orgName = dymOrg.getString("name");

		if (StringUtils.isEmpty(execId)) {
			jsonObject.put("errorMessage", ResManager.loadKDString("\u64cd\u4f5c\u6807\u8bc6\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"InitExecHelper_1", "scmc-im-business", new Object[0]));
			jsonObject.put("isSuccess", Boolean.FALSE);
			jsonObject.put("org", orgId);
			jsonObject.put("orgname", orgName);
			return jsonObject;
		}
		boolean result = true;
		String errorMessage = "";
		// 记录操作日志记录
		OpLogAppInfo appLogInfo = getAppLogInfo(execId);
		String successMessage = "";

		if ("init".equals(execId)) {
			// A non-empty message names the warehouses with blocking bills and is wrapped in the
			// generic failure format.
			String msg = checkInitBill(orgId);
			if (StringUtils.isNotEmpty(msg)) {
				errorMessage = String.format(
						ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c%s", "InitExecHelper_4", "scmc-im-business",
								new Object[0]),
						msg);
				appLogInfo.setOpDesc(
						new MultiLangEnumBridge("\u64cd\u4f5c\u5931\u8d25\uff0c%s", "InitExecHelper_4", "scmc-im-business"),
						new String[] { msg });
				// 失败日志
				appLogInfo.setStatus("0");
				// 记录日志
				saveApplogInfo(appLogInfo);
				result = false;

				jsonObject.put("errorMessage", errorMessage);
				jsonObject.put("isSuccess", result);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				// 获取仓库的名称及id
				if (whsId > 0) {
					DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
					String whsName = dymWhs == null ? "" : dymWhs.getString("name");
					jsonObject.put("warehouse", whsId);
					jsonObject.put("warehousename", whsName);
				}
				return jsonObject;
			}
			appLogInfo.setStatus("1");
			appLogInfo.setOpDesc(new MultiLangEnumBridge("\u7ed3\u675f\u521d\u59cb\u5316\u6210\u529f\u3002", "InitExecHelper_6", "scmc-im-business"),
					new String[0]);
			successMessage = ResManager.loadKDString("\u7ed3\u675f\u521d\u59cb\u5316\u6210\u529f\u3002",
					"InitExecHelper_6", "scmc-im-business", new Object[0]);
		} else if ("uninit".equals(execId)) {
			// 反初始化：当前组织不存在已初始化的仓库时操作失败
			Long[] finishInitWarehouseIDs = WarehouseHelper.getAllFinishInitWarehouseIDs(orgId);
			// As in the other overload, uninit needs at least one finished warehouse anywhere in
			// the organization.
			if (CommonUtils.isNull(finishInitWarehouseIDs)) {
				errorMessage = ResManager.loadKDString("\u5f53\u524d\u5e93\u5b58\u7ec4\u7ec7\u4e0d\u5b58\u5728\u5df2\u521d\u59cb\u5316\u7684\u4ed3\u5e93\u3002",
						"InitExecHelper_7", "scmc-im-business", new Object[0]);
				appLogInfo.setStatus("0");
				appLogInfo.setOpDesc(new MultiLangEnumBridge("\u5f53\u524d\u5e93\u5b58\u7ec4\u7ec7\u4e0d\u5b58\u5728\u5df2\u521d\u59cb\u5316\u7684\u4ed3\u5e93\u3002",
						"InitExecHelper_7", "scmc-im-business"), new String[0]);
				saveApplogInfo(appLogInfo);
				result = false;
				jsonObject.put("errorMessage", errorMessage);
				jsonObject.put("isSuccess", result);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				return jsonObject;
			}
			appLogInfo.setStatus("1");
			appLogInfo.setOpDesc(new MultiLangEnumBridge("\u53cd\u521d\u59cb\u5316\u6210\u529f\u3002", "InitExecHelper_9", "scmc-im-business"),
					new String[0]);
			successMessage = ResManager.loadKDString("\u53cd\u521d\u59cb\u5316\u6210\u529f\u3002",
					"InitExecHelper_9", "scmc-im-business", new Object[0]);
		}

		// Same transaction handling as the four-argument version: a KDBizException rolls back the
		// update and skips the success log.
		try (TXHandle h = TX.required("InitExecHelper")) {
			try {
				// 更新初始化状态
				updInitStatus(orgId, whsId, execId);
				
				jsonObject.put("isSuccess", result);
				jsonObject.put("successMessage", successMessage);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				// 获取仓库的名称及id
				if (whsId > 0) {
					DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
					String whsName = dymWhs == null ? "" : dymWhs.getString("name");
					jsonObject.put("warehouse", whsId);
					jsonObject.put("warehousename", whsName);
				}
			} catch (KDBizException ex) {
				h.markRollback();
				jsonObject.put("errorMessage", ex.getMessage());
				jsonObject.put("isSuccess", false);
				jsonObject.put("org", orgId);
				jsonObject.put("orgname", orgName);
				return jsonObject;
			}
		}
		// The success log is written only after the transaction scope closes without a business
		// exception.
		saveApplogInfo(appLogInfo);
		return jsonObject;
	}
}
