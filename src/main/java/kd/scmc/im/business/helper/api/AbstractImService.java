/*
 * Validates gateway API input maps and turns base-data parameters into query conditions.
 * Subclasses fill the field sets, optionally from entity metadata through
 * setSpecailFiledValueByInput, and then call checkInputParams. That method checks required keys
 * first and stops on a failure; otherwise it runs the base-data format check, which also appends
 * conditions to the caller's QFilter. Every check writes its failure into the shared
 * apiResultCheck field and returns that field. So a failure stored by one check is also what later
 * checks return on success, until the field is replaced.
 */
package kd.scmc.im.business.helper.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @description 仓存模块的抽象gateway平台api类，其中封装了一些公共使用的方法
 */

public abstract class AbstractImService {

    /**
     * Filled by setSpecailFiledValueByInput with one entry per base-data property of the entity,
     * mapping the field key to the entity id returned by getBaseEntityId.
     */
    protected Map<String, String> BASEDATA_MAP_FIELDS = new HashMap(16);  // key: 基础资料字段, value: 字段对应的基础资料实体名称

    /**
     * Runs only the base-data format check over BASEDATA_FIELDS. At most one QFilter may be
     * passed, and it is extended in place with conditions built from param.
     */
    protected ApiResult checkInputParams(LinkedHashMap<String, Object> param, QFilter... qFilter){
        return checkBaseDataInputParamFormat(param, BASEDATA_FIELDS, qFilter);
    }

    protected ApiResult checkInputParams(LinkedHashMap<String, Object> param, Set<String> must_input_strings, QFilter... qFilter){

        // The returned result is not used here; checkMustInput stores any failure in
        // apiResultCheck, which the next line reads.
        checkMustInput(param, must_input_strings);

        if (!apiResultCheck.getSuccess()){   //必填字段不符合；
            return apiResultCheck;
        }

        // Reached only when apiResultCheck reports success, and continues with the base-data
        // format check.
        return checkInputParams(param, qFilter);

    }

    /**
     * The keys missing from param are worked out on a copy, so must_input_strings (such as the
     * shared MUST_INPUT_STRINGS) keeps every entry for later calls.
     */
    protected ApiResult checkMustInput(LinkedHashMap<String, Object> param, Set<String> must_input_strings){
        // A key counts as present even when its value is null; only absent keys are reported.
        Set<String> setParam = param.keySet();

        Set<String> missingInputs = new HashSet<>(must_input_strings);
        missingInputs.removeAll(setParam);
        // Example: param keys {org, material} checked against required {org, material, date} leave
        // {date}, so the failure message lists it with code 001. When nothing is missing,
        // apiResultCheck is left as it was.
        if (!missingInputs.isEmpty()){
            apiResultCheck = ApiResult.fail(
                    String.format(ResManager.loadKDString("请输入参数“%s”。", "InvAccQueryApiService_0", "scmc-im-webapi",
                            new Object[0]), missingInputs), "001");
        }

        return apiResultCheck;
    }

    /**
     * Must be filled by the subclass; checkInputParams(param, qFilter) validates and filters only
     * the keys listed here.
     */
    protected Set<String> BASEDATA_FIELDS =  new HashSet(16);   // 需要按基础资料格式校验的输入字段
    /**
     * Filled with the keys of DateTimeProp fields by setSpecailFiledValueByInput.
     */
    protected Set<String> DATE_FIELDS  = new HashSet(4);
    /**
     * Required keys that subclasses pass to checkMustInput, which copies the set before removing
     * keys from the copy.
     */
    protected Set<String> MUST_INPUT_STRINGS = new HashSet(8);


    /**
     * @Description 针对当前操作实体的所有字段进行初始化：基础资料字段以字段名为key，基础资料实体名称为值记录；日期字段单独记录
     *
     * @param billformId 实体标识
     * @return void
     */
    protected void setSpecailFiledValueByInput(String billformId){

        // Calls for several entities accumulate into the same map and set. Calling again for the
        // same entity puts the same keys again without changing their contents.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billformId);

        Map<String, IDataEntityProperty> allFiledsInfo1 = dataEntityType.getAllFields();

        for (Map.Entry<String, IDataEntityProperty> entry: allFiledsInfo1.entrySet()){
            if (entry.getValue() instanceof BasedataProp){

                BasedataProp basedataProp = (BasedataProp) entry.getValue();
                String entityId = basedataProp.getBaseEntityId();

                BASEDATA_MAP_FIELDS.put(entry.getKey(), entityId);
            }else if (entry.getValue() instanceof DateTimeProp){
                DATE_FIELDS.add(entry.getKey());
            }
        }

    }

