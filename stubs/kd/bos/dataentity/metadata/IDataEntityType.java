// Stand-in for the host platform's IDataEntityType: the type of a data entity, with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	DataEntityPropertyCollection getProperties();

	/** The type holding this one as an entry, or null for a header. */
	IDataEntityType getParent();

	kd.bos.dataentity.entity.LocaleString getDisplayName();
}
