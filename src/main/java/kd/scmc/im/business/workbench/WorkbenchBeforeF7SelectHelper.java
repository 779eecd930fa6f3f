/*
 * Narrows the rows offered in the F7 selection lists of an inventory workbench form.
 * beforeF7Select dispatches on the field key to a private helper. Each helper reads the fields the
 * choice depends on (organisations, warehouse, bill type, business type, inventory scheme,
 * material, base unit) from the view's model and writes a QFilter into the list's show parameter.
 * When a required field is missing from the form or still empty, most helpers show a localized tip
 * and cancel the event, so the list does not open. Owner lists come from organisation relations or
 * from a comma-joined string kept per organisation in the view's page cache, which is the only
 * state shared between calls.
 */
package kd.scmc.im.business.workbench;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.AssistantFlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * Holds only static methods and no fields; every method works on the view and event passed in, so
 * one instance-free helper serves all workbench forms.
 */
public class WorkbenchBeforeF7SelectHelper {

    /**
     * The key is the F7 field key and formId is the bill form the workbench works on. Any key
     * containing the substring auxpty, wherever it appears, is routed to auxPtyFilter before the
     * switch. Keys the switch does not list fall to default and leave the list unchanged, as do
     * the owner keys when no organisation owner type is chosen.
     */
    public static void beforeF7Select(String key, BeforeF7SelectEvent beforeF7SelectEvent, IFormView view, String formId) {
        if (key.contains("auxpty")) {
            auxPtyFilter(beforeF7SelectEvent, view);
            return;
        }
        IDataModel model = view.getModel();
        // The cast runs for every non-auxpty key, including ones the switch ignores, so a show
        // parameter that is not a ListShowParameter fails here with ClassCastException.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (key) {
            case "billtype": // 单据类型
                billTypeFilter(beforeF7SelectEvent, formId);
                break;
            case "biztype": // 业务类型
                bizTypeFilter(beforeF7SelectEvent, formId, view);
                break;
            case "invscheme": // 库存事务
                invSchemeFilter(beforeF7SelectEvent, formId, view);
                break;
            case "supplier": // 供应商
                supplierFilter(beforeF7SelectEvent, view);
                break;
            case "customer": // 客户
                customerFilter(beforeF7SelectEvent, view);
                break;
            case "inorg": // 入库组织
            case "outorg": // 出库组织
                // In-organisation and out-organisation share one rule: a user with permission on
                // all organisations sees an unfiltered list, and anyone else sees only the
                // organisations returned as permitted for the current user id.
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(UserServiceHelper.getCurrentUserId(), false);
                // 是否拥有全部权限
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                if (hasAllOrgPerm){
                    break;
                }
                List<Long> hasPermOrgList = hasPermOrgResult.getHasPermOrgs();
                // setFilter sets the list's single filter. auxPtyOrgFilter instead appends to the
                // list's QFilters collection, so earlier entries there are kept.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, hasPermOrgList));
                break;
            case "materiel": // 物料
                setMaterielFilter(beforeF7SelectEvent, view, model);
                break;
            case "unit": // 单位
                setUnitFilter(beforeF7SelectEvent, view);
                break;
            case "outlocation": // 出库仓位
                setOutLocationFilter(beforeF7SelectEvent, view);
                break;
            case "outwarehouse": // 出库仓库
                setOutWareHouseFilter(beforeF7SelectEvent, view);
                break;
            case "inwarehouse": // 入库仓库
                setInWareHouseFilter(beforeF7SelectEvent, view);
                break;
            case "inlocation": // 入库仓位
                setInLocationFilter(beforeF7SelectEvent, view);
                break;
            case "outinvtype": // 出库库存类型
                // beforeInvTypeOrStatus takes the entry name on the inventory scheme and the
                // base-data field inside each row. The offered choices are the values found in
                // that entry.
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "outinvtypeentry", "outinvtype");
                break;
            case "outinvstatus": // 出库库存状态
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "outinvstatusentry", "outinvstatus");
                break;
            case "outownertype": // 出库货主类型
                // Owner type and keeper type read the same outinvstatusentry rows as the outbound
                // status, only a different column of each row.
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "outinvstatusentry", "outownertype");
                break;
            case "outowner": // 出库货主
                setOutOwnerFilter(beforeF7SelectEvent, view);
                break;
            case "outkeepertype": // 出库保管者类型
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "outinvstatusentry", "outkeepertype");
                break;
            case "ininvtype": // 入库库存类型
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "invtypeentry", "invtype");
                break;
            case "ininvstatus": // 入库库存状态
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "invstatusentry", "invstatus");
                break;
            case "inownertype": // 入库货主类型
                // On the inbound side the entry names drop the in prefix (invtypeentry,
                // invstatusentry) and so do the column names (invtype, invstatus, ownertype,
                // keepertype).
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "invstatusentry", "ownertype");
                break;
            case "inowner": // 入库货主
                setInOwnerFilter(beforeF7SelectEvent, view);
                break;
            case "inkeepertype": // 入库保管者类型
                beforeInvTypeOrStatus(beforeF7SelectEvent, view, "invstatusentry", "keepertype");
                break;
            case "projectno": // 项目
                setProjectFilter(beforeF7SelectEvent, view);
                break;
            default:
                break;
        }
    }

    // 辅助属性过滤,传递参数
    private static void auxPtyFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        // Both organisation fields are optional. The check runs in two steps: first whether the
        // form defines the field at all, then whether it holds a value. Either organisation alone
        // is enough to go on.
        IDataModel model = view.getModel();
        IDataEntityProperty property = model.getProperty("inorg");
        IDataEntityProperty outOrgProperty = model.getProperty("outorg");
        if (property == null && outOrgProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织或入库组织。", "WorkbenchBeforeF7SelectHelper_10", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // A field the form does not define is treated like an empty one, so the model is never
        // asked for a property it lacks.
        DynamicObject materielInOrg = property == null ? null : (DynamicObject)model.getValue("inorg");
        DynamicObject materielOutOrg = outOrgProperty == null ? null : (DynamicObject)model.getValue("outorg");

        if (materielInOrg == null && materielOutOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织或入库组织。", "WorkbenchBeforeF7SelectHelper_10", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Holds the in-organisation id first and then the out-organisation id. With both set the
        // list has two entries, even when both point at the same organisation. With one set it has
        // one entry.
        List<Long> orgList = new ArrayList<>(2);

        if (materielInOrg != null) {
            orgList.add(materielInOrg.getLong("id"));
        }
        if (materielOutOrg != null) {
            orgList.add(materielOutOrg.getLong("id"));
        }
        // Hands the ids to the public filter method, which callers outside this class can also use
        // with their own organisation list.
        auxPtyOrgFilter(beforeF7SelectEvent, orgList);
    }

    /**
     * 辅助属性根据组织参数进行过滤
     */
    public static void auxPtyOrgFilter(BeforeF7SelectEvent beforeF7SelectEvent, List<Long> orgList) {
        // Assistant-data fields take their filter from the assistant data service, keyed by the
        // group loaded for the field's assist type. The group id falls back to 0 when no group
        // record is found. Other fields use the base-data filter of the list's own form id.
        // The filter of every organisation in the list is applied.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if(beforeF7SelectEvent.getSource() instanceof AssistantFlexEdit) {
            AssistantProp assistantProp = (AssistantProp)((AssistantFlexEdit)beforeF7SelectEvent.getSource()).getProperty();
            String assistType = assistantProp.getAsstTypeId();
            DynamicObject group = BusinessDataServiceHelper.loadSingle(assistType, EntityMetadataCache.getDataEntityType("bos_assistantdatagroup"));
            long groupId = null == group ? 0L : ((Long)group.getPkValue());
            IAssistantDataService assistantDataService =(IAssistantDataService) ServiceFactory.getService(IAssistantDataService.class);
            QFilter qfilter;
            for (Long orgId : orgList) {
                qfilter = assistantDataService.getAssistantDataFilter(groupId, orgId);
                // One filter is added per organisation, so two organisations give two appended
                // filters for the same group.
                showParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }else{
            for (Long orgId : orgList) {
                // The base-data filter is keyed by the bill form id of the list being opened, so
                // the same loop serves any base-data type the field points to.
                QFilter baseDataFilter =  BaseDataServiceHelper.getBaseDataFilter(showParameter.getBillFormId(),orgId);
                showParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        }

    }

    // 单据类型
    private static void billTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent, String formId) {
        QFilter qFilter = new QFilter("billformid.id", "=", formId);
        qFilter.and("enable", "=", "0");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The list shows only bill types whose billformid.id equals the workbench's form id, for
        // example every bill type registered for im_otherinbill when formId is im_otherinbill.
        showParameter.getListFilterParameter().setFilter(new QFilter("billformid.id", "=", formId));
    }
    //入库仓位,根据入库仓库动态过滤
    private static void setInLocationFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();

        // Same two-step guard as the organisation checks. The form must define inwarehouse and a
        // warehouse must be chosen, otherwise the tip asks for the inbound warehouse and the list
        // stays closed.
        IDataEntityProperty property = model.getProperty("inwarehouse");
        if (property == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库仓库。", "WorkbenchBeforeF7SelectHelper_7", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        DynamicObject inWareHouse = (DynamicObject)model.getValue("inwarehouse");
        if (inWareHouse == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库仓库。", "WorkbenchBeforeF7SelectHelper_7", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // The location filter is built from the whole warehouse object by WarehouseHelper, so the
        // offered locations follow whatever that helper reads from the warehouse.
        QFilter inWareHouseFilter = WarehouseHelper.buildLocationQFilter(inWareHouse);

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(inWareHouseFilter);
    }
    // 出库仓位，根据出库仓库动态过滤
    private static void setOutLocationFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();

        // Mirror of setInLocationFilter for the outbound side. It reads outwarehouse and shows its
        // own tip text.
        IDataEntityProperty property = model.getProperty("outwarehouse");
        if (property == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库仓库。", "WorkbenchBeforeF7SelectHelper_5", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        DynamicObject outWareHouse = (DynamicObject)model.getValue("outwarehouse");
        if (outWareHouse == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库仓库。", "WorkbenchBeforeF7SelectHelper_5", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // Locations are restricted by the chosen outbound warehouse through the same
        // WarehouseHelper builder as the inbound side.
        QFilter outWareHouseFilter = WarehouseHelper.buildLocationQFilter(outWareHouse);

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(outWareHouseFilter);
    }

    // 客户,根据出库组织动态过滤
    private static void customerFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        // Customers depend only on the out-organisation. The in-organisation is not consulted even
        // when it is filled.
        IDataEntityProperty property = model.getProperty("outorg");
        if (property == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织。", "WorkbenchBeforeF7SelectHelper_3", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        DynamicObject outOrg = (DynamicObject)model.getValue("outorg");
        if (outOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织。", "WorkbenchBeforeF7SelectHelper_3", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Starts from the customers visible to the out-organisation under base-data control.
        // Further conditions are ANDed onto that same filter object.
        QFilter outBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", outOrg.getLong("id"));

        outBaseDataFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // A customer must be both enabled and carry status C to appear.
        outBaseDataFilter.and("status", "=", "C");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(outBaseDataFilter);
    }

    // 供应商,根据入库组织动态过滤
    private static void supplierFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        // Suppliers depend only on the in-organisation, the counterpart of customerFilter, with
        // the same enable and status C conditions added afterwards.
        IDataEntityProperty property = model.getProperty("inorg");
        if (property == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织。", "WorkbenchBeforeF7SelectHelper_2", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        DynamicObject inOrg = (DynamicObject)model.getValue("inorg");
        if (inOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织。", "WorkbenchBeforeF7SelectHelper_2", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // Starts from the suppliers visible to the in-organisation under base-data control.
        QFilter inBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", inOrg.getLong("id"));
        inBaseDataFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        inBaseDataFilter.and("status", "=", "C");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(inBaseDataFilter);
    }


    // 业务类型，根据单据类型过滤
    private static void bizTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent, String formId, IFormView view) {
        IDataModel model = view.getModel();
        // The business type depends on the chosen bill type. Without one the tip asks for the bill
        // type first, which makes the bill type the first field to fill.
        IDataEntityProperty property = model.getProperty("billtype");
        if(property ==null){
            view.showTipNotification(ResManager.loadKDString("请先录入单据类型。", "WorkbenchBeforeF7SelectHelper_0", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject billType = (DynamicObject)view.getModel().getValue("billtype");
        if(billType ==null){
            view.showTipNotification(ResManager.loadKDString("请先录入单据类型。", "WorkbenchBeforeF7SelectHelper_0", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Business type ids allowed for the chosen bill type on this form; the rest of the method
        // only trims and applies this list.
        List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(),formId);
        // 其他入库单和其他出库单各自去除一个指定的业务类型
        Object[] objects = new Object[] {1037687972641726464L,1037688326724870144L};
        // Only one removal can happen per call, chosen by formId. Because the list is
        // List<Object>, remove(Object) removes by value, the first element equal to the boxed
        // Long, and not by index.
        if("im_otherinbill".equals(formId)&& bizTypeIds.contains(objects[0])){
            bizTypeIds.remove(objects[0]);
        }else if("im_otheroutbill".equals(formId)&& bizTypeIds.contains(objects[1])){
            bizTypeIds.remove(objects[1]);
        }
        if(bizTypeIds != null){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The list then offers exactly the remaining ids.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in,bizTypeIds));
        }
    }

    // 库存事务，根据业务类型过滤
    private static void invSchemeFilter(BeforeF7SelectEvent beforeF7SelectEvent, String formId, IFormView view) {
        IDataModel model = view.getModel();
        // Inventory schemes depend on the chosen business type, so they can be picked only after
        // bizTypeFilter's field is filled.
        IDataEntityProperty property = model.getProperty("biztype");

        if(property ==null){
            view.showTipNotification(ResManager.loadKDString("请先选择业务类型信息。", "WorkbenchBeforeF7SelectHelper_1", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject bizType = (DynamicObject)model.getValue("biztype");
        if(bizType ==null){
            view.showTipNotification(ResManager.loadKDString("请先选择业务类型信息。", "WorkbenchBeforeF7SelectHelper_1", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // A scheme qualifies when it belongs to this bill form, is enabled, and has a bitypeentry
        // row whose biztype is the chosen one and whose allowmanualadd is 1.
        QFilter qFilter = new QFilter("billform","=",formId);
        qFilter.and("bitypeentry.biztype","=",bizType.getPkValue());
        qFilter.and("enable","=",true);
        qFilter.and("bitypeentry.allowmanualadd","=","1");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    // 物料,根据出入库组织过滤
    private static void setMaterielFilter(BeforeF7SelectEvent evt, IFormView view, IDataModel model) {
        // Same either-organisation guard as auxPtyFilter, with the same tip text.
        IDataEntityProperty property = model.getProperty("inorg");
        IDataEntityProperty outOrgProperty = model.getProperty("outorg");
        if (property == null && outOrgProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织或入库组织。", "WorkbenchBeforeF7SelectHelper_10", "scmc-im-business", new Object[]{}));
            evt.setCancel(true);
            return;
        }
        DynamicObject materielInOrg = property == null ? null : (DynamicObject)model.getValue("inorg");
        DynamicObject materielOutOrg = outOrgProperty == null ? null : (DynamicObject)model.getValue("outorg");

        if (materielInOrg == null && materielOutOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织或入库组织。", "WorkbenchBeforeF7SelectHelper_10", "scmc-im-business", new Object[]{}));
            evt.setCancel(true);
            return;
        }
        // Status C and enable 1 are checked on the master material (masterid), not on the
        // inventory-info record itself.
        QFilter materielFilter = new QFilter("masterid.status", "=", "C");
        materielFilter.and("masterid.enable", "=", "1");
        // Each filled organisation ANDs its own base-data filter. For in-organisation A and
        // out-organisation B the result is status C, enable 1, visible to A and visible to B, so a
        // material must be shared with both.
        if (materielInOrg != null) {
            QFilter materielBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", materielInOrg.getLong("id"));
            materielFilter.and(materielBaseDataFilter);
        }
        if (materielOutOrg != null) {
            QFilter materielBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", materielOutOrg.getLong("id"));
            materielFilter.and(materielBaseDataFilter);
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(materielFilter);
    }

    // 项目,根据出入库组织动态过滤
    private static void setProjectFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        // Same either-organisation guard as the material filter.
        IDataEntityProperty property = model.getProperty("inorg");
        IDataEntityProperty outOrgProperty = model.getProperty("outorg");
        if (property == null && outOrgProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织或入库组织。", "WorkbenchBeforeF7SelectHelper_10", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject inOrg = property == null ? null : (DynamicObject)model.getValue("inorg");
        DynamicObject outOrg = outOrgProperty == null ? null : (DynamicObject)model.getValue("outorg");

        if (inOrg == null && outOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入出库组织或入库组织。", "WorkbenchBeforeF7SelectHelper_10", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // When both organisations are filled, the out-organisation assignment runs last and
        // replaces the in-organisation filter. Only one organisation's base-data filter reaches
        // the projects list.
        QFilter projectBaseDataFilter =null;
        if (inOrg != null) {
            projectBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", inOrg.getLong("id"));

        }
        if (outOrg != null) {
            projectBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", outOrg.getLong("id"));
        }
        QFilter projectFilter = new QFilter("status", "=", "C");
        projectFilter.and("enable", "=", "1");
        // After the guard at least one organisation is set, so projectBaseDataFilter has been
        // assigned by one of the two branches before it is ANDed here.
        projectFilter.and(projectBaseDataFilter);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(projectFilter);
    }

    // 出库仓库，优先根据出库组织过滤
    private static void setOutWareHouseFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        // Either organisation may be missing from the form, but at least one must be filled.
        IDataEntityProperty outOrgProperty = model.getProperty("outorg");
        IDataEntityProperty inOrgProperty = model.getProperty("inorg");
        if (outOrgProperty == null && inOrgProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject outOrg = outOrgProperty == null ? null : (DynamicObject)model.getValue("outorg");
        DynamicObject inOrg =   inOrgProperty  == null ? null : (DynamicObject)model.getValue("inorg");
        if (inOrg == null && outOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // The three branches always put exactly one id in the list: the out-organisation when it
        // is set, otherwise the in-organisation. With out-organisation 100 and in-organisation 200
        // the list is [100].
        List<Object> orgIdList = new ArrayList<>(2);
        if(outOrg == null && inOrg != null){
            orgIdList.add(inOrg.getPkValue());
        }
        if(outOrg != null && inOrg == null){
            orgIdList.add(outOrg.getPkValue());
        }
        if(outOrg != null && inOrg != null){
            orgIdList.add(outOrg.getPkValue());
        }

        // Warehouses are fetched for that single organisation and the list is limited to their
        // ids.
        List<Long> allWarehouse = WarehouseHelper.getAllWarehouse(orgIdList);
        QFilter qFilter = new QFilter("id", QCP.in,allWarehouse);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
    // 入库仓库，优先根据入库组织过滤
    private static void setInWareHouseFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        IDataEntityProperty outOrgProperty = model.getProperty("outorg");
        IDataEntityProperty inOrgProperty = model.getProperty("inorg");
        if (outOrgProperty == null && inOrgProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject outOrg = outOrgProperty == null ? null : (DynamicObject)model.getValue("outorg");
        DynamicObject inOrg =   inOrgProperty  == null ? null : (DynamicObject)model.getValue("inorg");
        if (inOrg == null && outOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Same selection with the preference reversed: the in-organisation wins when both are set.
        // With out-organisation 100 and in-organisation 200 the list is [200].
        List<Object> orgIdList = new ArrayList<>(2);
        if(outOrg == null && inOrg != null){
            orgIdList.add(inOrg.getPkValue());
        }
        if(outOrg != null && inOrg == null){
            orgIdList.add(outOrg.getPkValue());
        }
        if(outOrg != null && inOrg != null){
            orgIdList.add(inOrg.getPkValue());
        }

        List<Long> allWarehouse = WarehouseHelper.getAllWarehouse(orgIdList);
        QFilter qFilter = new QFilter("id", QCP.in,allWarehouse);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    //入库货主
    private static void setInOwnerFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        // The owner list is filtered only when the form has inownertype and its value is bos_org.
        // Any other owner type returns without cancelling, so the list opens unfiltered.
        IDataEntityProperty property = model.getProperty("inownertype");
        if(property ==null){
            return;
        }

        String inOwnerType = (String)model.getValue("inownertype");
        if(!"bos_org".equals(inOwnerType)){
            return;
        }
        IDataEntityProperty outOrgProperty = model.getProperty("outorg");
        IDataEntityProperty inOrgProperty = model.getProperty("inorg");
        if (outOrgProperty == null && inOrgProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject outOrg = outOrgProperty == null ? null : (DynamicObject)model.getValue("outorg");
        DynamicObject inOrg =   inOrgProperty  == null ? null : (DynamicObject)model.getValue("inorg");
        if (inOrg == null && outOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // One organisation is picked, preferring the in-organisation when both are filled, the
        // same preference as setInWareHouseFilter.
        Object orgId = null;
        if(outOrg == null && inOrg != null){
            orgId = inOrg.getPkValue();
        }
        if(outOrg != null && inOrg == null){
            orgId = outOrg.getPkValue();
        }
        if(outOrg != null && inOrg != null){
            orgId = inOrg.getPkValue();
        }

        // The primary key is cast to Long, so an organisation key of another type fails here with
        // ClassCastException.
        List<Long> ownerList = getOwnerList((Long)orgId, view);
        QFilter filter = new QFilter("id", QCP.in, ownerList);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Passes the same function code 10 that getOwnerList checks to the owner list through a
        // custom parameter, alongside the id filter.
        showParameter.setCustomParam("orgFuncId", "10");
        showParameter.getListFilterParameter().setFilter(filter);
    }
    //出库货主
    private static void setOutOwnerFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        // Mirror of setInOwnerFilter, gated by outownertype being bos_org.
        IDataEntityProperty property = model.getProperty("outownertype");
        if(property ==null){
            return;
        }
        String outOwnerType = (String)model.getValue("outownertype");
        if(!"bos_org".equals(outOwnerType)){
            return;
        }
        IDataEntityProperty outOrgProperty = model.getProperty("outorg");
        IDataEntityProperty inOrgProperty = model.getProperty("inorg");
        if (outOrgProperty == null && inOrgProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject outOrg = outOrgProperty == null ? null : (DynamicObject)model.getValue("outorg");
        DynamicObject inOrg =   inOrgProperty  == null ? null : (DynamicObject)model.getValue("inorg");
        if (inOrg == null && outOrg == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入入库组织或者出库组织。", "WorkbenchBeforeF7SelectHelper_6", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // Prefers the out-organisation when both are filled; otherwise whichever one is set.
        Object orgId = null;
        if(outOrg == null && inOrg != null){
            orgId = inOrg.getPkValue();
        }
        if(outOrg != null && inOrg == null){
            orgId = outOrg.getPkValue();
        }
        if(outOrg != null && inOrg != null){
            orgId = outOrg.getPkValue();
        }

        // The selected organisation goes through the same owner resolution as the inbound side.
        List<Long> ownerList = getOwnerList((Long)orgId, view);
        QFilter filter = new QFilter("id", QCP.in, ownerList);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.setCustomParam("orgFuncId", "10");
        showParameter.getListFilterParameter().setFilter(filter);
    }
    // 出入库库存事务
    private static DynamicObject getInvScheme(IDataModel model) {
        DynamicObject scheme = null;
        // Any exception while reading invscheme is swallowed and leaves scheme null, which the
        // caller turns into the tip asking for the inventory scheme.
        try {
        	scheme = (DynamicObject)model.getValue("invscheme");
        } catch (Exception e) {
        	
        }
        DynamicObject invScheme = null;
        if (scheme != null && scheme.getPkValue() != null) {
            // The scheme is reloaded by primary key as an im_invscheme record through the
            // cache-backed loader. The entry collections read later come from that loaded record,
            // not from the model's value.
            invScheme = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
        }
        return invScheme;
    }

    // 出入库-库存类型,库存状态等,取库存事务分录
    private static void beforeInvTypeOrStatus(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view, String entry, String entryField) {
        IDataModel model = view.getModel();
        // A null scheme covers three cases: the field could not be read, nothing is chosen, or the
        // chosen value has no primary key.
        DynamicObject invScheme = getInvScheme(model);
        if(null == invScheme){
            view.showTipNotification(ResManager.loadKDString("请先录入库存事务。", "WorkbenchBeforeF7SelectHelper_8", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(entry);
        // Ids are collected into a set, so a type or status repeated on several rows is listed
        // once. When the entry is null the set stays empty.
        Set<Object> invTypeOrStatusIds = new HashSet<>();
        if(entries != null){
            entries.forEach(c->invTypeOrStatusIds.add(c.getDynamicObject(entryField).get("id")));
        }
        QFilter f = new QFilter("id", QCP.in,invTypeOrStatusIds);
        // Only enabled records are offered. The enable value comes from the kd.bd.sbd enum, not
        // the imported kd.scmc.im enum used for customers and suppliers.
        f.and(new QFilter("enable",QCP.equals, kd.bd.sbd.enums.EnableStatusEnum.ENABLE.getValue()));
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(f);
    }

    // 货主集合
    private static List<Long> getOwnerList(Long invOrgId, IFormView view) {
        // Checks whether the organisation has function 10. This matters only on the delegation
        // path below.
        boolean isAccoutOrg = OrgUnitServiceHelper.checkOrgFunction(invOrgId, "10");
        Map<String, Object> delegation = getDelegationOrgList(invOrgId);
        // The relation map is read by its orgId entry, and the unchecked cast assumes the service
        // puts a List<Long> there.
        List<Long> orgIds = (List<Long>)delegation.get("orgId");
        // When the relation yields organisations, that list is returned, with the organisation
        // itself appended only if it has function 10. For example [300, 400] becomes [300, 400,
        // 100] for organisation 100. The returned list is the one taken from the service's map,
        // extended in place.
        if(orgIds != null && !orgIds.isEmpty()){
            if(isAccoutOrg){
                orgIds.add(invOrgId);
            }
            return orgIds;
        }
        // With no related organisations the owners come from the page-cached set. Each element is
        // turned into a Long through its string form, so entries of either Long or another type
        // convert the same way.
        Set<Object> ownerSet = getOwnerListByCache(invOrgId, view);
        List<Long> owners = new ArrayList<>(16);
        for(Object o: ownerSet){
             owners.add(Long.valueOf(o.toString()));
        }
        return owners;
    }

    /**
     * Builds the relation query from the given organisation with fixed from and to view types and
     * the fromorg direction. getOwnerList reads only the orgId entry of the result.
     */
    private static Map<String, Object> getDelegationOrgList(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType("10");
        param.setToViewType("05");
        param.setDirectViewType("fromorg");
        return OrgUnitServiceHelper.getOrgRelation(param);
    }

    protected static Set<Object> getOwnerListByCache(Long orgId,IFormView view){
        Set<Object> ownerSet = new HashSet<>(16);
        // A null or zero organisation yields an empty set without touching the cache.
        if(orgId == null || orgId == 0){
            return ownerSet;
        }
        // One cache entry per organisation. A second owner selection on the same page for the same
        // organisation reuses it.
        String cacheKey = "ownercache_"+orgId;
        IPageCache pageCache = view.getPageCache();
        String ownerArrayStr = pageCache.get(cacheKey);
        // On a miss the owners are queried and stored as a comma-joined string. An empty result is
        // stored as an empty string, which still counts as cached.
        if(ownerArrayStr == null){
            ownerSet = queryOwnerList(orgId);
            ownerArrayStr = ownerSet.stream().map(p->p.toString()).collect(Collectors.joining(","));
            pageCache.put(cacheKey, ownerArrayStr);
        }else if(!ownerArrayStr.isEmpty()){
            String[] ownerArray = ownerArrayStr.split(",");
            for(String owner:ownerArray){
                ownerSet.add(Long.valueOf(owner));
            }
        }
        // A fresh query returns the set from queryOwnerList as is. A cache hit returns parsed
        // Longs, which getOwnerList treats the same way through toString.
        return ownerSet;
    }

    private static Set<Object> queryOwnerList(Long orgId){
        // Owners come from OwnerHelper for the organisation. The set removes equal duplicates from
        // that list.
        List<Object> ownerArray = OwnerHelper.getOwners(orgId);
        Set<Object> ownerOrgIdList = new HashSet<>(ownerArray);
        // The company found for the organisation is added as an owner when its id is present and
        // has a non-empty string form. If it is already among the owners, the set keeps one copy.
        Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        Object settleOrgId = null;
        if(companyByOrg != null){
             settleOrgId = companyByOrg.get("id");
            if(settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())){
                ownerOrgIdList.add(settleOrgId);
            }
        }
        return ownerOrgIdList;
    }


    // 物料单位根据物料信息过滤
    private static void setUnitFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        IDataModel model = view.getModel();
        // Units depend on the chosen material. The form must define materiel and it must be filled
        // before the base unit is checked.
        IDataEntityProperty property = model.getProperty("materiel");
        if (property == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入物料编码。", "WorkbenchBeforeF7SelectHelper_4", "scmc-im-business",new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("materiel");
        if (materialInvInfo == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入物料编码。", "WorkbenchBeforeF7SelectHelper_4", "scmc-im-business",new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Only the baseunit field must exist on the form. An empty base unit is allowed and
        // becomes source unit 0 below.
        IDataEntityProperty baseUnitProperty = model.getProperty("baseunit");
        if (baseUnitProperty == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入基本单位。", "WorkbenchBeforeF7SelectHelper_9", "scmc-im-business", new Object[]{}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // The material value is an inventory-info record, and masterid.id gives its master
        // material, which the unit lookup expects.
        long masterMaterialId = materialInvInfo.getLong("masterid.id");
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit");
        Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
        // Asks base data for the unit ids tied to the master material and the source unit, with
        // the fixed arguments "1" and TRUE. The list then offers only those ids.
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);

        QFilter qFilter = new QFilter("id", QCP.in,unitIds);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);

    }
}
