/*
 * Holds, for one bill form, the keys of its print, lot-number, batch-fill and inventory-query
 * controls plus its entry name. convertByBillId fills these from a fixed table of bill
 * identifiers, and callers read them through the getters. For any identifier not listed, every
 * field stays null.
 */
package kd.scmc.im.business.helper;

public class ImWorkbenchMapper {

    //打印按钮的key
    private String printKey;
    //生成批号的key
    private String lotNumKey;
    //批量填充的key
    private String batchFillKey;
    //即时库存查询的key
    private String invQueryKey;
    //单据分割-拆分数量
    private String splitCountKey;
    //单据分录
    private String entity;

    public String getPrintKey() {
        return printKey;
    }

    public void setPrintKey(String printKey) {
        this.printKey = printKey;
    }

    public String getLotNumKey() {
        return lotNumKey;
    }

    public void setLotNumKey(String lotNumKey) {
        this.lotNumKey = lotNumKey;
    }

    public String getBatchFillKey() {
        return batchFillKey;
    }

    public void setBatchFillKey(String batchFillKey) {
        this.batchFillKey = batchFillKey;
    }

    public String getInvQueryKey() {
        return invQueryKey;
    }

    public void setInvQueryKey(String invQueryKey) {
        this.invQueryKey = invQueryKey;
    }

    public String getSplitCountKey() {
        return splitCountKey;
    }

    public void setSplitCountKey(String splitCountKey) {
        this.splitCountKey = splitCountKey;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    //根据单据标识转换对应的bar key
    public static ImWorkbenchMapper convertByBillId(String billId) {
        // A null billId throws NullPointerException from the string switch.
        ImWorkbenchMapper mapper = new ImWorkbenchMapper();
        switch (billId) {
            case "im_purinbill":
            case "im_purreceivebill":
                mapper.setPrintKey("printpreview");
                mapper.setLotNumKey("scmcgenlotnum");
                mapper.setBatchFillKey("batchfillentry");
                mapper.setInvQueryKey("invbill_invquery");
                mapper.setEntity("billentry");
                break;
            case "sm_delivernotice":
            case "im_materialreqbill":
                mapper.setPrintKey("printpreview");
                // This group and the two below get an empty lot-number key rather than null; only
                // the first group receives a real key for lot generation.
                mapper.setLotNumKey("");
                mapper.setBatchFillKey("batchfillentry");
                mapper.setInvQueryKey("scmcinvquery");
                mapper.setEntity("billentry");
                break;
            case "im_materialreqoutbill":
                mapper.setPrintKey("bar_print");
                mapper.setLotNumKey("");
                mapper.setBatchFillKey("fillbatch");
                mapper.setInvQueryKey("invbill_invquery");
                mapper.setEntity("billentry");
                break;
            case "im_saloutbill":
                mapper.setPrintKey("printpreview");
                mapper.setLotNumKey("");
                mapper.setBatchFillKey("batchfillentry");
                mapper.setInvQueryKey("invbill_invquery");
                mapper.setEntity("billentry");
                break;
            default:
                break;
        }
        // No branch sets splitCountKey, so it is always null on the returned mapper.
        return mapper;
    }

}
