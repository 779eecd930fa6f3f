// Stand-in for the host platform's AssistantProp: a basedata field on assistant data
// (bos_assistantdata_detail) of one assistant type (getAsstTypeId, the id of its group).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
	private String asstTypeId;

	public AssistantProp() {
	}

	public AssistantProp(String name, String asstTypeId) {
		super(name, "bos_assistantdata_detail");
		this.asstTypeId = asstTypeId;
	}

	public String getAsstTypeId() {
		return asstTypeId;
	}

	public void setAsstTypeId(String asstTypeId) {
		this.asstTypeId = asstTypeId;
	}
}
