/*
 * Supplies the purchase-in bill's per-row defaults, F7 list filters and enabled states for the
 * owner, keeper, out-owner and out-keeper fields. Each choice depends on the row's type field
 * value: "bos_org", "bd_supplier" or "bd_customer". Values come through the inherited getValue
 * from the bill's "org", "supplier" and "biztype" fields and the row's "entryreqorg". For org
 * types, the default owner comes from getDefaultOwner, which reads the inventory org's delegation
 * relations from OrgUnitServiceHelper. Those relations are memoized per org in delegationOrgMap,
 * and owners are memoized per org pair in defaultOwnerCache. Both caches last as long as the
 * instance, so relation data that changes later is only seen by a new instance.
 */
package kd.scmc.im.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;

import org.apache.commons.lang3.StringUtils;

public class PurInInvSchemeService extends AbstractSchemeService {

    /**
     * Keyed by inventory org id; each value is the relation map read by getDefaultOwner through
     * its "orgId" list and "data" detail list, or an empty map when the query returned null.
     */
    private Map<Long, Map<String, Object>> delegationOrgMap = new HashMap<Long, Map<String, Object>>(16);

    /**
     * 默认所有者缓存：用于调整默认所有者/货主的性能； <br/>
     * key:库存组织id$申领组织id, value：默认所有者； <br/>
     * 即：当组织相同的是否，不需要每次都转入计算
     */
    private Map<String, Long> defaultOwnerCache = new HashMap<String, Long>(16);

    public PurInInvSchemeService() {

    }

    public PurInInvSchemeService(DynamicObject bill) {
        super(bill);
    }

    public PurInInvSchemeService(IFormView view) {
        super(view);
    }

    /**
     * For "bos_org" the owner is resolved from the bill org and the row's requesting org through
     * defaultOwnerCache. For "bd_supplier" it is the head supplier's id. An empty type,
     * "bd_customer" or any other value gives null.
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        Long owner = null;

        if (StringUtils.isEmpty(type)) {
            return owner;
        }

        switch (type) {
            case "bos_org":
                DynamicObject reqOrg = (DynamicObject)getValue("entryreqorg", rowIndex);
                if (reqOrg == null) {
                    break;
                }

                DynamicObject orgDyc = (DynamicObject)getValue("org");
                if (orgDyc == null) {
                    owner = null;
                } else {
                    // Worked key: bill org id 100 and requesting org id 200 give "100$200", so
                    // each org pair is resolved once per instance.
                    String key = orgDyc.getString("id") + "$" + reqOrg.getString("id");
                    // containsKey is checked instead of a null test, so a pair that resolved to a
                    // null owner is also reused and not computed again.
                    if (defaultOwnerCache.containsKey(key)) {
                        owner = defaultOwnerCache.get(key);
                    } else {
                        owner = getDefaultOwner(orgDyc, reqOrg);
                        // 填充默认缓存
                        defaultOwnerCache.put(key, owner);
                    }
                }

                break;
            // This case has no break and falls into the empty "bd_customer" case, so the supplier
            // id set here is what gets returned.
            case "bd_supplier":
                DynamicObject supplier = (DynamicObject)getValue("supplier");
                if (supplier != null) {
                    owner = (Long)supplier.getPkValue();
                }
            case "bd_customer":
                break;
            default:
                break;
        }

        return owner;
    }

    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {

        Long keeperId = null;

        if (StringUtils.isEmpty(type)) {
            return keeperId;
        }

        switch (type) {
            case "bos_org":
                DynamicObject org = (DynamicObject)getValue("org");
                if (org != null) {
                    keeperId = (Long)org.getPkValue();
                }
                break;
            case "bd_supplier":
                DynamicObject supplier = (DynamicObject)getValue("supplier");
                if (supplier != null) {
                    keeperId = (Long)supplier.getPkValue();
                }
            case "bd_customer":
                break;
            default:
                break;
        }

        return keeperId;
    }

    /**
     * Unlike getDefalutOwner, the "bos_org" path here calls getDefaultOwner every time without
     * defaultOwnerCache, and passes the bill org even when it is null, in which case
     * getDefaultOwner returns null. The supplier id is returned as the raw primary key object.
     */
    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {

        Object outOwnerId = null;

        if (StringUtils.isEmpty(type)) {
            return outOwnerId;
        }

        switch (type) {
            case "bos_org":
                DynamicObject reqOrg = (DynamicObject)getValue("entryreqorg", rowIndex);
                if (reqOrg == null) {
                    break;
                }

                DynamicObject orgDyc = (DynamicObject)getValue("org");
                outOwnerId = getDefaultOwner(orgDyc, reqOrg);
                break;
            case "bd_supplier":
                DynamicObject supplier = (DynamicObject)getValue("supplier");
                if (supplier != null) {
                    outOwnerId = supplier.getPkValue();
                }
                break;
            case "bd_customer":
                break;
            default:
                break;
        }

        return outOwnerId;
    }

