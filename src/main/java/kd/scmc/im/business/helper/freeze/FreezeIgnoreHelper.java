/*
 * Loads freeze-ignore configuration for one inventory provider entity and turns it into
 * FreezeIgnore objects. Each object pairs a freeze entity number with the business entities and
 * filter JSON allowed to bypass that freeze.
 */
package kd.scmc.im.business.helper.freeze;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.pojo.freeze.FreezeIgnore;
import kd.scmc.im.business.pojo.freeze.FreezeIgnoreExpression;

/**
 * 加载忽略冻结配置（msmod_freezeignore）
 */
public class FreezeIgnoreHelper {

    /**
     * @param providerEntityNumber 公共库存引擎实体
     * @return 该库存实体下已启用的忽略冻结配置
     */
    public static List<FreezeIgnore> load(String providerEntityNumber) {
        // Only enabled configurations for this provider are loaded, and only the freeze entity and
        // entry columns are selected.
        QFilter filter = new QFilter("providerentity", "=", providerEntityNumber).and("enable", "=", Boolean.TRUE);
        DynamicObject[] configs = BusinessDataServiceHelper.load("msmod_freezeignore",
                "freezeentity,entryentity.bizentity,entryentity.filterjson_tag", filter.toArray());
        List<FreezeIgnore> freezeIgnores = new ArrayList<>(configs.length);
        for (DynamicObject config : configs) {
            FreezeIgnore freezeIgnore = new FreezeIgnore();
            freezeIgnore.setFreezeEntity(new FreezeIgnore.EntityRef(config.getString("freezeentity.number")));
            // Each entry row becomes one expression, kept in collection order; a configuration
            // with no rows yields a FreezeIgnore whose list is empty.
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                freezeIgnore.getFreezeIgnoreExpressionList().add(new FreezeIgnoreExpression(
                        new FreezeIgnore.EntityRef(row.getString("bizentity.number")), row.getString("filterjson_tag")));
            }
            freezeIgnores.add(freezeIgnore);
        }
        return freezeIgnores;
    }
}
