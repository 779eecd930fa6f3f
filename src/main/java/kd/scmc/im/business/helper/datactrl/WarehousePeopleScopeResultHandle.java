/*
 * Decides from the fpeoplescop parameter whether the three warehouse data-permission schemes are
 * affected. The F7 (base data) case and the document case follow separate rules, chosen once at
 * construction.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <P>处理受参数设置影响的仓库相关的公共权限方案
 * <br>参数设置-人员权限范围控制设置=不控制，即使用默认库存基础设置中的权限方案
 * <br>参数设置-人员权限范围控制设置=仅资料中心，即使用权限方案“辅助属性仓库数据权限方案（公共）”
 * <br>参数设置-人员权限范围控制设置=资料与单据中心，即使用权限方案“注册辅助属性仓库数据权限方案”
 * </P>
 */
public class WarehousePeopleScopeResultHandle implements DataCtrlSchemeResultHandle {

	/**是否为资料（F7）场景*/
	private final boolean isF7;
	
	/**
	 * @param isF7 是否为资料（F7）场景
	 */
	public WarehousePeopleScopeResultHandle(boolean isF7) {
		super();
		this.isF7 = isF7;
	}



	/**
	 * <P>受该处理器影响的权限控制方案
	 * <br>invop_wh_ctrl：注册仓库数据权限方案（公共）
	 * <br>invop_auxwh_ctrl：注册辅助属性仓库数据权限方案（公共）
	 * <br>auxinvop_auxwh_ctrl：注册辅助计量仓库数据权限方案（公共）
	 * </P>
	 */
	@Override
	public Set<String> supportDataCtrlNum() {
		// These are the same three scheme numbers as in the isolation handler; because they are
		// held in a set, their order has no effect.
		return new HashSet<>(Arrays.asList("auxinvop_auxwh_ctrl","invop_auxwh_ctrl","invop_wh_ctrl"));
	}

	/**
	 *  <P>默认库存基础设置中的权限方案，filter=false
	 * <br>参数设置-人员权限范围控制设置=不控制，即使用默认库存基础设置中的权限方案
	 * <br>参数设置-人员权限范围控制设置=仅资料中心，即使用权限方案“辅助属性仓库数据权限方案（公共）”，isF7=true，filter=人员权限范围控制设置==2
	 * <br>参数设置-人员权限范围控制设置=资料与单据中心，即使用权限方案“注册辅助属性仓库数据权限方案（公共）”，isF7=false，filter=人员权限范围控制设置!=0
	 * </P>
	 */
	@Override
	public boolean filter(Map<String, Object> paramMap) {
		//读取人员权限范围控制设置参数
		String controlLevel = InvBizDataCtrlHelper.getAppParameterScope(paramMap,"fpeoplescop");
		// In the F7 case only level "2" passes; otherwise any level but "0" passes, including a
		// missing value. For example, level "1" gives false for F7 and true for documents.
		if(isF7){
			return "2".equals(controlLevel);
		}
		return !"0".equals(controlLevel);
	}

}
