/*
 * Recalculation variant built when a task names a balance table; only the task id reaches the base
 * class.
 */
package kd.scmc.im.business.balance.recal;

import java.util.Date;

/**
 * 按组织重算余额
 */

class UpdateByOrg extends AbstractReCalComsumer {
    public UpdateByOrg(Long taskId, Date start, String tb, Long orgId) {
        super(taskId);
    }

    @Override
    public void doUpdate() {

    }

}
