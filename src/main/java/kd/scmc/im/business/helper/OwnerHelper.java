/*
 * Finds the owners an inventory organization may use by asking the organization service for
 * related organizations in the toorg direction, from view type 05 to 10.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 货主助手
 */
public class OwnerHelper {

    /**
     * 库存组织可用的货主：与库存组织（05）有关系的核算组织（10）
     */
    public static List<Object> getOwners(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType("05");
        param.setToViewType("10");
        param.setDirectViewType("toorg");
        Object orgIds = OrgUnitServiceHelper.getOrgRelation(param).get("orgId");
        List<Object> owners = new ArrayList<>();
        // A result under orgId that is not a List, including a missing one, yields an empty list
        // rather than null.
        if (orgIds instanceof List) {
            owners.addAll((List<?>) orgIds);
        }
        return owners;
    }
}
