/*
 * Reads one field of the inventory application parameters per organization through the platform's
 * cached parameter service.
 */
package kd.scmc.im.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 库存应用参数读取
 */
public class ParamsHelper {

  /** 库存管理应用 */
  private static final String IM_APPID = "=9Q86DR2P+Q";

  /** 库存组织视图 */
  private static final String VIEW_TYPE = "05";

  /**
   * 按组织读取库存应用参数中指定字段的值
   *
   * @param orgIds 组织
   * @param key 参数字段
   * @return key为组织id，value为该组织的参数值（未设置时为null）
   */
  public static Map<Long, Object> getAppParams(List<Long> orgIds, String key) {
    // Keeps one entry per org id, so duplicate ids collapse into one key. A null orgIds list
    // throws NullPointerException here.
    Map<Long, Object> params = new HashMap<>(orgIds.size());
    for (Long orgId : orgIds) {
      // Every lookup uses the fixed app id, view type '05', the org id and 0L.
      AppParam appParam = new AppParam(IM_APPID, VIEW_TYPE, orgId, 0L);
      params.put(orgId, SystemParamServiceHelper.loadAppParameterFromCache(appParam, key));
    }
    return params;
  }
}
