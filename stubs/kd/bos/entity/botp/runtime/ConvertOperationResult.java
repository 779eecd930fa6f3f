// Stand-in for the host platform's ConvertOperationResult: the outcome of a conversion push, with
// the target bills it built (ids given, not yet saved unless pushed with save).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
	private boolean success = true;
	private String message;
	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targetObjects = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public List<DynamicObject> getTargetObjects() {
		return targetObjects;
	}

	public java.util.Set<Object> getTargetBillIds() {
		java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
		for (DynamicObject target : targetObjects) {
			ids.add(target.getPkValue());
		}
		return ids;
	}

	/** The target bills, after the given loader has filled their references. */
	public List<DynamicObject> loadTargetDataObjects(kd.bos.entity.datamodel.IRefrencedataProvider refLoader,
			MainEntityType targetType) {
		refLoader.fillReferenceData(targetObjects.toArray(), targetType);
		return new ArrayList<>(targetObjects);
	}

	/** A reference loader that also returns what it loaded. */
	public interface ReferenceLoader extends kd.bos.entity.datamodel.IRefrencedataProvider {
		Object loadReference(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type);

		@Override
		default void fillReferenceData(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
			loadReference(dataEntities, type);
		}
	}

	public List<DynamicObject> loadTargetDataObjects(ReferenceLoader refLoader, MainEntityType targetType) {
		return loadTargetDataObjects((kd.bos.entity.datamodel.IRefrencedataProvider) refLoader, targetType);
	}

	private String targetEntityNumber;

	/** The entity of the target bills. */
	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}
}
