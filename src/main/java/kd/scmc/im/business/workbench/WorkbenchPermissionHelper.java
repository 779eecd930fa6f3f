/*
 * Decides whether the current user holds a permission item over a set of bills of one entity.
 * checkPermission reads the entity's permission dimension and main-org fields. It then queries
 * each bill's id and dimension organisation values and builds one CheckDimObjParam per bill. When
 * it gets any parameters it delegates to doPermissionBatch; otherwise it calls doPermission with
 * dimension id 0. Both helpers take the user from RequestContext and ask PermissionService.
 */
package kd.scmc.im.business.workbench;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.service.ServiceFactory;

/**
 * 工作台：权限校验帮助类
 */
public class WorkbenchPermissionHelper {
    private static final Log logger = LogFactory.getLog(WorkbenchPermissionHelper.class);

    /**
     * 根据业务实体权限控制类型，进行权限校验
     * 
     * @param mainEntityType 业务实体
     * @param pkIds 需要校验的单据PK集
     * @param permissionItemId 权限项
     * @return 是否有权限
     */
    public static boolean checkPermission(MainEntityType mainEntityType, Set<Object> pkIds, String permissionItemId) {
        PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
        String dimType = permissionControlType.getDimension();
        String dimFldKey = permissionControlType.getDataDimensionField();
        String dimAssitFldKey = permissionControlType.getDataAssistDimensionField();
        String realEntityId = mainEntityType.getName();
        String appId = mainEntityType.getAppId();
        // A configured dimension field that the entity does not have is dropped, so the query
        // below never selects a missing property.
        if (StringUtils.isNotBlank(dimFldKey) && mainEntityType.findProperty(dimFldKey) == null) {
            dimFldKey = null;
        }
        if (StringUtils.isNotBlank(dimAssitFldKey) && mainEntityType.findProperty(dimAssitFldKey) == null) {
            dimAssitFldKey = null;
        }

        // Any dimension type with a blank field is forced to DIM_ORG and falls back to the
        // entity's main org. Example: field blank, main org "org" gives dimFldKey "org". If the
        // main org is also blank, the field stays blank and the entity-level check at the end runs
        // instead.
        if (StringUtils.equalsIgnoreCase(dimType, "DIM_ORG")
            || StringUtils.isBlank(dimFldKey)) {
            dimType = "DIM_ORG";
            if (StringUtils.isNotBlank(mainEntityType.getMainOrg())) {
                dimFldKey = mainEntityType.getMainOrg();
            }
        }

        // The per-bill check runs only for a real dimension with a usable field. DIM_NULL, or no
        // field, goes to the single entity-level check.
        if (!StringUtils.equalsIgnoreCase(dimType, "DIM_NULL")
            && !StringUtils.isBlank(dimFldKey)) {
            // 按维度字段查询单据，构造维度权限参数
            QFilter[] filters = new QFilter[1];
            // A single id uses "=", and several ids use "in" with the id array.
            if (pkIds.size() == 1) {
                filters[0] = new QFilter("id", "=", pkIds.iterator().next());
            } else {
                filters[0] = new QFilter("id", "in", pkIds.toArray());
            }
            String entityName = mainEntityType.getName();
            String selectFields = "id";
            if (StringUtils.isNotBlank(dimFldKey)) {
                selectFields += "," + dimFldKey;
            }
            // The assist field is selected only when it differs from the main dimension field, so
            // the same column is never selected twice.
            if (dimAssitFldKey != null && StringUtils.isNotBlank(dimAssitFldKey)
                && !dimAssitFldKey.equals(dimFldKey)) {
                selectFields += "," + dimAssitFldKey;
            }
            String orderBys = null;
            ORM orm = ORM.create();
            List<CheckDimObjParam> dimObjParamList = new ArrayList<>();
            // try-with-resources closes the DataSet after the rows are copied into a plain
            // collection.
            try (DataSet ds = orm.queryDataSet(entityName, entityName, selectFields, filters, orderBys)) {
                DynamicObjectCollection objs = orm.toPlainDynamicObjectCollection(ds);
                CheckDimObjParam dimObjParam;
                for (DynamicObject obj : objs) {
                    dimObjParam = new CheckDimObjParam();
                    if (StringUtils.isNotBlank(dimFldKey)) {
                        dimObjParam.setDimensionOrg(obj.getLong(dimFldKey));
                        dimObjParam.setId(obj.get("id"));
                    }
                    if (dimAssitFldKey != null && StringUtils.isNotBlank(dimAssitFldKey)
                        && !dimAssitFldKey.equals(dimFldKey)) {
                        dimObjParam.setAssistDimensionOrg(obj.getLong(dimAssitFldKey));
                    }
                    // Only parameters that carry a dimension organisation are sent to the batch
                    // check.
                    if (dimObjParam.getDimensionOrg() != null) {
                        dimObjParamList.add(dimObjParam);
                    }
                }
            }
            if (!dimObjParamList.isEmpty()) {
                return doPermissionBatch(permissionItemId, dimObjParamList, mainEntityType);
            } else {
                // When the query returned no usable rows, the check falls back to the entity level
                // with dimId 0 and the resolved dimension type.
                return doPermission(realEntityId, appId, permissionItemId, 0L, dimType);
            }
        } else {
            // A null type with dimId 0 is resolved to DIM_NULL inside doPermission.
            return doPermission(realEntityId, appId, permissionItemId, 0L, null);
        }
    }

