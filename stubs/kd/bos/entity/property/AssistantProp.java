// Stand-in for the host platform's AssistantProp: a basedata field on assistant data
// (bos_assistantdata_detail) of one assistant type (getAsstTypeId, the id of its group).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
	private final String asstTypeId;

	public AssistantProp(String name, String asstTypeId) {
		super(name, "bos_assistantdata_detail");
		this.asstTypeId = asstTypeId;
	}

	public String getAsstTypeId() {
		return asstTypeId;
	}
}
