/*
 * Enables organization-warehouse records by stamping a start date and a new status, and writes one
 * operation log entry per call. setOrgWarehouseSetup parses a JSON array of ids, loads the records
 * still in status "A", and with a date sets startdate and status "B", then saves. It returns a
 * JSONObject with isSuccess and either successMessage or errorMessage. The log record is built
 * first so each failure branch can mark it before it is written at the end.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description： 设置组织仓库的帮助类
 */
public class OrgWarehouseSetupHelper {

    /**
     * Written as the log status on each failure branch; the success branch leaves the status
     * unset.
     */
    public static final String STATUS_FAIL = "0";        //失败

    /**
     * @description: 启用组织仓库
     * @param setupDate 启用日期
     * @param idsObject 设置组织仓库ids
     * @return JSONObject
    */
    public static JSONObject setOrgWarehouseSetup(Date setupDate, String idsObject){
        JSONObject jsonObject = new JSONObject();
        OpLogAppInfo appLogInfo = getAppLogInfo();
        if(idsObject != null){
            // idsObject must be JSON array text; other text makes parseArray throw before any log
            // is written.
            JSONArray ids = JSONArray.parseArray(idsObject);
            //查询未启用的组织仓库
            DynamicObject[] unSetupOrgWarehouse = WarehouseHelper.getSetupOrgWarehouse("A", new QFilter("id", "in", ids));
            // A count above zero means at least one matching record is still not enabled.
            if( Arrays.stream( unSetupOrgWarehouse ).count() > 0 ){
                //有启用日期时才启用
                if(setupDate != null){

                    for(DynamicObject item:unSetupOrgWarehouse){
                        item.set("startdate", setupDate);
                        item.set("startstatus", "B");
                    }
                    // All records are changed in memory first and then saved in a single call.
                    SaveServiceHelper.save(unSetupOrgWarehouse);
                    String message = ResManager.loadKDString("启用成功。", "OrgWarehouseSetupHelper_0", "scmc-im-business");
                    appLogInfo.setOpDesc(new MultiLangEnumBridge("启用成功。", "OrgWarehouseSetupHelper_0", "scmc-im-business"));
                    jsonObject.put("successMessage", message);
                    jsonObject.put("isSuccess", Boolean.TRUE);
                }else{
                    StringBuilder names = new StringBuilder();
                    for(DynamicObject item:unSetupOrgWarehouse){
                        DynamicObject warehouse = item.getDynamicObject("warehouse");
                        if(warehouse != null){
                            Object name = warehouse.get("name");
                            if(name != null){
                                names.append(",").append(name);
                            }
                        }
                    }
                    // Names are collected with a leading comma, for example ",W1,W2", and the
                    // first comma is removed to give "W1,W2".
                    String nameString = names.toString().replaceFirst(",", "");
                    //启用失败提示
                    String message = String.format(ResManager.loadKDString("“%s”因启用日期为空，启用失败，请先填写。", "OrgWarehouseSetupHelper_4", "scmc-im-business"), nameString);
                    appLogInfo.setStatus(STATUS_FAIL);
                    // The joined names fill the %s placeholder in the logged description, matching
                    // the returned message.
                    appLogInfo.setOpDesc(new MultiLangEnumBridge("“%s”因启用日期为空，启用失败，请先填写。", "OrgWarehouseSetupHelper_4", "scmc-im-business"), new String[]{nameString});
                    jsonObject.put("errorMessage", message);
                    jsonObject.put("isSuccess", Boolean.FALSE);
                }
            }
            else {
                String message = ResManager.loadKDString("未查询到相关数据。", "OrgWarehouseSetupHelper_3", "scmc-im-business");
                appLogInfo.setStatus(STATUS_FAIL);
                appLogInfo.setOpDesc(new MultiLangEnumBridge("未查询到相关数据。", "OrgWarehouseSetupHelper_3", "scmc-im-business"));
                jsonObject.put("errorMessage", message);
                jsonObject.put("isSuccess", Boolean.FALSE);
            }
        }
        else {
            // A null id string fails with a generic message and nothing is queried.
            String message = ResManager.loadKDString("启用失败", "OrgWarehouseSetupHelper_1", "scmc-im-business");
            appLogInfo.setStatus(STATUS_FAIL);
            appLogInfo.setOpDesc(new MultiLangEnumBridge("启用失败", "OrgWarehouseSetupHelper_1", "scmc-im-business"));
            jsonObject.put("isSuccess", Boolean.FALSE);
            jsonObject.put("errorMessage", message);
        }
        //获取日志服务
        ILogService service = ServiceFactory.getService(ILogService.class);
        //新增单据启用表操作日志
        service.addLog(appLogInfo);
        return jsonObject;
    }


    private static OpLogAppInfo getAppLogInfo() {
        // Fills the business object, app id, current user (parsed from the request context's user
        // id string), current time and the "init" operation name.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizObjID("im_invstart");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        appLogInfo.setUserID( Long.parseLong(RequestContext.get().getUserId()) );
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName("init", new MultiLangEnumBridge("启用", "OrgWarehouseSetupHelper_2", "scmc-im-business") );
        return appLogInfo;
    }

}