    /**
     * The "bos_org" type gives the bill org's id and "bd_supplier" gives the head supplier's id;
     * an empty type, a customer type or an unknown type gives null.
     */
    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {

        Long outKeeperId = null;

        if (StringUtils.isEmpty(type)) {
            return outKeeperId;
        }

        switch (type) {
            case "bos_org":
                DynamicObject org = (DynamicObject)getValue("org");
                if (org != null) {
                    outKeeperId = (Long)org.getPkValue();
                }
                break;
            case "bd_supplier":
                DynamicObject supplier = (DynamicObject)getValue("supplier");
                if (supplier != null) {
                    outKeeperId = (Long)supplier.getPkValue();
                }
                break;
            case "bd_customer":
                break;
            default:
                break;
        }

        return outKeeperId;
    }

    /**
     * Cancels the F7 with a no-org tip when the bill org is missing for any of the three known
     * types. Only "bos_org" narrows the list, to the org's owners. An empty type returns before
     * the list filter is touched.
     */
    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent event, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        QFilter filter = null;
        String type = (String)getValue("ownertype", rowIndex);
        if (StringUtils.isEmpty(type)) {
            return;
        }

        DynamicObject org = (DynamicObject)getValue("org");
        switch (type) {
            case "bos_org":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }

                List<Long> ownerList = getOwnerList((Long)org.getPkValue());
                filter = new QFilter("id", "in", ownerList);
                // A fixed org-function code is passed to the list form as a custom parameter,
                // alongside the id filter.
                showParameter.setCustomParam("orgFuncId", "10");
                break;
            case "bd_customer":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }

                break;
            case "bd_supplier":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }

        // Reached for every type that did not cancel, so for customer, supplier and unknown types
        // the filter set here is null.
        showParameter.getListFilterParameter().setFilter(filter);
    }

    @Override
    public void setKeeperF7Select(BeforeF7SelectEvent event, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        String type = (String)getValue("keepertype", rowIndex);
        if (StringUtils.isEmpty(type)) {
            return;
        }

        QFilter filter = null;

        DynamicObject org = (DynamicObject)getValue("org");
        switch (type) {
            case "bos_org":
                // Keepers of org type are limited to the bill org itself; a missing org builds an
                // "id = null" filter instead of cancelling as the other types do.
                filter = new QFilter("id", "=", org == null ? null : org.getPkValue());
                break;
            case "bd_customer":
                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }

        showParameter.getListFilterParameter().setFilter(filter);
    }

    @Override
    public void setOutOwnerF7Select(BeforeF7SelectEvent event, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        String type = (String)getValue("outownertype", rowIndex);
        if (StringUtils.isEmpty(type)) {
            return;
        }
        QFilter filter = null;

        DynamicObject org = (DynamicObject)getValue("org");
        switch (type) {
            case "bos_org":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }

                // Same owner-list restriction as the owner F7, but the org id is read with
                // getLong("id") instead of the primary key.
                List<Long> ownerList = getOwnerList(org.getLong("id"));
                filter = new QFilter("id", "in", ownerList);
                break;
            case "bd_customer":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }

                break;
            case "bd_supplier":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }
                // When the business type's domain code is "6", a filter on enablevmi = "1" is
                // added through F7Utils.addF7Filter on the event. The main filter, which stays
                // null for suppliers, is still set afterwards.
                DynamicObject bizType = (DynamicObject)getValue("biztype");
                if (bizType != null) {
                    String domain = bizType.getString("domain");
                    if ("6".equals(domain)) {
                        //供应商管理库存 物权方必须为供应商管理库存
                        QFilter vmiFilter = new QFilter("enablevmi", "=", "1");
                        F7Utils.addF7Filter(event, vmiFilter);
                    }
                }

                break;
            default:
                break;
        }

        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Same rules as setKeeperF7Select, applied to the out-keeper type field.
     */
    @Override
    public void setOutKeeperF7Select(BeforeF7SelectEvent event, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        String type = (String)getValue("outkeepertype", rowIndex);
        if (StringUtils.isEmpty(type)) {
            return;
        }

        QFilter filter = null;

        DynamicObject org = (DynamicObject)getValue("org");
        switch (type) {
            case "bos_org":
                filter = new QFilter("id", "=", org == null ? null : org.getPkValue());
                break;
            case "bd_customer":
                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":

                if (org == null) {
                    getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    event.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Both out-keeper overloads pass to the inherited setKeeperOwnerEnable with field "outkeeper".
     * This one reads the type from the model at rowIndex, while the RowDataEntity overload reads
     * it from the row's own data entity.
     */
    @Override
    public void setOutKeeperEnable(int rowIndex) {
        String outKeeperType = (String)getValue("outkeepertype", rowIndex);
        setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");
    }

    @Override
    public void setOutKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();

        String ownerType = entry.getString("outkeepertype");
        setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");
    }

    @Override
    public void setOutOwnerEnable(int rowIndex) {
        String outOwnerType = (String)getValue("outownertype", rowIndex);

        setOutOwnerEnable(rowIndex, outOwnerType);
    }

    @Override
    public void setOutOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();

        String outOwnerType = entry.getString("outownertype");
        setOutOwnerEnable(rowIndex, outOwnerType);
    }

    /**
     * An empty type disables "outowner", the three known types enable it, and any other value
     * leaves its current state as it was.
     */
    private void setOutOwnerEnable(int rowIndex, String outOwnerType) {
        if (StringUtils.isEmpty(outOwnerType)) {
            getView().setEnable(false, rowIndex, new String[] {"outowner"});
            return;
        }

        switch (outOwnerType) {
            case "bos_org":
            case "bd_customer":
            case "bd_supplier":
                getView().setEnable(true, rowIndex, new String[] {"outowner"});
                break;
            default:
                break;
        }
    }

    @Override
    public void setKeeperEnable(int rowIndex) {
        String keeperType = (String)getValue("keepertype", rowIndex);
        setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
    }

    @Override
    public void setKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();

        String ownerType = entry.getString("keepertype");
        setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
    }

    /**
     * The owner field goes through setOwnerFieldEnable, while keeper fields use
     * setKeeperOwnerEnable; both overloads read the same "ownertype" value from different sources.
     */
    @Override
    public void setOwnerEnable(int rowIndex) {
        String ownerType = (String)getValue("ownertype", rowIndex);
        setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }

    @Override
    public void setOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();

        String ownerType = entry.getString("ownertype");
        setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }

    /**
     * The order of checks decides the owner. A null invOrg gives null. No delegated org ids gives
     * the first owner of the bill org. A null reqOrg gives null. Otherwise the requesting org's
     * company is returned if it is in the delegated list, and if not, the first detail marked
     * default with an org id. Example: delegated ids [1, 2] and a requesting company of 2 return
     * 2; a company of 3 falls to the default detail.
     */
    @Override
    Long getDefaultOwner(DynamicObject invOrg, DynamicObject reqOrg) {
        if (invOrg == null) {
            return null;
        }

        // 先获取库存组织的委托组织，获取后优先条件是：当前库存组织下，存在（包含）申领组织的公司id，有则该公司id为默认所有者，否则为默认委托数据中默认所有者/货主
        Map<String, Object> delegation = getCacheDelegationMap(invOrg);

        List<Long> orgIds = (List<Long>)delegation.get("orgId");
        if (orgIds == null || orgIds.size() == 0) {
            // 如果委托表内没有配置，则取库存组织的第一个可选所有者
            DynamicObject orgDyc = (DynamicObject)getValue("org");
            List<Object> ownerList = getOwnerList(orgDyc);
            if (ownerList.size() > 0) {
                // The value is converted through toString, so the conversion works whatever
                // numeric type the list element has.
                return Long.valueOf(ownerList.get(0).toString());
            }
            return null;
        }

        if (reqOrg == null) {
            return null;
        }

        Long companyByOrg = getCompanyByOrg((Long)reqOrg.getPkValue());

        if (orgIds.contains(companyByOrg)) {
            return companyByOrg;
        } else {
            List<Map<String, Object>> detailList = (List<Map<String, Object>>)delegation.get("data");

            for (Map<String, Object> detailMap : detailList) {
                Boolean isDefault = (Boolean)detailMap.get("isDefault");
                Object orgId = detailMap.get("orgId");

                if (isDefault && orgId != null) {
                    // 目前委托关系，默认值类型为org
                    return orgId instanceof Long ? (Long)orgId : Long.valueOf(orgId.toString());
                }
            }
        }

        return null;
    }

    /**
     * 获取缓存的委托关系，如果没有，则重新获取并且存储缓存
     */
    private Map<String, Object> getCacheDelegationMap(DynamicObject invOrg) {
        // An empty map is stored when the query returns null, so an org with no relations is
        // queried only once per instance, and callers always get a non-null map.
        Long orgId = (Long)invOrg.getPkValue();
        Map<String, Object> delegation = delegationOrgMap.get(orgId);
        if (delegation == null) {
            delegation = getDelegationOrgList(orgId);
            delegation = delegation == null ? new HashMap<String, Object>(0) : delegation;
            delegationOrgMap.put(orgId, delegation);
        }

        return delegation;
    }

    /**
     * Builds the relation query from the inventory org with fixed from and to view-type codes and
     * the "fromorg" direction, and returns the helper's map as is, which getCacheDelegationMap
     * replaces with an empty map when null.
     */
    private Map<String, Object> getDelegationOrgList(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();

        // 设置源组织
        param.setOrgId(orgId);
        // 单据是库存组织，功能为组织功能委托――功能组织类型=库存组织
        param.setFromViewType("10");
        param.setToViewType("05");
        param.setDirectViewType("fromorg");
        Map<String, Object> orgRelation = OrgUnitServiceHelper.getOrgRelation(param);

        return orgRelation;
    }

}
