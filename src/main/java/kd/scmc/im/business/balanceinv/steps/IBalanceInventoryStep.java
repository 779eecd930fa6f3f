package kd.scmc.im.business.balanceinv.steps;

import kd.scmc.im.business.balanceinv.pojo.StepResult;

/**
 * 平衡利库运算步骤：执行器按步骤的实现类名创建实例后调用 execute，步骤之间通过 BalanceInvContext 传递数据
 */
public interface IBalanceInventoryStep {

    /**
     * 执行步骤
     */
    StepResult execute();
}
