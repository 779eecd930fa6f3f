/*
 * Works out which organizations the current user may use for a given form and which of those have
 * an im_invstart record with startstatus B, and returns them as maps, id arrays, combo items or
 * one default org. getPermissionOrgs asks the permission service for permitted org ids, queries
 * the default view of one org tree type and rebuilds a flat parent/child tree of maps.
 * getStartedInvOrgs loads the im_invstart rows from cache, and getPermissionAndStartedInvOrg keeps
 * the permission maps whose number matches a started org. Overloads with an appId fall back to the
 * form config's app id when it is null or empty. No state is kept between calls.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.utils.CommonUtils;

/*
 * Helper类 处理获取启用组织数据
 */
public class NewInvOrgHelper {

    /**
     * 通过entityName获取业务对象,再通过实体名称获取当前币中有权限且已启用的业务组织Name和Id
     *
     * @param entityName formId 这张单据的名字
     * @return List<Map < String, String>>
     */
    @Deprecated
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String entityName) {
        // Returns null, not an empty list, when either input set is empty, so every caller checks
        // for null.
        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName);
        if (null == hasPermissionOrgs || hasPermissionOrgs.isEmpty()) {
            return null;
        }
        List<DynamicObject> startedInvOrg = getStartedInvOrgs();
        if (null == startedInvOrg || startedInvOrg.isEmpty()) {
            return null;
        }
        return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
    }

    /**
     * 通过entityName获取业务对象,再通过实体名称获取当前币中有权限且已启用的业务组织Name和Id
     *
     * @param entityName 实体ID
     * @param appId      appId 应用ID
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String entityName, String appId) {
        // A null or empty appId is replaced by the app id registered for the form in
        // FormMetadataCache.
        if (appId == null || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        }

        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName, appId);
        if (null == hasPermissionOrgs || hasPermissionOrgs.isEmpty()) {
            return null;
        }
        List<DynamicObject> startedInvOrg = getStartedInvOrgs();
        if (null == startedInvOrg || startedInvOrg.isEmpty()) {
            return null;
        }
        return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
    }

    private static List<Map<String, String>> getPermissionAndStartedInvOrg(final List<Map<String, String>> hasPermissionOrgs, final List<DynamicObject> startedInvOrg) {
        // Started orgs are matched by number, not id; an im_invstart row without an org is
        // skipped. The result keeps the order of hasPermissionOrgs, so the tree order from the
        // query survives the filtering.
        List<String> startedOrgs = new ArrayList<>(16);
        for (DynamicObject startedInv : startedInvOrg) {
            DynamicObject startedOrg = startedInv.getDynamicObject("org");
            if (!CommonUtils.isNull(startedOrg)) {
                startedOrgs.add(startedOrg.getString("number"));
            }
        }

        List<Map<String, String>> hasPermissionAndStartedInvOrg = new ArrayList<>(16);
        String orgID = null;
        for (Map<String, String> org : hasPermissionOrgs) {
            orgID = org.get("number");
            if (orgID == null) {
                continue;
            }
            if (startedOrgs.contains(orgID)) {
                hasPermissionAndStartedInvOrg.add(org);
            }
        }

        // Null also signals that permission and started orgs do not overlap.
        if (hasPermissionAndStartedInvOrg.isEmpty()) {
            return null;
        }
        return hasPermissionAndStartedInvOrg;
    }

    /**
     * 返回结构  {"id":orgId,"name":orgName,"number":orgNumber,"longnumber":orglongNumber,"parentId":parentOrgId,"isleaf":1}}
     *
     * @param entityName formId 这张单据的名字
     * @return List<Map < String, String>>
     */
    @Deprecated
    public static List<Map<String, String>> getPermissionOrgs(String entityName) {
        // The query uses the form's entity type id rather than the passed name, together with the
        // app id from the same form config.
        String formId = FormMetadataCache.getFormConfig(entityName).getEntityTypeId();
        String appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        return getPermissionOrgs(formId, appId);
    }

    /**
     * 按应用获取有权限的组织,appId为空时取表单配置的应用
     *
     * @param entityName 实体ID
     * @param appId      应用ID
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getPermissionOrgsByAppId(String entityName, String appId) {
        String formId = FormMetadataCache.getFormConfig(entityName).getEntityTypeId();
        if (appId == null || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        }
        return getPermissionOrgs(formId, appId);
    }


    /**
     * Accepts a permission list fetched earlier, so a caller can reuse one getPermissionOrgs
     * result without a second permission query.
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(List<Map<String, String>> hasPermissionOrgs) {
        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            return null;
        }
        List<DynamicObject> startedInvOrg = getStartedInvOrgs();
        if (startedInvOrg == null || startedInvOrg.isEmpty()) {
            return null;
        }
        return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
    }

    /**
     * 获取当前用户有权限的组织树
     */
    public static List<Map<String, String>> getPermissionOrgs(String formId, String appId) {
        // Tree type value used both in the permission-independent view filter below.
        String orgViewType = "05";

        RequestContext requestContext = RequestContext.get();
        // The user id comes from the context as a string and is parsed, so a non-numeric id throws
        // NumberFormatException.
        long userID = Long.parseLong(requestContext.getUserId());
        // The same permission item id is passed by every permission call in this class.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs((Long) userID, appId, formId, "47150e89000000ac");

        QFilter filterTreeType = new QFilter("view.treetype", QCP.equals, orgViewType);
        // When the user has permission on all orgs, no org id filter is added and the whole view
        // is returned.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter filterIsDefault = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            filterTreeType = filterTreeType.and(filterIsDefault);
        }

        // The view must be the default one, and a null isfreeze counts as not frozen, so unflagged
        // rows are kept.
        QFilter filterIsDefault = new QFilter("view.isdefault", QCP.equals, "1");
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", QCP.is_null, null);
        freezeFilter = freezeFilter.or(freezeFilter1);

        QFilter[] filterOrgs = new QFilter[]{
                filterTreeType, filterIsDefault, freezeFilter
        };

        return rebuildPermissionOrgTree(filterOrgs);

    }

    /**
     * Turns bos_org_structure rows into maps with id, number, name, longnumber, parentId and
     * isleaf, marking parents as non-leaf and, when several roots exist, hanging them under a
     * synthetic root. An empty list is returned for null filters or no rows.
     */
    private static List<Map<String, String>> rebuildPermissionOrgTree(QFilter[] filters) {

        if (filters == null) {
            return new ArrayList(0);
        }

        // The parent lookup below only sees rows already processed, so sorting by level and then
        // number is what lets a child find its parent.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "id, org.id org, org.number number,org.name name,longnumber,parent",
                filters, "level,number");
        if (Utils.isListEmpty(orgCol)) {
            return new ArrayList(0);
        }

        List<Map<String, String>> treeList = new ArrayList(16);
        Map<String, Map<String, String>> orgLongToOrg = new HashMap(16);
        List<String> rootList = new ArrayList(16);
        Set<String> hasChildList = new HashSet(16);

        Iterator orgColIterator = orgCol.iterator();

        // The org whose id equals the system root org id is always treated as a root, whatever its
        // longnumber.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        DynamicObject orgView;
        while (orgColIterator.hasNext()) {

            orgView = (DynamicObject) orgColIterator.next();
            String longNumber = orgView.getString("longnumber");
            Map<String, String> org = new HashMap(16);
            org.put("id", orgView.getString("org"));
            org.put("number", orgView.getString("number"));
            org.put("name", orgView.getString("name"));
            org.put("longnumber", longNumber);
            org.put("parentId", orgView.getString("parent"));
            org.put("isleaf", "1");

            String parentLongNumber;
            if (rootOrgId == orgView.getLong("org")) {
                rootList.add(longNumber);
            } else {
                // The parent key is the longnumber up to its last "!": "01!02!05" gives "01!02".
                parentLongNumber = StringUtils.substringBeforeLast(longNumber, "!");
                Map<String, String> parent = (Map) orgLongToOrg.get(parentLongNumber);
                // If the parent was filtered out (no permission or frozen) or not yet seen, the
                // child becomes a root of its own.
                if (parent == null) {
                    rootList.add(longNumber);
                } else {
                    // Parents are recorded in hasChildList so their leaf flag can be restored when
                    // roots are re-parented below.
                    parent.put("isleaf", "0");
                    hasChildList.add(parentLongNumber);
                }
            }

            treeList.add(org);
            // Registered only after its own parent lookup, so a row never finds itself as parent.
            orgLongToOrg.put(longNumber, org);
        }

        // With one root the tree is returned as is; with two or more a synthetic "全部" node with id
        // 9999999999999 is appended last and every root is pointed at it.
        if (rootList.size() > 1) {
            Map<String, String> orgRoot = new HashMap(16);
            orgRoot.put("id", "9999999999999");
            orgRoot.put("number", "0");
            orgRoot.put("name", ResManager.loadKDString("全部", "NewInvOrgHelper_1", "scmc-im-business", new Object[0]));
            orgRoot.put("longnumber", "0");
            orgRoot.put("parentId", "0");
            orgRoot.put("isleaf", "0");
            treeList.add(orgRoot);
            Iterator rootListIterator = rootList.iterator();

            while (rootListIterator.hasNext()) {
                String longNumber = (String) rootListIterator.next();
                Map<String, String> org = (Map) orgLongToOrg.get(longNumber);
                // isleaf is set again from hasChildList, so a root with children is "0" and one
                // without is "1".
                if (org != null) {
                    org.put("parentId", "9999999999999");
                    if (hasChildList.contains(longNumber)) {
                        org.put("isleaf", "0");
                    } else {
                        org.put("isleaf", "1");
                    }
                }
            }
        }

        return treeList;
    }

    /**
     * 获取有权限的库存组织ID
     *
     * @param formId formId
     * @param appId  appId
     */
    public static List<Long> getPermissionOrgListByUserId(String formId, String appId) {
        // Same permission and view filters as getPermissionOrgs, but returns only org ids, with no
        // tree, no synthetic root and no sort order.
        String orgViewType = "05";

        // Unlike getPermissionOrgs, the user id is read as a long directly from the context.
        long userID = RequestContext.get().getCurrUserId();

        if (appId == null || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(formId).getAppId();
        }

        // This overload also passes the tree type to the permission service.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs((Long) userID, orgViewType, appId, formId, "47150e89000000ac");

        QFilter filterTreeType = new QFilter("view.treetype", QCP.equals, orgViewType);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter filterIsDefault = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            filterTreeType = filterTreeType.and(filterIsDefault);
        }

        QFilter filterIsDefault = new QFilter("view.isdefault", QCP.equals, "1");
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", QCP.is_null, null);
        freezeFilter = freezeFilter.or(freezeFilter1);

        QFilter[] filterOrgs = new QFilter[]{
                filterTreeType, filterIsDefault, freezeFilter
        };

        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "org.id org",
                filterOrgs, "");

        List<Long> orgIdList = new ArrayList<>();
        // No rows gives an empty list, never null.
        if (!Utils.isListEmpty(orgCol)) {
            Iterator orgColIterator = orgCol.iterator();
            while (orgColIterator.hasNext()) {
                DynamicObject orgView = (DynamicObject) orgColIterator.next();
                long orgId = orgView.getLong("org");
                orgIdList.add(orgId);
            }
        }
        return orgIdList;
    }

    /**
     * 返回有权限且已启用的库存组织下拉项,名称为组织名称,值为组织ID
     *
     * @param hasPermissionOrgs 有权限的组织
     * @return List<ComboItem>
     */
    public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(List<Map<String, String>> hasPermissionOrgs) {
        List<Map<String, String>> orgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(hasPermissionOrgs);
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        return HandleFilterColumns(orgs);
    }

    private static List<ComboItem> HandleFilterColumns(List<Map<String, String>> orgs) {
        // The context's current org decides which item is moved to the front.
        long orgId = RequestContext.get().getOrgId();
        int len = orgs.size();
        List<ComboItem> orgItem = new ArrayList<>(orgs.size());
        int myOrgIndex = 0;
        boolean myOrgindex_flag = true;
        Map<String, String> tempOrg = null;
        for (int i = 0; i < len; i++) {
            tempOrg = orgs.get(i);
            orgItem.add(new ComboItem(new LocaleString(tempOrg.get("name")), tempOrg.get("id")));
            // The flag stops the search at the first item whose id equals the current org.
            if (myOrgindex_flag) {
                if (Long.valueOf(tempOrg.get("id")).equals(orgId)) {
                    myOrgIndex = i;
                    myOrgindex_flag = false;
                }
            }
        }
        // 将当前组织置于首位
        if (myOrgIndex > 0) {
            ComboItem myOrg = orgItem.set(myOrgIndex, orgItem.get(0));
            orgItem.set(0, myOrg);
        }
        return orgItem;
    }

    /**
     * 方便表单提供
     *
     * @param entityName 实体ID
     * @return List<ComboItem> 用于封装组织的id和名字
     */
    public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(String entityName) {
        // Goes through the deprecated path, which takes the app id from the form config.
        List<Map<String, String>> orgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(entityName);
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        return HandleFilterColumns(orgs);
    }


    /**
     * @param entityName 这张单据的标识
     * @return 组织的Id,是一个Object 数组
     */
    @Deprecated
    public static Object[] getHasPermissionAndStartedInvOrgIds(String entityName) {
        // Each map's id string is parsed to Long, so the array elements are Long objects.
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName);
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>(16);
        for (Map<String, String> tempOrg : orgs) {
            orgIds.add(Long.valueOf(tempOrg.get("id")));
        }
        return orgIds.toArray();
    }

    /**
     * @param entityName 实体ID
     * @param appId      应用ID
     * @return ids
     */
    public static Object[] getHasPermissionAndStartedInvOrgIds(String entityName, String appId) {
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName, appId);
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>(16);
        for (Map<String, String> tempOrg : orgs) {
            orgIds.add(Long.valueOf(tempOrg.get("id")));
        }
        return orgIds.toArray();
    }

    /**
     * Returns true only when the org has an im_invstart row with startstatus B and the permission
     * check returns exactly 1. orgId must be a Long, because it is cast for the permission call.
     */
    public static boolean checkHasPermissionByOrgId(String entityName, String appId, Object orgId) {
        QFilter qFilter = new QFilter("startstatus", QCP.equals, "B");
        QFilter orgQFilter = new QFilter("org", QCP.equals, orgId);
        // The start check runs first, so no permission call is made for an org without such a row.
        boolean orgStart = QueryServiceHelper.exists("im_invstart", new QFilter[]{orgQFilter, qFilter});
        if (orgStart) {
            long userId = RequestContext.get().getCurrUserId();
            int count = PermissionServiceHelper.checkPermission(userId, (Long) orgId, appId, entityName, "47150e89000000ac");
            if (count == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取已经启用的库存组织
     *
     * @return 返回结构 {"org": {"name": orgName, "number": orgNumber, "id": orgId}, "startdate": startDate}
     */
    public static List<DynamicObject> getStartedInvOrgs() {
        QFilter qFilter = new QFilter("startstatus", QCP.equals, "B");
        // Reads through the cache; an absent or empty result gives null rather than an empty list.
        Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache(
                "im_invstart", "id,org,startdate",
                new QFilter[]{qFilter});
        if (null == tempInvAcc || tempInvAcc.isEmpty()) {
            return null;
        }
        List<DynamicObject> orgDOs = new ArrayList<>(tempInvAcc.size());
        for (DynamicObject orgObj : tempInvAcc.values()) {
            orgDOs.add(orgObj);
        }
        return orgDOs;
    }

    /**
     * 获取已经启用的库存组织ID
     */
    public static Long[] getStartedInvOrgsIds() {
        QFilter qFilter = new QFilter("startstatus", QCP.equals, "B");
        Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache(
                "im_invstart", "id,org,startdate",
                new QFilter[]{qFilter});
        if (tempInvAcc == null || tempInvAcc.isEmpty()) {
            return null;
        }
        List<Long> orgIDs = new ArrayList<Long>(16);
        for (DynamicObject invAcc : tempInvAcc.values()) {
            DynamicObject org = invAcc.getDynamicObject("org");
            if (org != null) {
                // The org's primary key is converted through its string form to a Long; rows
                // without an org are left out.
                orgIDs.add(Long.valueOf(org.getPkValue().toString()));
            }
        }
        return orgIDs.toArray(new Long[] {});
    }

    /**
     * 获取当前业务组织有权限,且已启用库存管理组织
     *
     * @param entityName formId
     * @return 组织(bos_org)
     */
    @Deprecated
    public static DynamicObject getDefaultInvOrg(String entityName) {
        // Returns the context's current org when it is among the permitted, started orgs;
        // otherwise it loads the first org of that list. Null when the list is null or empty.
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName);
        boolean hasCurrentOrgPerm;
        if (orgs == null || orgs.size() == 0) {
            return null;
        } else {
            long orgId = RequestContext.get().getOrgId();
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            hasCurrentOrgPerm = Boolean.FALSE;
            Iterator orgIterator = orgs.iterator();

            while (orgIterator.hasNext()) {
                Map<String, String> tempOrg = (Map) orgIterator.next();
                Long tempOrgId = Long.valueOf((String) tempOrg.get("id"));
                // The map id is parsed to Long and compared with the current org's primary key.
                if (tempOrgId.equals(org.getPkValue())) {
                    hasCurrentOrgPerm = Boolean.TRUE;
                    break;
                }
            }

            if (!hasCurrentOrgPerm) {
                // An empty first map falls back to the current org even though it was not in the
                // list.
                if (orgs.get(0) == null || ((Map) orgs.get(0)).isEmpty()) {
                    return org;
                } else {
                    org = BusinessDataServiceHelper.loadSingleFromCache(
                            "bos_org", new QFilter[]{
                                    new QFilter("id", QCP.equals, Long.parseLong((String) ((Map) orgs.get(0)).get("id")))
                            }
                    );
                    return org;
                }
            } else {
                return org;
            }
        }
    }

    /**
     * 根据appId 获取启用的库存组织
     *
     * @param entityName 实体
     * @param appId      应用ID
     * @return 库存组织
     */
    public static DynamicObject getDefaultInvOrg(String entityName, String appId) {
        // Same selection as the deprecated overload, with the org list built for the given or
        // form-configured app id.
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName, appId);
        boolean hasCurrentOrgPerm;
        if (orgs == null || orgs.size() == 0) {
            return null;
        } else {
            long orgId = RequestContext.get().getOrgId();
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            hasCurrentOrgPerm = Boolean.FALSE;
            Iterator orgIterator = orgs.iterator();

            while (orgIterator.hasNext()) {
                Map<String, String> tempOrg = (Map) orgIterator.next();
                Long tempOrgId = Long.valueOf((String) tempOrg.get("id"));
                if (tempOrgId.equals(org.getPkValue())) {
                    hasCurrentOrgPerm = Boolean.TRUE;
                    break;
                }
            }

            if (!hasCurrentOrgPerm) {
                if (orgs.get(0) == null || ((Map) orgs.get(0)).isEmpty()) {
                    return org;
                } else {
                    org = BusinessDataServiceHelper.loadSingleFromCache(
                            "bos_org", new QFilter[]{
                                    new QFilter("id", QCP.equals, Long.parseLong((String) ((Map) orgs.get(0)).get("id")))
                            }
                    );
                    return org;
                }
            } else {
                return org;
            }
        }
    }

    @Deprecated
    public static Object[] getHasPermission(String entityName) {
        // Flattens the permission tree into Long ids, leaving out the synthetic 9999999999999 root
        // added when several roots exist. Frozen and non-default-view orgs are already excluded by
        // the query.
        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName);
        ArrayList<Long> orgIds = new ArrayList(16);
        Iterator orgIterator = hasPermissionOrgs.iterator();

        while (orgIterator.hasNext()) {
            Map<String, String> tempOrg = (Map) orgIterator.next();
            if (!((String) tempOrg.get("id")).equals("9999999999999")) {
                orgIds.add(Long.valueOf((String) tempOrg.get("id")));
            }
        }

        return orgIds.toArray();
    }

    public static Object[] getHasPermission(String entityName, String appId) {
        if (appId == null || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        }

        // entityName is passed straight as the form id here, not resolved through the form config.
        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName, appId);
        ArrayList<Long> orgIds = new ArrayList(16);
        Iterator orgIterator = hasPermissionOrgs.iterator();

        while (orgIterator.hasNext()) {
            Map<String, String> tempOrg = (Map) orgIterator.next();
            if (!((String) tempOrg.get("id")).equals("9999999999999")) {
                orgIds.add(Long.valueOf((String) tempOrg.get("id")));
            }
        }

        return orgIds.toArray();
    }

    /**
     * 判断是否已经启用库存
     */
    public static boolean isStartInv(Long org) {
        // Whether inventory has started is decided only by DateHelper finding a start date for the
        // org.
        return DateHelper.getInvStartedDate(org) != null;
    }
}