    /**
     * 批量权限验证方法
     * 
     * @param permissionItemId 权限项
     * @param dimObjParamList 业务数据维度实参列表
     * @param mainEntityType entityMetadata
     * @return 是否具有权限
     */
    public static boolean doPermissionBatch(String permissionItemId,
        List<CheckDimObjParam> dimObjParamList, MainEntityType mainEntityType) {

        // The copy is taken because the original list is handed to the service, and the copy is
        // changed by removeAll below.
        List<CheckDimObjParam> tempDimObjParamList = new ArrayList<>(dimObjParamList);
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        String appId = mainEntityType.getAppId();
        List<CheckDimObjParam> checkList =
            permissionService.checkPermissionBatch(userId, appId, mainEntityType.getName(), permissionItemId,
                dimObjParamList);
        // For a query entity, a bill fails only if its id appears among the returned entries and
        // in none of the other entries. Example: ids {1,2} with entry 2 returned leaves pkIds {2},
        // so the result is false. A null result keeps every id and also gives false.
        if ((Object) mainEntityType instanceof QueryEntityType) {
            Set<Object> pkIds = new HashSet<>(8);
            for (CheckDimObjParam tempParam : tempDimObjParamList) {
                Object pkId = tempParam.getId();
                pkIds.add(pkId);
            }
            if (checkList != null) {
                int checkListCount = checkList.size();
                if (checkListCount == 0) {
                    return true;
                }
                // removeAll matches entries by CheckDimObjParam.equals, so the ids left in the
                // copy are those of entries the service did not return.
                tempDimObjParamList.removeAll(checkList);
                for (CheckDimObjParam tempParam : tempDimObjParamList) {
                    Object pkId = tempParam.getId();
                    pkIds.remove(pkId);
                }
            }
            if (pkIds.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } else {
            // For other entities, access is granted only when the service returns a non-null,
            // empty list. Any returned entry, or null, means no permission.
            if (checkList == null || !checkList.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单个权限校验
     * 
     * @param dimType 维度类型，为空时根据dimId判断
     * @return 是否具有权限
     */
    public static boolean doPermission(String realEntityId, String bizAppId, String permissionItemId, long dimId,
        String dimType) {
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);

        // A blank dimType is resolved from dimId: 0 gives DIM_NULL and any other value gives
        // DIM_ORG. checkPermission always passes 0 here.
        String dimensionType = "";
        if (StringUtils.isEmpty(dimType)) {
            if (Objects.equals(0L, dimId)) {
                dimensionType = "DIM_NULL";
            } else {
                dimensionType = "DIM_ORG";
            }
        } else {
            dimensionType = dimType;
        }

        // Only a service result of exactly 1 counts as granted; every other value gives false.
        return permissionService.checkPermission(userId, dimensionType, dimId, bizAppId, realEntityId,
            permissionItemId) == 1;
    }

}
