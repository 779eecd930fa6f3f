/*
 * Supplies the messages for inventory close and reopen checks. Each message is loaded on every
 * call through ResManager using a fixed resource key in the scmc-im-business project, so the text
 * is resolved per call rather than fixed when the class loads. Messages containing %1$s and %2$s
 * take the inventory organization name first and the warehouse name second.
 */
package kd.scmc.im.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 关账提示信息
 */
public class CloseAccountConst {

  /**
   * Resource project in which every key below is looked up.
   */
  private static final String APP = "scmc-im-business";

  public static String getLOCKMSGFORMAT() {
    return ResManager.loadKDString("库存组织“%1$s”仓库“%2$s”正在关账或反关账，请稍后再试。", "CloseAccountConst_0", APP);
  }

  public static String getCLOSEDATEVALIDATEMSGFORMAT() {
    return ResManager.loadKDString("关账日期不能早于上次关账日期。", "CloseAccountConst_1", APP);
  }

  public static String getCLOSEDATEVALIDATESTARTMSGFORMAT() {
    return ResManager.loadKDString("关账日期不能早于仓库启用日期。", "CloseAccountConst_2", APP);
  }

  public static String getUNCLOSEDATEVALIDATEMSGFORMAT() {
    return ResManager.loadKDString("没有可反关账的关账记录。", "CloseAccountConst_3", APP);
  }

  public static String getCloseDateAfterThisMonth() {
    // Example: String.format(getCloseDateAfterThisMonth(), orgName, warehouseName) fills in the
    // organization name and then the warehouse name.
    return ResManager.loadKDString("库存组织“%1$s”仓库“%2$s”的关账日期不能晚于上月月末。", "CloseAccountConst_4", APP);
  }

  /** 以下提示中的%s为单据名称 */
  public static String getUNAUDITFORMAT() {
    return ResManager.loadKDString("存在未审核的%s", "CloseAccountConst_5", APP);
  }

  public static String getTEMPORARYSTORAGEFORMAT() {
    return ResManager.loadKDString("存在暂存的%s", "CloseAccountConst_6", APP);
  }

  public static String getSUBMITFORMAT() {
    return ResManager.loadKDString("存在已提交的%s", "CloseAccountConst_7", APP);
  }

  public static String getTEMPORARYANDSUBMITFORMAT() {
    return ResManager.loadKDString("存在暂存、已提交的%s", "CloseAccountConst_8", APP);
  }

  public static String getNotConvertAp() {
    return ResManager.loadKDString("存在未转应付的%s", "CloseAccountConst_9", APP);
  }

  public static String getNotSETTLE() {
    return ResManager.loadKDString("存在未结算的%s", "CloseAccountConst_10", APP);
  }

  public static String getSETTLEFAILED() {
    return ResManager.loadKDString("存在结算失败的%s", "CloseAccountConst_11", APP);
  }
}
