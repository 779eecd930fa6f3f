/*
 * Holds a freeze entity reference together with the expressions that let business bills bypass
 * that freeze.
 */
package kd.scmc.im.business.pojo.freeze;

import java.util.ArrayList;
import java.util.List;

/**
 * 忽略冻结配置：冻结实体及可忽略该冻结的业务单据表达式
 */
public class FreezeIgnore {

    private EntityRef freezeEntity;

    /**
     * Created empty and returned directly by the getter, so callers add expressions to this live
     * list; there is no setter.
     */
    private List<FreezeIgnoreExpression> freezeIgnoreExpressionList = new ArrayList<>();

    public EntityRef getFreezeEntity() {
        return freezeEntity;
    }

    public void setFreezeEntity(EntityRef freezeEntity) {
        this.freezeEntity = freezeEntity;
    }

    public List<FreezeIgnoreExpression> getFreezeIgnoreExpressionList() {
        return freezeIgnoreExpressionList;
    }

    /**
     * 实体引用（实体编码）
     */
    public static class EntityRef {

        private final String number;

        public EntityRef(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
