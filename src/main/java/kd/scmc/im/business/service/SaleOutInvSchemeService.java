/*
 * Supplies per-row defaults, picker filters and editability for the owner and keeper fields of an
 * outbound sales bill. Each part branches on a type string: "bos_org", "bd_customer" or
 * "bd_supplier". Default getters read header fields (org, customer, bizorg) or row fields through
 * the inherited getValue, and they return a primary key or null. The F7 handlers turn the same
 * type into a QFilter on the list picker. They cancel the picker when no stock org is chosen. The
 * out-owner default is resolved lazily into defOwnerOrgId, which is shared by every call on the
 * same instance and mirrored in the view's page cache.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动策略for SaleOutBill
 *
 *
 */
public class SaleOutInvSchemeService extends AbstractSchemeService {

    /**
     * constructor
     */
    public SaleOutInvSchemeService() {
        super();
    }

    /**
     * constructor by DynamicObject
     *
     * @param bill Dynamicobject
     */
    public SaleOutInvSchemeService(DynamicObject bill) {
        super(bill);
    }

    /**
     * constructor by IFormView
     *
     * @param view
     */
    public SaleOutInvSchemeService(IFormView view) {
        super(view);
    }

    /**
     * 默认货主信息
     *
     * @param ownerType 货主类型
     * @param rowIndex  行号
     * @return
     */
    @Override
    public Object getDefalutOwner(String ownerType, int rowIndex) {
        Object owner = null;
        // The row's outowner is read before the empty-type check, so the lookup happens even when
        // ownerType is empty.
        DynamicObject outowner = (DynamicObject) this.getValue("outowner", rowIndex);
        if (StringUtils.isEmpty(ownerType)) {
            return owner;
        }
        switch (ownerType) {
            // For an org-type owner, the default is copied from the same row's outowner. A null
            // outowner leaves the result null.
            case "bos_org":
                if (outowner != null) {
                    owner = outowner.getPkValue();
                }
                break;
            case "bd_customer":
                // Customer is read without rowIndex, so every row gets the same header-level
                // customer as its default.
                DynamicObject customer = (DynamicObject) this.getValue("customer");
                if (customer != null) {
                    owner = customer.getPkValue();
                }
                break;
            // Supplier owners get no default, and null is returned, the same as for unknown types.
            case "bd_supplier":
                break;
            default:
        }
        return owner;
    }

    /**
     * 默认保管者信息
     *
     * @param keeperType 保管者类型
     * @param rowIndex   行号
     * @return
     */
    @Override
    public Object getDefalutKeeper(String keeperType, int rowIndex) {
        Object keeper = null;
        if (StringUtils.isEmpty(keeperType)) {
            return keeper;
        }
        switch (keeperType) {
            case "bos_org":
                // An org-type keeper defaults to the header stock org's key, whatever the row is.
                DynamicObject org = (DynamicObject) this.getValue("org");
                if (org != null) {
                    keeper = org.getPkValue();
                }
                break;
            case "bd_customer":
                DynamicObject customer = (DynamicObject) this.getValue("customer");
                if (customer != null) {
                    keeper = customer.getPkValue();
                }
                break;
            case "bd_supplier":
                break;
            default:

                // nothing to do
        }
        return keeper;
    }

    /**
     * @Description: 根据调出货主类型获取调出货主
     * @param ownerType：货主类型
     * @return Long： 货主
     */
    @Override
    public Object getDefalutOutOwner(String ownerType, int rowIndex) {
        Long owner = null;
        // The branch is chosen by this row's outownertype value. The ownerType parameter is not
        // read.
        String outOwner = (String) this.getValue("outownertype", rowIndex);
        if (StringUtils.isEmpty(outOwner)) {
            return owner;
        }
        switch (outOwner) {
            case "bos_org":
                // The default owner org is resolved at most once per instance. After the first
                // call, defOwnerOrgId is non-null and is reused for every row.
                if (defOwnerOrgId == null) {
                    initDefOwnerOrgId();
                }
                // 0L is the marker for "looked up, nothing found", so the caller gets null rather
                // than 0.
                if (!defOwnerOrgId.equals(0L)) {
                    owner = defOwnerOrgId;
                }
                break;
            case "bd_customer":
                DynamicObject customer = (DynamicObject) this.getValue("customer");
                if (customer != null) {
                    // The cast requires the customer primary key to be a Long.
                    owner = (Long) customer.getPkValue();
                }
                break;
            case "bd_supplier":
                break;
            default:
                break;
        }
        return owner;
    }

    /**
     * Null means not yet resolved, and 0L means resolved with no owner. This class never resets
     * it, so a later change of org or bizorg is not reflected in this instance.
     */
    private Long defOwnerOrgId = null;

