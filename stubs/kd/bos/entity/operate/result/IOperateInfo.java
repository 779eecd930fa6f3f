// Stand-in for the host platform's IOperateInfo: one error or validation message of an operation,
// with the primary key of the bill it is about.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	Object getPkValue();

	String getMessage();
}
