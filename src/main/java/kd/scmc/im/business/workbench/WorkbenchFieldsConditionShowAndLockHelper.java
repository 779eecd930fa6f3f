/*
 * Decides, for one entry row and one field key, whether a workbench field is locked (read-only)
 * and whether it is visible. isLock checks a fixed lock set, then a push-down (formBOTP) lock set,
 * then conditions read from the row's material, warehouses, keeper types and inventory scheme.
 * isShow hides the out-side and in-side warehouse fields according to the row's inventory scheme.
 * setEnable and setShow merge these results with the per-field interface configuration and apply
 * them to the form view. propertyChangeLock and propertyChangeShow run after a field value changes
 * and re-apply the lock or visibility of the fields that depend on it. The static sets and map are
 * filled once and only read afterwards.
 */
package kd.scmc.im.business.workbench;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;

/**
 * 工作台：字段条件锁定与可见逻辑
 */
public class WorkbenchFieldsConditionShowAndLockHelper {

    /**
     * Keys that isLock reports as locked before it reads any row data, in every mode. Because the
     * four owner-type and keeper-type keys are here, their cases in the isLock switch are not
     * reached.
     */
    @SuppressWarnings("serial")
    private static final Set<String> alwaysLockFields = new HashSet<String>(16) {
        {
            add("billstatus");
            add("billno");
            add("billobj");
            add("baseunit");
            add("baseqty");
            add("unit2nd");
            add("sourcebillobj");
            add("sourcebillno");
            add("sourcebillrowno");
            add("sourcebillid");
            add("sourcerowid");
            add("outownertype");
            add("outkeepertype");
            add("inownertype");
            add("inkeepertype");
        }
    };

    /**
     * Keys that are also locked when formBOTP is true. For example, under push-down "materielname"
     * is locked even for a disposable material, because this check comes before the material
     * lookup.
     */
    @SuppressWarnings("serial")
    private static final Set<String> formBOTPLockFields = new HashSet<String>(16) {
        {
            add("billtype");
            add("biztype");
            add("supplier");
            add("customer");
            add("outorg");
            add("inorg");
            add("materiel");
            add("materielname");
            add("unit");
            add("configuredcode");
            add("tracknumber");
        }
    };

    /**
     * Maps a changed field key to the keys whose lock state depends on its value;
     * propertyChangeLock calls setEnable for each key in the set. HashSet iteration order is
     * unspecified, but each setEnable call is independent of the others.
     */
    @SuppressWarnings("serial")
    private static final Map<String, Set<String>> propertyChangeLockFieldsMap = new HashMap<String, Set<String>>(16) {
        {

            // biztype stays locked while billtype is null, so a change of billtype must recompute
            // it.
            put("billtype", new HashSet<String>(2) {
                {
                    add("biztype");
                }
            });

            put("materiel", new HashSet<String>(8) {
                {
                    add("materielname");
                    add("auxpty");
                    add("lotnumber");
                    add("producedate");
                    add("expiredate");
                    add("qty2nd");
                    add("configuredcode");
                }
            });

            // These are the keys whose lock state comes from the scheme's isoutupdate and
            // isinupdate flags, through isInvSchemeOutUpdate and isInvSchemeInUpdate.
            put("invscheme", new HashSet<String>(16) {
                {
                    add("outwarehouse");
                    add("outlocation");
                    add("inwarehouse");
                    add("inlocation");
                    add("outinvtype");
                    add("outinvstatus");
                    add("outownertype");
                    add("outowner");
                    add("outkeepertype");
                    add("outkeeper");
                    add("ininvtype");
                    add("ininvstatus");
                    add("inownertype");
                    add("inowner");
                    add("inkeepertype");
                    add("inkeeper");
                }
            });

            // outlocation's lock depends on the isopenlocation flag of the selected outwarehouse.
            put("outwarehouse", new HashSet<String>(2) {
                {
                    add("outlocation");
                }
            });

            put("inwarehouse", new HashSet<String>(2) {
                {
                    add("inlocation");
                }
            });

            // The keeper lock depends on whether the keeper type equals "bos_org".
            put("outkeepertype", new HashSet<String>(2) {
                {
                    add("outkeeper");
                }
            });

            put("inkeepertype", new HashSet<String>(2) {
                {
                    add("inkeeper");
                }
            });

        }
    };

