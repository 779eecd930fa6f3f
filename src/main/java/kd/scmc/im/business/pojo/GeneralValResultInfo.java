/*
 * Adds no members of its own and behaves exactly like ValidateResult.
 */
package kd.scmc.im.business.pojo;

/**
 * 导入数据的通用校验结果（旧导入），同 ValidateResult
 */
public class GeneralValResultInfo extends ValidateResult {
	private static final long serialVersionUID = 1L;
}
