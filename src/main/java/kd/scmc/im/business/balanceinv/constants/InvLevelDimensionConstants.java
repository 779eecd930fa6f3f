/*
 * Field paths and entity names for inventory level dimension records (entity
 * msplan_plan_dimension). They tie an organization, material grouping, material or warehouse to a
 * safe stock quantity and its validity dates.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * Title: InvLevelDimensionConstants<br>
 * Description: 库存级别维度
 */

public class InvLevelDimensionConstants {
	
	public static final String ENTRY_ENTITY = "entryentity";//分录
	public static final String ASSOCIATION_OBJECT = "associationobject";//关联对象
	public static final String DIMENSION = "dimension";//维度
	
	/**
	 * The entryentity.-prefixed paths address fields on entry rows; the unprefixed strings further
	 * down repeat those names as entity numbers, so entryentity.bos_org pairs with bos_org.
	 */
	public static final String ORG = "entryentity.bos_org";//库存组织
    public static final String MATERIALGROUPSTANDARD = "entryentity.bd_materialgroupstandard";//物料分组
	public static final String MATERIAL_GROUP = "entryentity.bd_materialgroup";//物料组
    public static final String MATERIAL = "entryentity.bd_material";//物料
    public static final String WAREHOUSE = "entryentity.bd_warehouse";//仓库
    public static final String SAFE_INV = "entryentity.safeinv";//安全库存
    public static final String INV_DIMENSION_ENTITY = "msplan_plan_dimension";
    public static final String PLAN_TYPE = "entryentity.plantype";//计划类型粒度
	/**
	 * Value of the plantype field.
	 */
	public static final String PLAN_TYPE_C = "C";// C库存计划
    // 实体
    public static final String BD_MATERIAL = "bd_material";// 物料
	public static final String BD_MATERIALGROUPSTANDARD = "bd_materialgroupstandard"; //物料分组
	public static final String BD_MATERIALGROUP = "bd_materialgroup";//物料组
    public static final String BOS_ORG = "bos_org";// 组织
    public static final String BD_WAREHOUSE = "bd_warehouse";// 仓库
    
    /**
     * Start and end dates of one safe stock record's validity window.
     */
    public static final String DATE_START = "entryentity.datestart";// 安全库存维护记录开始生效日期
    public static final String DATE_END = "entryentity.dateend";// 安全库存维护记录失效日期
    
    public static final String ENABLE = "enable";// 启用
    public static final String NUMBER = "number";// 编码
    
    public static final String SAFE_STOCK = "safestock";//安全库存数量
    
    //安全库存历史记录
    public static final String INVP_SAFESTOCK_RECORD = "invp_safestock_record";
}
