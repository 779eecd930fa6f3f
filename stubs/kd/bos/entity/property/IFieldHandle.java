// Stand-in for the host platform's IFieldHandle: what a field allows; here whether a copied row
// takes its value.
package kd.bos.entity.property;

public interface IFieldHandle {
	boolean isCopyable();
}
