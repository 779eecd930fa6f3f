/*
 * Limits which bill rows a list shows according to inventory operator groups, by adding one
 * QFilter to the list's SetFilterEvent. The organizations in scope come from the caller, or from
 * the user's permitted organizations when the event has no main-org filter. buildIsolateList
 * splits them by each organization's operator-group isolation parameter. Rows of organizations
 * that are not isolated stay visible through an OR on the org field. For isolated organizations,
 * the user's groups and operator entries are read from bd_operatorgroup or bd_operator and matched
 * against the bill's group and operator fields.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.enums.InvalidEnum;

/**
 * @description 作业权限组数据权限过滤<br>
 *              当前采用作业人员过滤单据本身+作业权限组实现
 *
 */

public class OperatorGroupHelper

{

    /**
     * @description 作业权限组数据权限过滤
     * @see kd.scmc.im.business.helper.OperatorGroupHelper#setOperatorGroupFilter(String
     *      , SetFilterEvent, List, String)
     */
    @Deprecated
    public static void setOperatorGroupFilter(SetFilterEvent e, List<Long> orgIds, String billFormId)
    {
        // Without a main-org filter, the orgIds argument is ignored and replaced by the
        // organizations the user has permission on for this form.
        if (e.getMainOrgQFilter() == null)
        {
            orgIds = buildOrgIds(billFormId);
        }
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> isolatedOrgList = new ArrayList<>(16);
        List<Long> notIsolatedOrgList = new ArrayList<>(16);
        buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);
        // If no organization in scope has isolation switched on, no filter is added and every row
        // stays visible.
        if (isolatedOrgList.isEmpty()) return;
        List<Long> userGrpList = getOperatorGroupByUser(userId, false);
        // The groups where the user's membership is marked invalid are fetched separately so they
        // can be subtracted from the organization's groups.
        List<Long> userInvalidGrpList = getOperatorGroupByUser(userId, true);
        List<Long> orgGrpList = getOperatorGroupByOrg(isolatedOrgList, userId, userInvalidGrpList);
        // For example, with org groups [1,2,3] and user groups [2,5], this gives [2,0].
        List<Long> validOperatorGroup = getValidOperatorGroup(orgGrpList, userGrpList, userInvalidGrpList);
        // The direct transfer bill keeps its group and organization in out-prefixed fields, so it
        // is filtered on those instead.
        if (billFormId.equals("im_transdirbill"))
        {
            QFilter q = new QFilter("outoperatorgroup", "in", validOperatorGroup);
            q.or("outorg", "in", notIsolatedOrgList);
            e.getQFilters().add(q);
        }
        else
        {
            QFilter q = new QFilter("operatorgroup", "in", validOperatorGroup);
            q.or("org", "in", notIsolatedOrgList);
            e.getQFilters().add(q);
        }
    }

    /**
     * 按作业权限组或作业人员过滤单据，未启用作业权限组隔离的组织不受限制
     */
    public static void setOperatorGroupFilter(String appId, SetFilterEvent e, List<Long> orgIds, String billFormId)
    {
        if (e.getMainOrgQFilter() == null)
        {
            // Same as the deprecated path, but the permitted organizations are also scoped by
            // appId.
            orgIds = buildOrgIds(appId, billFormId);
        }
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> isolatedOrgList = new ArrayList<>(16);
        List<Long> notIsolatedOrgList = new ArrayList<>(16);
        buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);
        if (isolatedOrgList.isEmpty()) return;
        List<Long> userGrpList = new ArrayList<>();
        List<Long> userOperList = new ArrayList<>();
        // Fills userGrpList with whole groups and userOperList with single entry ids, and falls
        // back to all enabled groups of the organizations when both come back empty.
        getOperatorGroupByUser(isolatedOrgList, userId, userGrpList, userOperList);
        // The 0L entries keep each in clause from being empty when the user has no groups or
        // entries.
        userOperList.add(0L);
        userGrpList.add(0L);
        if ("im_transdirbill".equals(billFormId))
        {
            QFilter q = new QFilter("outoperatorgroup", "in", userGrpList);
            q.or("outorg", "in", notIsolatedOrgList);
            // The transfer bill is also visible when the user's entry appears as either the
            // operator or the out-operator.
            q.or("operator", "in", userOperList);
            q.or("outoperator", "in", userOperList);
            e.getQFilters().add(q);
        }
        else if ("im_invcountbill".equals(billFormId))
        {
            QFilter q = new QFilter("operatorgroup", "in", userGrpList);
            q.or("org", "in", notIsolatedOrgList);
            q.or("operator", "in", userOperList);
            // Count bills also match on both checker fields, so the user sees counts they check as
            // well as counts they operate.
            q.or("checker", "in", userOperList);
            q.or("checker2nd", "in", userOperList);
            e.getQFilters().add(q);
        }
        else
        {
            QFilter q = new QFilter("operatorgroup", "in", userGrpList);
            q.or("org", "in", notIsolatedOrgList);
            q.or("operator", "in", userOperList);
            e.getQFilters().add(q);
        }
    }

    @Deprecated
    private static List<Long> buildOrgIds(String entityName)
    {
        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgs(entityName);
        List<Long> orgIds = new ArrayList<>(permissionOrgs.size());
        for (Map<String, String> permissionOrg : permissionOrgs)
        {
            // Each permission map's "id" string is parsed to Long; a value that is not numeric
            // throws NumberFormatException.
            orgIds.add(Long.valueOf(permissionOrg.get("id")));
        }
        return orgIds;
    }

    private static List<Long> buildOrgIds(String appId, String entityName)
    {
        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(entityName, appId);
        List<Long> orgIds = new ArrayList<>(permissionOrgs.size());
        for (Map<String, String> permissionOrg : permissionOrgs)
        {
            orgIds.add(Long.valueOf(permissionOrg.get("id")));
        }
        return orgIds;
    }

    // 获取符合条件的作业权限组
    private static List<Long> getValidOperatorGroup(List<Long> orgGrpList, List<Long> userGrpList,
            List<Long> userInvalidGrpList)
    {
        // Every branch ends with a 0L entry. When the org has no groups and the user has [5], the
        // user's own list is returned as [5,0], so the caller's list is changed. Otherwise the
        // result is [0] alone or the intersection followed by 0.
        List<Long> grpList = new ArrayList<Long>(16);
        if (orgGrpList != null && orgGrpList.size() != 0) // 组织下存在作业权限组，则与用户的作业权限组取交集
        {
            if ((userGrpList != null && userGrpList.size() != 0)
                    || (userInvalidGrpList != null && userInvalidGrpList.size() != 0))// 用户存在有效或无效的作业权限组
            {
                if (userGrpList != null && userGrpList.size() != 0)
                {
                    for (Long orgGrp : orgGrpList)
                    {
                        if (userGrpList.contains(orgGrp))
                        {
                            grpList.add(orgGrp);
                        }
                    }
                    grpList.add(0L);
                }
                else// 用户只有无效的作业权限组
                {
                    grpList.add(0L);
                }
            }
            else// 用户不存在作业权限组
            {
                grpList.add(0L);
            }
        }
        else
        {
            if (userGrpList != null && userGrpList.size() != 0)// 如果用户作业权限组存在值，则返回作业权限组
            {
                userGrpList.add(0L);
                return userGrpList;
            }
            else
            {
                grpList.add(0L);
            }
        }
        return grpList;
    }

    // 根据作业权限组所在组织查询作业权限组
    private static List<Long> getOperatorGroupByOrg(List<Long> orgIds, Long userId, List<Long> userInvalidGrpList)
    {
        List<Long> operatorGroupList = new ArrayList<>(16);
        // Only groups of inventory type whose use range includes one of the given organizations
        // are loaded.
        QFilter[] qFilters = getQFilter(orgIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,operatorgrouptype", qFilters);
        if (map != null && map.size() > 0)
        {
            for (DynamicObject dynamicObject : map.values())
            {
                if (dynamicObject != null)
                {
                    operatorGroupList.add((Long) dynamicObject.getPkValue());
                }
            }
        }
        // For example, org groups [1,2] with invalid user group [2] leave [1].
        if (userInvalidGrpList != null && !userInvalidGrpList.isEmpty())
        {
            operatorGroupList.removeAll(userInvalidGrpList);
        }
        return operatorGroupList;
    }

    // 获取作业权限组基础资料的qFilter
    private static QFilter[] getQFilter(List<Long> orgIds)
    {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_operatorgroup");
        String baseDataTableName = dt.getAlias();
        String bsaeDataUseRangeTableName = baseDataTableName + "_U";
        // Ids are joined into the SQL text, for example [100,200] becomes "100,200" inside
        // "fuseorgid in(100,200)". Callers reach here only after the early return on an empty
        // isolated list.
        String orgIdsSql = orgIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // Joins the use-range table, named after the entity alias plus "_U", on its fdataid to the
        // group's fid, so a group matches when any of its use organizations is in the list.
        QFilter qFilter1 = QFilter.joinSQL("t_bd_operatorgroup",
                new StringBuilder().append("inner join ").append(bsaeDataUseRangeTableName).append(" on ")
                        .append(bsaeDataUseRangeTableName).append(".fdataid = t_").append("bd_operatorgroup")
                        .append(".fid and ").append(bsaeDataUseRangeTableName).append(".fuseorgid in(").append(orgIdsSql)
                        .append(")").toString());
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
        return new QFilter[]
        {qFilter1, qFilter2};
    }

    // 根据作业权限组的作业员组织查询作业权限组
    private static QFilter getOrgQFilter(List<Long> orgIds)
    {
        // Combines the platform's base-data filter for these organizations with the inventory
        // group type.
        QFilter orgQ = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds, Boolean.TRUE);
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
        return orgQ.and(qFilter2);
    }

    // 根据用户查询其所在的库存作业权限组
    private static List<Long> getOperatorGroupByUser(long userID, boolean invalid)
    {
        // Stays null when no bd_operator row matches; getValidOperatorGroup and
        // getOperatorGroupByOrg both check for null.
        List<Long> operatorGroupList = null;
        QFilter q1 = new QFilter("operatorid", "=", userID);
        QFilter q2 = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());

        String invalidValue = InvalidEnum.NO.getValue();
        if (invalid)
        {
            invalidValue = InvalidEnum.YES.getValue();
        }
        // The invalid condition is chained onto q2, so rows must match the user, the inventory
        // type and the requested invalid flag together.
        q2.and("invalid", "=", invalidValue);
        DynamicObjectCollection operatorCollection = QueryServiceHelper.query("bd_operator", "id,operatorgrpid",
                new QFilter[]
                {q1, q2});
        if (operatorCollection != null && operatorCollection.size() > 0)
        {
            operatorGroupList = new ArrayList<>(operatorCollection.size());
            for (DynamicObject operator : operatorCollection)
            {
                if (operator != null)
                {
                    operatorGroupList.add(operator.getLong("operatorgrpid"));
                }
            }
        }
        return operatorGroupList;
    }

    /*
     * 根据用户过滤出作业权限组和作业人员
     */
    private static void getOperatorGroupByUser(List<Long> orgIds, long userID, List<Long> userGrpList,
            List<Long> userOperList)
    {
        // Matches at entry level, so each returned row is one entry of the user inside a group,
        // and a group can appear once per such entry.
        QFilter q1 = new QFilter("entryentity.operator.id", "=", userID);

        String invalidValue = InvalidEnum.NO.getValue();
        QFilter orgQFilter = getOrgQFilter(orgIds);

        q1.and("entryentity.invalid", "=", invalidValue);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // The aliases expose the entry's charge flag as "charge" and the entry id as "entryid" on
        // each row.
        DynamicObjectCollection operatorCollection = QueryServiceHelper.query("bd_operatorgroup",
                "id,groupdatashare,entryentity.charge charge,entryentity.id entryid", new QFilter[]
                {orgQFilter, q1, enableFilter});
        if (operatorCollection != null && operatorCollection.size() > 0)
        {
            for (DynamicObject operator : operatorCollection)
            {
                if (operator != null)
                {
                    // 组内数据共享或用户为负责人时按作业权限组过滤，否则只按作业人员过滤
                    if ((operator.getBoolean("groupdatashare") == true) || (operator.getBoolean("charge") == true))
                    {
                        userGrpList.add(operator.getLong("id"));
                    }
                    else
                    {
                        userOperList.add(operator.getLong("entryid"));
                    }
                }
            }
        }
        // 用户在这些组织下没有任何作业权限组时，取组织下所有启用的作业权限组
        if (CollectionUtils.isEmpty(userGrpList) && CollectionUtils.isEmpty(userOperList))
        {
            // Reuses the organization and enable filters without the user condition, so the user
            // is given every enabled inventory group of these organizations.
            DynamicObjectCollection grpList = QueryServiceHelper.query("bd_operatorgroup", "id",
                    new QFilter[]
                    {orgQFilter, enableFilter});
            for (DynamicObject grp : grpList)
            {
                userGrpList.add(grp.getLong("id"));
            }
        }
    }

    /*
     * 根据用户过滤其现有的所有操作权限
     */
    public static QFilter getOperatorGroupByUserForAll(long userId, DynamicObject org)
    {
        List<Long> userGrpList = new ArrayList<>();
        List<Long> userOperList = new ArrayList<>();
        List<Long> orgList = new ArrayList<>();
        // Only the given organization is used as scope.
        orgList.add(org.getLong("id"));
        getOperatorGroupByUser(orgList, userId, userGrpList, userOperList);

        // The entry ids from userOperList are compared with the id field here.
        QFilter qFilter = new QFilter("operatorgrpid", "in", userGrpList);
        qFilter.or(new QFilter("id", "in", userOperList));
        // Because of the fallback in getOperatorGroupByUser, both lists are empty only when the
        // organization has no enabled inventory group. In that case the filter becomes 1=1 and
        // matches all rows.
        if (userGrpList.isEmpty() && userOperList.isEmpty())
        {
            qFilter = new QFilter("1", "=", 1);
        }
        return qFilter;
    }

    private static void buildIsolateList(List<Long> orgIds, List<Long> isolateOrgList, List<Long> notIsolateOrgList)
    {
        // When no parameter object is found, no organization is marked isolated and every id ends
        // up in notIsolateOrgList.
        ParamPublishObject param = ParameterReader.getParameterObject(null, "=9Q86DR2P+Q");
        if (param != null)
        {
            DynamicObjectCollection sysParams = ParameterHelper.queryAllOrgParams(orgIds, "05", param.getId());
            if (sysParams != null)
            {
                for (DynamicObject sysParam : sysParams)
                {
                    // Rows with no fdata are skipped and so count as not isolated.
                    if (sysParam.get("fdata") != null)
                    {
                        JSONObject sysParamJson = JSONObject.parseObject(sysParam.get("fdata").toString());
                        if (sysParamJson == null)
                        {
                            continue;
                        }
                        String operatorGroupIsolate = sysParamJson.getString("foperatorgroupisolate");
                        // Boolean.parseBoolean accepts only "true", ignoring case; a missing key
                        // gives null and therefore false.
                        if (Boolean.parseBoolean(operatorGroupIsolate))
                        {
                            isolateOrgList.add(sysParam.getLong("forgid"));
                        }
                    }
                }
            }
        }
        // Every input organization not found isolated goes to the other list, so the two lists
        // split orgIds between them.
        for (Long orgId : orgIds)
        {
            if (!isolateOrgList.contains(orgId))
            {
                notIsolateOrgList.add(orgId);
            }
        }
    }

}
