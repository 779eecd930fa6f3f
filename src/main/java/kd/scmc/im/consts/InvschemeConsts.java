package kd.scmc.im.consts;

/**
 * 预置库存事务（im_invscheme）的内码
 */
public class InvschemeConsts {

  /** 直运销售出库 */
  public static final Long INVSCHEM_DIRECTTRAN_SALE_OUT = 1001L;

  /** 委托代销出库 */
  public static final Long INVSCHEM_ENTRUST_SALEOUT = 1002L;

  /** 委托代销退货 */
  public static final Long INVSCHEM_ENTRUST_SALEOUT_BACK = 1003L;
}
