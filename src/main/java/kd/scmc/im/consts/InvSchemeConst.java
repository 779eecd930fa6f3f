/*
 * Provides the comma-separated field list for loading a whole inventory scheme record, covering
 * both in and out dimension settings and both entries.
 */
package kd.scmc.im.consts;

/**
 * 库存事务（im_invscheme）常量
 */
public class InvSchemeConst {

	private static final String ALL_SELECTOR = "id,number,name,billform,biztype,transceivertype,isinupdate,"
			+ "isoutupdate,isnotupdate,ownertype,keepertype,invstatus,invtype,outownertype,outkeepertype,"
			+ "outinvstatus,outinvtype,entryentity,outentryentity";

	/**
	 * 库存事务的全部字段
	 */
	public static String getAllSelector() {
		return ALL_SELECTOR;
	}
}
