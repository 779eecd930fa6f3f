/*
 * Wraps a model record whose entryentityds rows each describe one source entity, keyed in
 * dataSourceMap by that entity's number, and turns each row's billfieldmap column mappings into
 * lookup maps and query select strings. The constructor fills dataSourceMap. Every lookup method
 * finds the row by entity number, so that number must be one of those keys, or the lookup yields
 * null and the call fails. Three maps are built on first request per entity and then served from
 * per-instance caches, and the selector builders reuse them to add formula variables and fallback
 * columns.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class AbstractModel {
	// 已滤重,实体编号
	private Map<String, DynamicObject> dataSourceMap = new HashMap<>();
	// 已过滤的目标字段
	private Map<String, Map<String, String>> target2SourceMatchMap = new HashMap<>();
	// 实体标识：来源字段：目标字段
	private Map<String, Map<String, String>> source2TargetMatchMap = new HashMap<>();
	// 实体标识：目标字段：表达式
	private Map<String, Map<String, String>> targetFormulaMaps = new HashMap<>();

	public AbstractModel(DynamicObject dataModel) {
		init(dataModel);
    }

    /**
     * A later row with the same entity number replaces the earlier one.
     */
    private void init(DynamicObject dataModel) {
        DynamicObjectCollection dataSourceEntries = dataModel.getDynamicObjectCollection("entryentityds");
		for (DynamicObject dataSourceEntry : dataSourceEntries) {
			String entityNumber = dataSourceEntry.getDynamicObject("srcbillds").getString("number");
            dataSourceMap.put(entityNumber, dataSourceEntry);
        }
    }

	/**
	 * 
	 * @param entityNumber 实体标识
	 * @return 目标字段：来源字段
	 */
    public Map<String, String> getTarget2SourceFieldMap(String entityNumber) {
		// Cached per entity: the first call builds and stores the map, and later calls return that
		// same instance, so a caller that changes it changes every later result.
		if (target2SourceMatchMap.containsKey(entityNumber)) {
			return target2SourceMatchMap.get(entityNumber);
        }
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
		Map<String, String> target2SourceFieldMap = new HashMap<>();
		for (DynamicObject matchField : matchFieldCol) {
			String sourceFiled = matchField.getString("sourcebillcol");
			String targetFiled = matchField.getString("targetobjcol");
			// Rows without a target are dropped, while a row with an empty source is kept. If two
			// rows name the same target, the later source wins.
			if (StringUtils.isEmpty(targetFiled)) {
				continue;
			}
			target2SourceFieldMap.put(targetFiled, sourceFiled);
		}
		target2SourceMatchMap.put(entityNumber, target2SourceFieldMap);
		return target2SourceFieldMap;
	}

	/**
	 * 
	 * @param entityNum 实体标识
	 * @return 目标字段
	 */
	public Set<String> getTargetFields(String entityNum) {
		// Unlike the cached builders, this rebuilds on every call and does not skip empty target
		// values; repeated targets appear once in the set.
		Set<String> fieldSet = new HashSet<>();
		DynamicObject dataSource = dataSourceMap.get(entityNum);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
		for (DynamicObject matchField : matchFieldCol) {
			fieldSet.add(matchField.getString("targetobjcol"));
		}
		return fieldSet;
	}
	
	/**
	 * Mirror of getTarget2SourceFieldMap keyed by source field: rows with an empty source are
	 * skipped, a repeated source keeps the last target, and the result is cached in
	 * source2TargetMatchMap.
	 */
	public Map<String, String> getSource2TargetFieldMap(String entityNumber) {
		if (source2TargetMatchMap.containsKey(entityNumber)) {
			return source2TargetMatchMap.get(entityNumber);
		}
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
		Map<String, String> source2TargetFieldMap = new HashMap<>();
		for (DynamicObject matchField : matchFieldCol) {
			String sourceFiled = matchField.getString("sourcebillcol");
			String targetFiled = matchField.getString("targetobjcol");
			if (StringUtils.isEmpty(sourceFiled)) {
				continue;
			}
			source2TargetFieldMap.put(sourceFiled, targetFiled);
		}
		source2TargetMatchMap.put(entityNumber, source2TargetFieldMap);
		return source2TargetFieldMap;
	}

	public QFilter getDataSourceFilter(String entityNumber) {
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		String filterJson = dataSource.getString("filtervalueds");
		// No stored filter is signalled by null, so callers must check before adding the result to
		// a query.
		if (StringUtils.isEmpty(filterJson)) {
			return null;
		}
		FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}

	public String getMatchSelector(String entityNumber) {
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
		// Example: rows (material → entryentity.material) and (empty source → entryentity.qty)
		// give "material as entryentity.material,'' as entryentity.qty". Formula variables follow,
		// then ",'' as entryentity.flexmetricid" when no row targets that field, and last
		// ",'<entityNumber>' as entryentity.billentity".
		StringBuilder selectorBuilder = new StringBuilder();
		Set<String> targetFieldSet = new HashSet<>(colsMap.size());
		for (DynamicObject colMap : colsMap) {
			String targetField = colMap.getString("targetobjcol");
			String sourceField = colMap.getString("sourcebillcol");
			if (StringUtils.isEmpty(targetField)) {
				continue;
			}
			targetFieldSet.add(targetField);
			String colMapKey = targetField;
			// A target with no source still gets a column, filled with an empty string literal.
			if (StringUtils.isEmpty(sourceField)) {
				sourceField = "''";
			}
			if (selectorBuilder.length() > 0) {
				selectorBuilder.append(",");
			}
			selectorBuilder.append(sourceField).append(" as ").append(colMapKey);
		}

		Map<String, String> targetExpressionMap = getTargetExpressionMap(entityNumber);
		// As a set, a variable used by several formulas is selected once, and its position in the
		// string follows HashSet order rather than row order.
		Set<String> formulaSelector = new HashSet<>();
		for (String expression : targetExpressionMap.values()) {
			String[] variables = FormulaEngine.extractVariables(expression);
			for (String variable : variables) {
				formulaSelector.add(variable + " as " + variable + "_XX");
			}
		}
		if (!formulaSelector.isEmpty()) {
			if (selectorBuilder.length() > 0) {
				selectorBuilder.append(",");
			}
			selectorBuilder.append(String.join(",", formulaSelector));
		}

		if (!targetFieldSet.contains("entryentity.flexmetricid")) {
			selectorBuilder.append(",'' as ").append("entryentity.flexmetricid");
		}
		if (selectorBuilder.length() > 0) {
			selectorBuilder.append(",");
		}
		selectorBuilder.append("'").append(entityNumber).append("' as ").append("entryentity.billentity");
		return selectorBuilder.toString();
	}

	public Map<String, String> getTargetExpressionMap(String entityNum) {
		// An entity with no qualifying rows caches an empty, non-null map, which is also reused.
		if (targetFormulaMaps.get(entityNum) != null) {
			return targetFormulaMaps.get(entityNum);
		}
		Map<String, String> targetExpressionMap;
		DynamicObject dataSource = dataSourceMap.get(entityNum);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
		targetExpressionMap = new HashMap<>();
		for (DynamicObject colMap : colsMap) {
			String targetField = colMap.getString("targetobjcol");
			String formula = colMap.getString("formula_tag");
			// Only rows that carry a formula and whose selectvalue is "1" contribute. The
			// formula_tag JSON is read as a CRCondition, and its expression is stored under the
			// target field.
			if (StringUtils.isEmpty(formula) || !colMap.get("selectvalue").equals("1")) {
				continue;
			}
			CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(formula, CRCondition.class);
			targetExpressionMap.put(targetField, crCondition.getExpression());
		}
		targetFormulaMaps.put(entityNum, targetExpressionMap);
		return targetFormulaMaps.get(entityNum);
	}

	/**
	 * 
	 * @param entityNum 实体标识
	 * @param fields    目标字段
	 * @return 为对象的数据查询串
	 */
	public String getFieldSelector(String entityNum, String... fields) {
		// Example: field "entryentity.qty" mapped from "baseqty" with no formula gives "baseqty as
		// entryentity.qty", and an unmapped field gives "null as entryentity.qty". Formula
		// variables are appended per field as variable_XX and are not de-duplicated across fields.
		StringBuilder selector = new StringBuilder();
		for (String field : fields) {
			if (selector.length() > 0) {
				selector.append(",");
			}
			String entryIdField = getTarget2SourceFieldMap(entityNum).get(field);
			if (StringUtils.isEmpty(entryIdField)) {
				entryIdField = "null";
			}
			selector.append(entryIdField).append(" as ").append(field);
			String entryIdExpression = getTargetExpressionMap(entityNum).get(field);
			if (StringUtils.isEmpty(entryIdExpression)) {
				continue;
			}
			String[] variables = FormulaEngine.extractVariables(entryIdExpression);
			for (String variable : variables) {
				selector.append(",");
				selector.append(variable).append(" as ").append(variable).append("_XX");
			}
		}
		return selector.toString();
	}

	
	public Map<String, String> getFieldFormulaMap(String entityNum, String... fields) {
		// Only requested fields that have a formula appear; others are absent rather than mapped
		// to null.
		Map<String, String> formulaMap = new HashMap<>(fields.length);
		Map<String, String> targetExpressionMap = getTargetExpressionMap(entityNum);
		for (String field : fields) {
			if (targetExpressionMap.containsKey(field)) {
				formulaMap.put(field, targetExpressionMap.get(field));
			}
		}
		return formulaMap;
	}

	public DynamicObject getBillFiledMap(String entityNumber) {
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		return billFieldMap;
	}

	/**
	 * These getters return the live maps, so outside changes alter the lookups and caches above.
	 */
	public Map<String, DynamicObject> getDataSourceMap() {
		return dataSourceMap;
	}
	public Map<String, Map<String, String>> getTarget2SourceMatchMap() {
		return target2SourceMatchMap;
	}
	public Map<String, Map<String, String>> getSource2TargetMatchMap() {
		return source2TargetMatchMap;
	}



}
