// Stand-in for the host platform's BalanceTB: a balance table's definition, host data that the
// caller builds.
package kd.bos.biz.balance.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.entity.balance.BizDataType;

public class BalanceTB {
	private final String name;
	private final String tb;
	private String snapshotTb;
	private DBRoute dbRoute = DBRoute.of("scm");
	private String type = "realtime";
	private String periodCol;
	private final Map<String, String> colFieldMap = new HashMap<>();
	private final Map<String, String> colTbMap = new HashMap<>();
	private final Map<BizDataType, Set<String>> colsByType = new EnumMap<>(BizDataType.class);

	public BalanceTB(String name, String tb) {
		this.name = name;
		this.tb = tb;
	}

	/** Declares a column: its field name, its data kind and its split-table suffix ("" for main). */
	public void addCol(String col, String field, BizDataType dataType, String tbExt) {
		colFieldMap.put(col, field);
		colTbMap.put(col, tbExt);
		if (dataType != null) {
			colsByType.computeIfAbsent(dataType, k -> new LinkedHashSet<>()).add(col);
		}
	}

	public String getName() {
		return name;
	}

	public String getTb() {
		return tb;
	}

	public String getSnapshotTb() {
		return snapshotTb;
	}

	public void setSnapshotTb(String snapshotTb) {
		this.snapshotTb = snapshotTb;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPeriodCol() {
		return periodCol;
	}

	public void setPeriodCol(String periodCol) {
		this.periodCol = periodCol;
	}

	public Map<String, String> getColFieldMap() {
		return colFieldMap;
	}

	public Map<String, String> getColTbMap() {
		return colTbMap;
	}

	public Set<String> getColsByDataType(BizDataType... types) {
		Set<String> cols = new LinkedHashSet<>();
		for (BizDataType t : types) {
			cols.addAll(colsByType.getOrDefault(t, Collections.emptySet()));
		}
		return cols;
	}

	public Set<String> getOccCols() {
		return getColsByDataType(BizDataType.OCC);
	}
}