    /**
    * @Description 输入的filed的控制的校验，仅限该字段是basedata类型，并按id或number把条件追加到qFilter中
    * @exam   param: 表头有如下
     *             "client_id": {"id": 1000666},
     *             "account_org_id": {"id": [1000666, 1001183]},
     *             "material_id": {"number":"1003220",   多个物料间用“，”分开
     *             "id": 1000666,  多个物料id
    * @return kd.bos.entity.api.ApiResult
    */
    protected ApiResult checkBaseDataInputParamFormat(LinkedHashMap<String, Object> param, Set<String> BASEDATA_FIELDS, QFilter... qFilter) {

        // Only qFilter[0] receives conditions, so two or more filters throw KDBizException before
        // any checking. Passing null or no filter means the input is validated without building
        // conditions.
        if (qFilter != null && qFilter.length > 1){
            throw new KDBizException(ResManager.loadKDString("qFilter变长参数个数不能大于1。", "AbstractImService_0", "scmc-im-business",
                    new Object[0]));
        }

        Set<String> errorInfo = new HashSet<>();
        for (Map.Entry<String, Object> entry :  param.entrySet()) {
            String inputKey = entry.getKey();
            if (BASEDATA_FIELDS.contains(inputKey)){
                // Each listed field's value must be a LinkedHashMap holding "id" and/or "number".
                // Any other value type fails with ClassCastException, and so does a non-string
                // number.
                LinkedHashMap<String, Object> inputBaseData = (LinkedHashMap<String, Object>)param.get(inputKey);
                Object id_value = inputBaseData.get("id");
                String number_valuse = (String) inputBaseData.get("number");


                // A map with neither key is collected as a format error, and the loop goes on so
                // one message can name every bad key.
                if (id_value == null && number_valuse == null){
                    errorInfo.add(inputKey);
                    continue;
                }

                //========================== 对筛选条件进行赋值  按照number
                if (number_valuse != null && qFilter != null && qFilter.length > 0){
                    // Comma-separated numbers become an in condition on the field's number, e.g.
                    // "1003220,1003221" gives material_id.number in [1003220, 1003221]. When both
                    // number and id are given, both conditions are added.
                    qFilter[0].and(inputKey + ".number", "in", Arrays.asList(number_valuse.split(",")));
                }

                //========================对筛选条件的赋值按照id： 整数 string number set
                if (id_value != null && qFilter != null && qFilter.length > 0) {
                    // A String id is split on commas and parsed to long, e.g. "1000666,1001183"
                    // gives field in [1000666, 1001183]. A non-numeric part throws
                    // NumberFormatException.
                    if (id_value instanceof String) {
                        String[] idStrings = ((String) id_value).split(",");
                        long[] ids = new long[idStrings.length];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = Long.parseLong(idStrings[i]);
                        }
                        qFilter[0].and(inputKey, "in", ids);

                        continue;
                    }
                    // Sets and lists go as-is into an in condition; any other value, such as a
                    // single number, becomes an equality.
                    if (id_value instanceof Set || id_value instanceof List) {
                        qFilter[0].and(inputKey, "in", id_value);
                        continue;
                    }

                    qFilter[0].and(inputKey, "=", id_value);

                }

            }
        }
        // With no format error the shared result is returned unchanged. Conditions already added
        // to qFilter[0] stay in place even when a failure is returned.
        if (errorInfo.size() ==0){
            return apiResultCheck;
        } else{
            apiResultCheck = ApiResult.fail(
                    String.format(ResManager.loadKDString("输入参数的“%s”行格式有误。", "InvAccQueryApiService_2", "scmc-im-webapi",
                            new Object[0]), errorInfo), "099");
            return apiResultCheck;
        }

    }


    /**
    * @Description  当前的字段是否是不存在的
    * @return kd.bos.entity.api.ApiResult
    */
    protected ApiResult checkNotExistFiled(Set<String> BILL_ALL_FIELDS, LinkedHashMap<String, Object> param){

        // Any param key absent from BILL_ALL_FIELDS is reported, e.g. param {org, foo} checked
        // against fields {org} fails with code 020 listing foo.
        Set<String> errorInfo = new HashSet<>();
        for (Map.Entry<String, Object> entry :  param.entrySet()) {
            String key = entry.getKey();
            if (!BILL_ALL_FIELDS.contains(key)){
                errorInfo.add(key);
            }
        }

        if (errorInfo.size() ==0){
            return apiResultCheck;
        } else{
            apiResultCheck = ApiResult.fail(
                    String.format(ResManager.loadKDString("未储存输入参数“%s”的相关信息,请更换查询条件。", "InvAccQueryApiService_1", "scmc-im-webapi",
                            new Object[0]), errorInfo), "020");
            return apiResultCheck;
        }

    }

    /**
     * Shared result that each check reads and overwrites. These methods replace it with
     * ApiResult.fail when a check finds errors and never set it back to success.
     */
    protected ApiResult apiResultCheck = new ApiResult();
}