    /**
     * Fills defOwnerOrgId from the stock org and bizorg. When a view exists, the result is cached
     * in the page cache so other instances on the same page skip getDefaultOwner. Without a view,
     * it is computed directly each time this runs.
     */
    private void initDefOwnerOrgId() {
        DynamicObject bizOrg = (DynamicObject) this.getValue("bizorg");
        DynamicObject orgDyc = (DynamicObject) this.getValue("org");
        if (bizOrg != null && orgDyc != null) {
            if (view != null) {
                // The cache key joins both ids with "$". For example, org id 100 and bizorg id 200
                // give "100$200", so each org pair is cached separately.
                String key = orgDyc.getString("id") + "$" + bizOrg.getString("id");
                String cacheOwnerId = view.getPageCache().get(key);
                // A stored "0" is not blank. A pair whose lookup found no owner is therefore
                // remembered and not looked up again.
                if (StringUtils.isBlank(cacheOwnerId)) {
                    // 根据库存组织获取到默认货主ID
                    defOwnerOrgId = this.getDefaultOwner(orgDyc, bizOrg);
                    // The page cache holds strings, so a null result is written as "0" and read
                    // back later as 0L.
                    view.getPageCache().put(key, (defOwnerOrgId == null ? "0" : defOwnerOrgId.toString()));
                } else {
                    defOwnerOrgId = Long.parseLong(cacheOwnerId);
                }
            } else {
                // 根据库存组织获取到默认货主ID
                defOwnerOrgId = this.getDefaultOwner(orgDyc, bizOrg);
            }
        }
        // This also covers a missing org or bizorg: the field becomes 0L. Later calls then skip
        // the lookup and return null.
        if (defOwnerOrgId == null) {
            defOwnerOrgId = 0L;
        }
    }

