/*
 * Pairs a business entity reference with its filter JSON; both are fixed at construction and
 * stored as given, without parsing.
 */
package kd.scmc.im.business.pojo.freeze;

/**
 * 忽略冻结的业务单据及其条件（条件为空表示该单据全部忽略）
 */
public class FreezeIgnoreExpression {

    private final FreezeIgnore.EntityRef bizEntity;

    private final String filterJson;

    public FreezeIgnoreExpression(FreezeIgnore.EntityRef bizEntity, String filterJson) {
        this.bizEntity = bizEntity;
        this.filterJson = filterJson;
    }

    public FreezeIgnore.EntityRef getBizEntity() {
        return bizEntity;
    }

    public String getFilterJson() {
        return filterJson;
    }
}
