// Stand-in for the host platform's AssistantFlexEdit: the editor of an assistant-data field.
package kd.bos.form.field;

import kd.bos.entity.property.AssistantProp;

public class AssistantFlexEdit extends FieldEdit {
	public AssistantFlexEdit(String key, AssistantProp property) {
		super(key, property);
	}
}