    /**
     * 判断字段是否锁定（只读）
     *
     * @param formBOTP 是否为下推模式
     */
    public static boolean isLock(DynamicObject rowData, boolean formBOTP, String key) {

        // 必锁字段
        if (alwaysLockFields.contains(key)) {
            return true;
        }

        // 下推模式锁字段
        if (formBOTP && formBOTPLockFields.contains(key)) {
            return true;
        }

        // materielInvInfo is the row's "materiel" reference, and materiel is its "masterid". Any
        // exception leaves one or both of them null; for example, a null "materiel" throws on
        // getDynamicObject and leaves both null. The cases below then treat the field as having no
        // material selected.
        DynamicObject materielInvInfo = null;// 物料库存属性
        DynamicObject materiel = null;
        try {
            materielInvInfo = rowData.getDynamicObject("materiel");
            materiel = materielInvInfo.getDynamicObject("masterid");
        } catch (Exception e) {
            // 取不到物料时按未选择物料处理
        }

        // Starts unlocked, so a key not matched by the switch is editable unless one of the two
        // sets above already locked it.
        boolean isLock = false;
        switch (key) {
            case "biztype":
                // biztype stays locked until a bill type is chosen.
                Object billType = rowData.get("billtype");
                if (Objects.isNull(billType)) {
                    isLock = true;
                }
                break;

            // 启用参数INV0004时锁定
            case "bookdate":// 记账日期
                // The parameter is read on every call, so all rows share the same bookdate lock.
                isLock = SupplyChainParameterHelper.getEnableScmParam("INV0004");
                break;

            // 物料isdisposable为true时才可编辑物料名称
            case "materielname":
                // With no material, the name is editable. With a material, it is editable only
                // when isdisposable is true on the material master.
                boolean isDisposable =
                    materiel == null ? true : materiel.getBoolean("isdisposable");
                isLock = !isDisposable;
                break;

            // 使用为true,停用为false
            case "auxpty":
                boolean isUseAuxPty =
                    materiel == null ? true : materiel.getBoolean("isuseauxpty");
                isLock = !isUseAuxPty; // 使用才能编辑
                break;

            // 启用为true，未启用为false
            case "lotnumber":
                // The lot and shelf-life flags are read from the "materiel" reference itself, not
                // from its masterid. With no material, these fields stay editable.
                boolean enableLot = materielInvInfo == null ? true
                    : materielInvInfo.getBoolean("enablelot");
                isLock = !enableLot; // 启用才能编辑
                break;

            // 启用保质期为true, 不为false
            case "producedate":
            case "expiredate":
                boolean enableShelfLifeMgr = materielInvInfo == null ? true
                    : materielInvInfo.getBoolean("enableshelflifemgr");
                isLock = !enableShelfLifeMgr; // 启用才能编辑
                break;

            // 辅助计量单位，为空则不可编辑
            case "qty2nd":
                // Unlike the cases above, a missing material locks qty2nd. A material whose master
                // has no auxptyunit also locks it.
                isLock = materiel == null || materiel.getDynamicObject("auxptyunit") == null;
                break;

            // 出库仓库、库存类型、状态、货主类型、货主和保管者类型
            // - 参数方案为空则可编辑，方案存在则根据“出库更新字段”控制是否可编辑
            case "outwarehouse":
            case "outinvtype":
            case "outinvstatus":
            case "outownertype":
            case "outowner":
            case "outkeepertype":
                // The field is locked only when the row has an invscheme whose isoutupdate is
                // false. When there is no scheme, the field is editable.
                isLock = !isInvSchemeOutUpdate(rowData);
                break;

            // 出库仓库未启用储位时锁定出库储位，否则根据参数方案控制
            case "outlocation":
                // There are two stages. A selected warehouse with isopenlocation false locks the
                // location outright. When no warehouse is selected, or locations are enabled, the
                // scheme decides. Example: no warehouse and a scheme with isoutupdate false gives
                // a lock.
                boolean containsOutWareHouse = rowData.containsProperty("outwarehouse");
                DynamicObject outWareHouse =
                    containsOutWareHouse ? rowData.getDynamicObject("outwarehouse")
                        : null;
                isLock = outWareHouse == null ? false : !outWareHouse.getBoolean("isopenlocation");// 是否启用储位为false，锁定
                if (isLock == false) {
                    isLock = !isInvSchemeOutUpdate(rowData);
                }
                break;

            // 出库保管者类型为bos_org，不可编辑
            case "outkeeper":
                boolean containsOutKeeperType =
                    rowData.containsProperty("outkeepertype");
                // When the row has no outkeepertype property, the type is "" and only the scheme
                // decides.
                String outKeeperType = containsOutKeeperType ? rowData.getString("outkeepertype") : "";
                if ("bos_org".equals(outKeeperType)) {
                    isLock = true;
                }
                if (isLock == false) {
                    isLock = !isInvSchemeOutUpdate(rowData);
                }
                break;

            // 入库仓库、库存类型、状态、货主类型、货主和保管者类型
            // - 参数方案为空则可编辑，方案存在则根据“入库更新字段”控制是否可编辑
            case "inwarehouse":
            case "ininvtype":
            case "ininvstatus":
            case "inownertype":
            case "inowner":
            case "inkeepertype":
                // This mirrors the out-side rule, but uses the scheme's isinupdate flag.
                isLock = !isInvSchemeInUpdate(rowData);
                break;

            // 入库仓库未启用储位时锁定入库储位，否则根据参数方案控制
            case "inlocation":
                boolean containsInWareHouse = rowData.containsProperty("inwarehouse");
                DynamicObject inWareHouse =
                    containsInWareHouse ? rowData.getDynamicObject("inwarehouse") : null;
                // This is the same two-stage rule as outlocation, applied to inwarehouse and
                // isinupdate.
                isLock = inWareHouse == null ? false : !inWareHouse.getBoolean("isopenlocation");// 是否启用储位为false，锁定
                if (isLock == false) {
                    isLock = !isInvSchemeInUpdate(rowData);
                }
                break;

            // 入库保管者类型为bos_org，不可编辑
            case "inkeeper":
                boolean containsInKeeperType = rowData.containsProperty("inkeepertype");
                // A keeper type of "bos_org" locks the keeper. Otherwise the scheme's isinupdate
                // flag decides.
                String inKeeperType = containsInKeeperType ? rowData.getString("inkeepertype") : "";
                if ("bos_org".equals(inKeeperType)) {
                    isLock = true;
                }
                if (isLock == false) {
                    isLock = !isInvSchemeInUpdate(rowData);
                }
                break;

            // 物料配置属性不为2（可配置）时置灰
            case "configuredcode":
                // A missing material gives "", so configuredcode is locked. Only the value "2"
                // leaves it editable.
                String configProperties =
                    materiel == null ? "" : materiel.getString("configproperties");
                if (!"2".equals(configProperties)) {
                    isLock = true; // 只有配置属性是可配置时，配置代码是可编辑的，否则都不可编辑
                }
                break;

            default:
                break;
        }
        return isLock;
    }

