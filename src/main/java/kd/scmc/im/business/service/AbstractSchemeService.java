/*
 * Shared base for inventory scheme services that work either on an open form or on a bare bill
 * data package. Values come from the view's model when a view is set, otherwise from the bill, so
 * at least one of the two must be provided. Owner candidates combine the related owners from
 * OwnerHelper with the organization's company, and getDefaultOwner chooses among them. The enable
 * setters need a view.
 */
package kd.scmc.im.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.OwnerHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 库存方案服务的公共部分：按表单视图或单据数据包取值，货主范围、默认货主和货主/保管者字段的锁定
 */
public abstract class AbstractSchemeService implements InvSchemeService {

    protected IFormView view;

    protected DynamicObject bill;

    public AbstractSchemeService() {

    }

    public AbstractSchemeService(DynamicObject bill) {
        this.bill = bill;
    }

    public AbstractSchemeService(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /**
     * 表头字段值：有视图时取模型的值，否则取单据数据包的值
     */
    protected Object getValue(String key) {
        // When both a view and a bill are present, the view takes precedence.
        if (view != null) {
            return view.getModel().getValue(key);
        }
        return bill.get(key);
    }

    /**
     * 分录（billentry）字段值
     */
    protected Object getValue(String key, int rowIndex) {
        if (view != null) {
            return view.getModel().getValue(key, rowIndex);
        }
        // Without a view, rows are taken from billentry by position, so rowIndex must fall within
        // that collection.
        return bill.getDynamicObjectCollection("billentry").get(rowIndex).get(key);
    }

    /**
     * 库存组织的可选货主：组织的货主及组织所属公司的主财务组织
     */
    protected List<Object> getOwnerList(DynamicObject org) {
        return org == null ? new ArrayList<Object>(0) : getOwners((Long)org.getPkValue());
    }

    protected List<Long> getOwnerList(Long orgId) {
        List<Long> owners = new ArrayList<Long>(16);
        if (orgId != null) {
            for (Object owner : getOwners(orgId)) {
                // Owner ids are converted through their string form, so both the string "1001" and
                // an Integer 1001 become Long 1001.
                owners.add(Long.valueOf(owner.toString()));
            }
        }
        return owners;
    }

    private List<Object> getOwners(Long orgId) {
        List<Object> owners = new ArrayList<Object>(OwnerHelper.getOwners(orgId));
        Long companyId = getCompanyByOrg(orgId);
        // The company is added only if it is not already there, so a company that is already a
        // related owner is not duplicated and keeps its place.
        if (companyId != null && !owners.contains(companyId)) {
            owners.add(companyId);
        }
        return owners;
    }

    /**
     * 组织所属公司的主财务组织，找不到时为null
     */
    protected Long getCompanyByOrg(Long orgId) {
        Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        if (companyByOrg == null) {
            return null;
        }
        Object companyId = companyByOrg.get("id");
        // An absent or empty id gives null instead of a parse error.
        return companyId == null || StringUtils.isEmpty(companyId.toString()) ? null
            : Long.valueOf(companyId.toString());
    }

    /**
     * 默认货主：业务组织所属公司是库存组织的可选货主时取该公司，否则取库存组织的第一个可选货主
     */
    Long getDefaultOwner(DynamicObject invOrg, DynamicObject bizOrg) {
        if (invOrg == null) {
            return null;
        }
        List<Object> owners = getOwnerList(invOrg);
        if (bizOrg != null) {
            Long companyId = getCompanyByOrg((Long)bizOrg.getPkValue());
            if (companyId != null && owners.contains(companyId)) {
                return companyId;
            }
        }
        // Falls back to the first candidate, which is the first related owner, or the company when
        // there are no related owners; for example, with candidates [2001, 3001], a business
        // company of 3001 returns 3001 and any other company returns 2001.
        return owners.isEmpty() ? null : Long.valueOf(owners.get(0).toString());
    }

    /**
     * 保管者字段：类型为客户或供应商时可改；组织类型的保管者就是库存组织本身，与空类型一样锁定
     */
    protected void setKeeperOwnerEnable(int rowIndex, String type, String key) {
        boolean enable = "bd_customer".equals(type) || "bd_supplier".equals(type);
        // Needs a view; a service built from a bill alone has no view to lock fields on.
        getView().setEnable(enable, rowIndex, new String[] {key});
    }

    /**
     * 货主字段：有货主类型时可改，类型为空时锁定
     */
    protected void setOwnerFieldEnable(int rowIndex, String type, String key) {
        getView().setEnable(StringUtils.isNotEmpty(type), rowIndex, new String[] {key});
    }
}
