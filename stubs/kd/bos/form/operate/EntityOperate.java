// Stand-in for the host platform's EntityOperate: an operation of an entity's form.
package kd.bos.form.operate;

public class EntityOperate extends AbstractOperate {
	private final String entityId;
	private final String operateKey;

	public EntityOperate(String entityId, String operateKey) {
		this.entityId = entityId;
		this.operateKey = operateKey;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