    /**
     * @Description: 根据保管者类型获取保管者
     * @param keeperType：保管者类型
     * @return Long： 保管者
     */
    @Override
    public Object getDefalutOutKeeper(String keeperType, int rowIndex) {
        // Same mapping as getDefalutKeeper, but each key is cast to Long, so non-Long keys would
        // fail here.
        Long keeper = null;
        if (StringUtils.isEmpty(keeperType)) {
            return keeper;
        }
        switch (keeperType) {
            case "bos_org":
                DynamicObject org = (DynamicObject) this.getValue("org");
                if (org != null) {
                    keeper = (Long) org.getPkValue();
                }
                break;
            case "bd_customer":
                DynamicObject customer = (DynamicObject) this.getValue("customer");
                if (customer != null) {
                    keeper = (Long) customer.getPkValue();
                }
                break;
            case "bd_supplier":
                break;
            default:
                break;
        }
        return keeper;
    }

    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent args, int rowIndex) {
        // The cast requires the F7 to open a list form.
        ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
        // Stays null for customer, supplier and unknown types. Those pickers get a null filter
        // when it is applied at the end.
        QFilter fiter = null;
        // 货主类型
        String ownerType = (String) this.getValue("ownertype", rowIndex);
        // With no owner type, the method returns before the filter line, so the picker opens with
        // whatever filter it already had.
        if (StringUtils.isEmpty(ownerType)) {
            // 如果货主类型为空,无法筛选出结果
            return;
        }
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (ownerType) {
            case "bos_org":
                // Each of the three types needs a stock org. Without one, a tip is shown and the
                // event is cancelled, so the picker does not open.
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                // Candidates are limited to the ids that getOwnerList returns for this org object.
                fiter = new QFilter("id", "in", getOwnerList(org));
                // 组织功能
                showParameter.setCustomParam("orgFuncId", "10");
                break;
            case "bd_customer":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
        // Reached by every non-cancelled case with a type. For non-org types, the filter set here
        // is null.
        showParameter.getListFilterParameter().setFilter(fiter);

    }

    @Override
    public void setKeeperF7Select(BeforeF7SelectEvent args, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
        String keeperType = (String) this.getValue("keepertype", rowIndex);
        if (StringUtils.isEmpty(keeperType)) {
            // 如果保管者类型为空, 无法筛选出结果
            return;
        }
        QFilter fiter = null;
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (keeperType) {
            case "bos_org":
                // No org check is made here. The candidates are limited to the stock org itself,
                // and with no org the filter compares id to null.
                fiter = new QFilter("id", "=", (org == null ? null : org.getPkValue()));
                break;
            case "bd_customer":
                // Customer and supplier keepers need a stock org but get no filter of their own.
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(fiter);
    }

    /**
     * 设置调出货主F7选择
     *
     * @param args
     * @param rowIndex
     */
    @Override
    public void setOutOwnerF7Select(BeforeF7SelectEvent args, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
        // 货主类型
        String ownerType = (String) this.getValue("outownertype", rowIndex);
        if (StringUtils.isEmpty(ownerType)) {
            // 如果货主类型为空, 无法筛选出结果
            return;
        }
        QFilter fiter = null;
        DynamicObject org = (DynamicObject) this.getValue("org");
        DynamicObject bizType = (DynamicObject) this.getValue("biztype");
        switch (ownerType) {
            case "bos_org":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                // Unlike setOwnerF7Select, this passes the org's key, cast to Long, to
                // getOwnerList.
                fiter = new QFilter("id", "in", getOwnerList((Long) org.getPkValue()));
                // 组织功能
                showParameter.setCustomParam("orgFuncId", "10");
                break;
            case "bd_customer":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                // Only a biztype whose domain equals "6" limits suppliers to those with enablevmi
                // true. Other biz types, or no biztype, leave suppliers unfiltered.
                if (bizType != null && "6".equals(bizType.get("domain"))) {
                    fiter = new QFilter("enablevmi", "=", true);
                }
                break;
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(fiter);
    }

    /**
     * 设置调出保管者F7选择
     *
     * @param args
     * @param rowIndex
     */
    @Override
    public void setOutKeeperF7Select(BeforeF7SelectEvent args, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
        String keeperType = (String) this.getValue("outkeepertype", rowIndex);
        if (StringUtils.isEmpty(keeperType)) {
            // 如果保管者类型为空, 无法筛选出结果;
            return;
        }
        QFilter fiter = null;
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (keeperType) {
            case "bos_org":
                // Same as the keeper picker: candidates are limited to the stock org, and no tip
                // is shown when the org is missing.
                fiter = new QFilter("id", "=", (org == null ? null : org.getPkValue()));
                break;
            case "bd_customer":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    // 未选择库存组织
                    this.getView().showTipNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ORG()));
                    // 阻止事件操作
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(fiter);
    }

    /**
     * 调出保管者关联字段改变时,控制是否可修改
     *
     * @param rowIndex
     */
    @Override
    public void setOutKeeperEnable(int rowIndex) {
        // Keeper editability uses the inherited setKeeperOwnerEnable, while the owner methods
        // below use the private setOwnerEnable in this class.
        String keeperType = (String) this.getValue("outkeepertype", rowIndex);
        setKeeperOwnerEnable(rowIndex, keeperType, "outkeeper");
    }

    @Override
    public void setOutKeeperEnable(RowDataEntity entity) {
        // This overload reads the type straight from the row's data object instead of through
        // getValue. The row index is taken from the same entity.
        DynamicObject entryData = entity.getDataEntity();
        int rowIndex = entity.getRowIndex();
        String keeperType = entryData.getString("outkeepertype");
        setKeeperOwnerEnable(rowIndex, keeperType, "outkeeper");
    }

    /**
     * 调出货主字段改变,控制是否可修改
     *
     * @param rowIndex
     */
    @Override
    public void setOutOwnerEnable(int rowIndex) {
        // Applies the private owner rule to the "outowner" field, using this row's outownertype.
        String ownerType = (String) this.getValue("outownertype", rowIndex);
        setOwnerEnable(rowIndex, ownerType, "outowner");
    }

    @Override
    public void setOutOwnerEnable(RowDataEntity entity) {
        // Same as the int overload, but the type comes from the row entity's own data.
        DynamicObject entryData = entity.getDataEntity();
        int rowIndex = entity.getRowIndex();
        String ownerType = entryData.getString("outownertype");
        setOwnerEnable(rowIndex, ownerType, "outowner");
    }

    /**
     * 保管者字段类型改变,控制保管者是否可修改
     *
     * @param rowIndex
     */
    @Override
    public void setKeeperEnable(int rowIndex) {
        // Applies the inherited keeper rule to the "keeper" field, using this row's keepertype.
        String keeperType = (String) this.getValue("keepertype", rowIndex);
        setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
    }

    @Override
    public void setKeeperEnable(RowDataEntity entity) {
        // Reads keepertype from the row's data object rather than through getValue.
        DynamicObject entryData = entity.getDataEntity();
        int rowIndex = entity.getRowIndex();
        String keeperType = entryData.getString("keepertype");
        setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
    }

    /**
     * 货主字段改变时,控制货主是否可修改
     *
     * @param rowIndex
     */
    @Override
    public void setOwnerEnable(int rowIndex) {
        // Applies the private owner rule to the "owner" field, using this row's ownertype.
        String ownerType = (String) this.getValue("ownertype", rowIndex);
        setOwnerEnable(rowIndex, ownerType, "owner");

    }

    @Override
    public void setOwnerEnable(RowDataEntity entity) {
        // Reads ownertype from the row's data object rather than through getValue.
        DynamicObject entryData = entity.getDataEntity();
        int rowIndex = entity.getRowIndex();
        String ownerType = entryData.getString("ownertype");
        setOwnerEnable(rowIndex, ownerType, "owner");

    }

    /**
     * 设置货主是否可改
     *
     * @param rowIndex
     * @param keeperOwnerType
     * @param keeperOwnerKey
     */
    private void setOwnerEnable(int rowIndex, String keeperOwnerType, final String keeperOwnerKey) {
        // An empty type always disables the field on that row, because there is nothing to choose
        // from until a type is set.
        if (StringUtils.isEmpty(keeperOwnerType)) {
            this.getView().setEnable(false, rowIndex, new String[]{keeperOwnerKey});
            return;
        }
        // The three known types enable the field. Any other value leaves the current enable state
        // unchanged, since neither setEnable call runs.
        switch (keeperOwnerType) {
            case "bos_org":
            case "bd_customer":
            case "bd_supplier":
                this.getView().setEnable(true, rowIndex, new String[]{keeperOwnerKey});
                break;
            default:
                break;
        }
    }

}