    /**
     * 是否允许根据参数方案来刷新出库信息
     */
    private static boolean isInvSchemeOutUpdate(DynamicObject rowData) {
        // The containsProperty guard keeps a row type without invscheme from being read. Such a
        // row, or a null scheme, allows out-side updates.
        DynamicObject invScheme =
            rowData.containsProperty("invscheme")
                ? rowData.getDynamicObject("invscheme") : null;
        if (invScheme == null) {
            return true;
        } else {
            return invScheme.getBoolean("isoutupdate");
        }
    }

    /**
     * 是否允许根据参数方案来刷新入库信息
     */
    private static boolean isInvSchemeInUpdate(DynamicObject rowData) {
        // Same rule as isInvSchemeOutUpdate, but it reads isinupdate.
        DynamicObject invScheme =
            rowData.containsProperty("invscheme")
                ? rowData.getDynamicObject("invscheme") : null;
        if (invScheme == null) {
            return true;
        } else {
            return invScheme.getBoolean("isinupdate");
        }
    }

    /**
     * 判断字段是否可显示
     */
    public static boolean isShow(DynamicObject rowData, String key) {
        boolean isShow = true;

        // When the row has no scheme, every key is shown, auxpty included, and the interface
        // configuration alone decides visibility in setShow.
        DynamicObject invScheme =
            rowData.containsProperty("invscheme")
                ? rowData.getDynamicObject("invscheme") : null;
        if (invScheme == null) {
            return true; // 参数方案为空，那么字段的显示逻辑应该默认为显示，根据接口配置来决定最终是否可见
        }

        switch (key) {

            case "auxpty":
                // This hides auxpty only for rows that have a scheme, because rows without one
                // returned earlier.
                isShow = false;// 辅助属性始终隐藏
                break;

            // 出库仓库、储位、库存类型、状态、货主类型、货主、保管者类型和保管者
            // - 根据参数方案的“出库更新字段”控制是否显示
            case "outwarehouse":
            case "outlocation":
            case "outinvtype":
            case "outinvstatus":
            case "outownertype":
            case "outowner":
            case "outkeepertype":
            case "outkeeper":
                // Example: a scheme with isoutupdate false hides all eight out-side keys, while
                // the in-side keys still follow isinupdate.
                isShow = invScheme == null ? true : invScheme.getBoolean("isoutupdate");
                break;

            
            // 入库仓库、储位、库存类型、状态、货主类型、货主、保管者类型和保管者
            // - 根据参数方案的“入库更新字段”控制是否显示
            case "inwarehouse":
            case "inlocation":
            case "ininvtype":
            case "ininvstatus":
            case "inownertype":
            case "inowner":
            case "inkeepertype":
            case "inkeeper":
                isShow = invScheme == null ? true : invScheme.getBoolean("isinupdate");
                break;

            default:
                break;
        }

        return isShow;
    }

