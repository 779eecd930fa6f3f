// Stand-in for the host platform's FunctionManage: the library of functions a formula may call.
// The stand-in's formulas use the functions of its expression engine, so the library is empty.
package kd.bos.entity.function;

public class FunctionManage {
	private static final FunctionManage INSTANCE = new FunctionManage();

	public static FunctionManage get() {
		return INSTANCE;
	}
}
