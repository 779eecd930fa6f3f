/*
 * Lists the transform bill entities. Each call returns a new fixed-size list, so callers cannot
 * add or remove items.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 获取成本相关常量
 */
public class QueryCalCostConst {

  /** 形态转换类单据（分录下有转换后子分录 afterentity） */
  public static List<String> getTransformBill() {
    return Arrays.asList("im_assembbill", "im_disassemblebill", "im_adjustbill");
  }
}
