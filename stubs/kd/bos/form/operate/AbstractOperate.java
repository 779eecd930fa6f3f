// Stand-in for the host platform's AbstractOperate: the base of form operations, known by their
// operation key.
package kd.bos.form.operate;

public abstract class AbstractOperate {
	public abstract String getOperateKey();
}
