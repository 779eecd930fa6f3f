// Stand-in for the host platform's IDataModelChangeListener: told of each value set on a model
// outside beginInit/endInit (a form plug-in's propertyChanged).
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
	void propertyChanged(PropertyChangedArgs e);
}