    /**
     * 字段值发生变化后，其他字段的锁定逻辑
     */
    public static void propertyChangeLock(IFormView view, DynamicObject rowData, boolean formBOTP, String key,
        int index, List<InterfaceCfgField> interfaceFieldList) {
        // A key with no entry in the map, such as "qty", changes nothing. index is passed
        // unchanged to setEnable.
        Set<String> needChangeLockFields = propertyChangeLockFieldsMap.get(key);
        if (needChangeLockFields == null || needChangeLockFields.isEmpty()) {
            return;
        }

        for (String needChangeLockField : needChangeLockFields) {
            setEnable(rowData, formBOTP, needChangeLockField, index, interfaceFieldList, view);
        }
    }

    /**
     * 字段值变化后，其他字段的显示逻辑
     */
    public static void propertyChangeShow(IFormView view, DynamicObject rowData, String key,
        List<InterfaceCfgField> interfaceFieldList) {
        switch (key) {
            //参数方案字段更新，需更新所有仓管字段的entry行显示
            case "invscheme":
                // Only an invscheme change triggers this; every other key is ignored. Each of the
                // sixteen warehouse-related fields is re-evaluated against this row, and setShow
                // applies visibility to the whole field, not to a single row.
                setShow(rowData, "outwarehouse", interfaceFieldList, view);
                setShow(rowData, "outlocation", interfaceFieldList, view);
                setShow(rowData, "inwarehouse", interfaceFieldList, view);
                setShow(rowData, "inlocation", interfaceFieldList, view);
                setShow(rowData, "outinvtype", interfaceFieldList, view);
                setShow(rowData, "outinvstatus", interfaceFieldList, view);
                setShow(rowData, "outownertype", interfaceFieldList, view);
                setShow(rowData, "outowner", interfaceFieldList, view);
                setShow(rowData, "outkeepertype", interfaceFieldList, view);
                setShow(rowData, "outkeeper", interfaceFieldList, view);
                setShow(rowData, "ininvtype", interfaceFieldList, view);
                setShow(rowData, "ininvstatus", interfaceFieldList, view);
                setShow(rowData, "inownertype", interfaceFieldList, view);
                setShow(rowData, "inowner", interfaceFieldList, view);
                setShow(rowData, "inkeepertype", interfaceFieldList, view);
                setShow(rowData, "inkeeper", interfaceFieldList, view);
                break;
            default:
                break;
        }
    }

    /**
     * 根据接口配置和字段锁定逻辑，设置字段可编辑性
     */
    public static void setEnable(DynamicObject rowData, boolean formBOTP, String key, int index,
        List<InterfaceCfgField> interfaceCfgFieldList, IFormView view) {
        // Keys that are not fields of the form's entity are skipped, so the dependency map can
        // name fields that a given form lacks.
        MainEntityType dataEntityType = view.getModel().getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        boolean containsKey = allFields.containsKey(key);
        if (!containsKey) {
            return;
        }

        InterfaceCfgField interfaceField =
            WorkbenchServiceHelper.getInterfaceFieldByKey(interfaceCfgFieldList, key);
        boolean lock = interfaceField.getLock();
        // The field is disabled when either the interface configuration locks it or the row
        // conditions in isLock do.
        boolean conditionLock = isLock(rowData, formBOTP, key);
        if (lock || conditionLock) {
            // 置灰
            view.setEnable(Boolean.FALSE, index, new String[] {key});
            // index为-1时，同时更新整列
            if (index == -1) {
                view.setEnable(Boolean.FALSE, new String[] {key});
            }
        } else {
            // The field is enabled only when neither the configuration nor the conditions lock it.
            view.setEnable(Boolean.TRUE, index, new String[] {key});
            // index为-1时，同时更新整列
            if (index == -1) {
                view.setEnable(Boolean.TRUE, new String[] {key});
            }
        }
    }

    /**
     * 根据接口配置和字段显示逻辑，设置字段可见性。
     */
    private static void setShow(DynamicObject rowData, String key, List<InterfaceCfgField> interfaceFieldList,
        IFormView view) {
        // The same entity-field guard as setEnable, so absent keys are skipped.
        MainEntityType dataEntityType = view.getModel().getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        boolean containsKey = allFields.containsKey(key);
        if (!containsKey) {
            return;
        }

        InterfaceCfgField interfaceField =
            WorkbenchServiceHelper.getInterfaceFieldByKey(interfaceFieldList, key);

        boolean show = interfaceField.getShow();
        // The field is visible only when both the configuration flag and isShow allow it. Either
        // one being false hides it.
        boolean conditionShow = isShow(rowData, key);
        // 接口配置可显示，且逻辑判断可以显示，则可显示
        if (show && conditionShow) {
            view.setVisible(Boolean.TRUE, new String[] {key});
        } else {
            view.setVisible(Boolean.FALSE, new String[] {key});
        }
    }

}
