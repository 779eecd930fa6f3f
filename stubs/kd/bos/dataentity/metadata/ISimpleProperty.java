// Stand-in for the host platform's ISimpleProperty: a property holding a simple value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
