// Stand-in for the host platform's IRefrencedataProvider: fills the referenced (basedata) data of
// objects as they are built.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
	void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
