/*
 * Fills display fields on a form model with readable text for stored field keys, filter conditions
 * and formulas, using display names in the current request language. An instance captures the
 * model and the language name when it is created. The head and entry methods read a key expression
 * from one field and write its translated form to another, either once or for each entry row.
 * getEntityKeyWithLang translates segment by segment, and the filter methods parse stored JSON
 * conditions and let FilterBuilder render them. Each public instance method returns without change
 * if any key argument is blank.
 */
package kd.scmc.im.business.helper;

import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @className:FieldLangFormTranslator
 * @description: 字段多语言翻译工具
 *
 */
public class FieldLangFormTranslator {

	private final IDataModel model;

	/**
	 * Name of the request language enum, used as the key into each property's localized display
	 * name.
	 */
	private final String langName;

	private FieldLangFormTranslator(final IDataModel model, final String langName) {
		super();
		this.model = model;
		this.langName = langName;
	}

	public static FieldLangFormTranslator create(final IDataModel model) {
		// The language is fixed when the translator is built; a later language change on the
		// context is not picked up.
		return new FieldLangFormTranslator(model, RequestContext.get().getLang().name());
	}

	/**
	 * 把表达式中的字段key逐段替换为字段名，如 id 替换为内码
	 * 
	 * @return 字段名表达式
	 */
	public static String getEntityKeyWithLang(final String langName, final MainEntityType dt, final String fieldKey) {

		// Segments are resolved against the bill entity first. Example: for a.b, where a is a
		// basedata field of the bill and b exists only on a's base entity, the result is a's
		// display name, a dot, then b's display name from the base entity.
		final String[] splitKey = fieldKey.split("\\.");
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < splitKey.length; i++) {

			// 字段标识
			final String curSplitKey = splitKey[i];
			// 字段名称
			String name = curSplitKey;
			// 拼接
			if (builder.length() != 0) {
				builder.append(".");
			}
			// 实体是否可以找到字段
			final IDataEntityProperty property = dt.findProperty(curSplitKey);
			if ("id".equals(curSplitKey)) {
				name = ResManager.loadKDString("%s.内码", "EntityParseHelper_1", "scmc-im-business", "");
				name = name.substring(1);
			} else if (property == null && i > 0) {
				// 如果本单找不到字段就再去基础资料找下
				final IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
				// For a segment the bill lacks, the previous segment must be a basedata field;
				// otherwise the raw key is kept. A missing baseProperty also keeps the raw key.
				if (preProperty instanceof BasedataProp) {
					// Only the preceding segment is checked, and only on the bill itself, so with
					// three or more segments a missing one resolves only if its predecessor is a
					// basedata field of the bill.
					final BasedataProp prop = (BasedataProp) preProperty;
					final MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
					final IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
					if (baseProperty != null) {
						name = baseProperty.getDisplayName().get(langName);
					}
				}
			} else if (property != null) {
				// A first segment missing from the bill (i == 0) falls through every branch and is
				// kept as its raw key.
				name = property.getDisplayName().get(langName);
				if (StringUtils.isEmpty(name)) {
					if ("zh_CN".equals(langName)) {
						// For zh_CN, an empty display name abandons the whole translation and
						// returns the input key unchanged, including segments already translated;
						// other languages fall back to the property name.
						return fieldKey;
					}
					name = property.getName();
				}
			}
			builder.append(name);
		}

		return builder.toString();
	}

	/**
	 * 抬头字段多语言处理
	 */
	public void headFieldTranslate(final String entityKey, final String fieldKey, final String displayKey) {

		if (StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey) || StringUtils.isBlank(displayKey)) {
			return;
		}
		final MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		bindFieldName(billEntityType, fieldKey, displayKey);
	}

	/**
	 * 分录字段多语言处理
	 */
	public void entryFieldTranslate(final String entryKey, final String entityKey, final String fieldKey,
			final String displayKey) {

		if (StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey)
				|| StringUtils.isBlank(displayKey)) {
			return;
		}
		final MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		// One translation per entry row, each reading and writing the same row index.
		final int count = model.getEntryRowCount(entryKey);
		for (int i = 0; i < count; i++) {
			bindColNames(i, billEntityType, fieldKey, displayKey);
		}
	}

	private void bindFieldName(final MainEntityType billEntityType, final String fieldKey, final String displayKey) {

		// The value is read as text, and getEntityKeyWithLang then treats it as a dotted key path.
		final String sourceValue = String.valueOf(model.getValue(fieldKey));

		if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {

			final String sourceColName = getEntityKeyWithLang(langName, billEntityType, sourceValue);
			model.setValue(displayKey, sourceColName);
		}
	}

	/**
	 * 实体分录字段名翻译
	 */
	private void bindColNames(final int index, final MainEntityType billEntityType, final String fieldKey,
			final String displayKey) {

		final String sourceValue = String.valueOf(model.getValue(fieldKey, index));
		if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
			final String sourceColName = getEntityKeyWithLang(langName, billEntityType, sourceValue);
			model.setValue(displayKey, sourceColName, index);
		}
	}

	public void filterTranslate(final String entityKey, final String fieldKey, final String displayKey) {

		if (StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey) || StringUtils.isBlank(displayKey)) {
			return;
		}
		// A head-level filter; a blank stored value leaves the display field as it is.
		final String filterJson = (String) model.getValue(fieldKey);
		if (StringUtils.isBlank(filterJson)) {
			return;
		}
		final MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		// The stored JSON is parsed as a condition and rendered by FilterBuilder against the bill
		// entity; element 1 of the returned scripts goes to the display field.
		final CRCondition crCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
		final FilterBuilder filterBuilder = new FilterBuilder(billEntityType, crCondition.getFilterCondition());
		final String[] scripts = filterBuilder.buildFilterScript();
		model.setValue(displayKey, scripts[1]);
	}

	public void entryFormulaTranslate(final String entryKey, final String entityKey, final String fieldKey,
			final String displayKey) {

		if (StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey)
				|| StringUtils.isBlank(displayKey)) {
			return;
		}
		final MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);

		final int count = model.getEntryRowCount(entryKey);
		for (int index = 0; index < count; index++) {
			// A null cell stays null here, so it is skipped as blank.
			final Object cellValue = model.getValue(fieldKey, index);
			String filterJson = cellValue == null ? null : String.valueOf(cellValue);
			if (StringUtils.isBlank(filterJson)) {
				continue;
			}
			final CRValByConditions crCondition = SerializationUtils.fromJsonString(filterJson,
					CRValByConditions.class);
			// An empty items list leaves the row's display value untouched.
			if (!CollectionUtils.isEmpty(crCondition.getItems())) {
				// The Java literal is a single backslash, so two formulas X and Y display as X\Y.
				// If every item lacks a formula, the row gets an empty string.
				final StringJoiner stringJoiner = new StringJoiner("\\");
				for (final CRValByCondition item : crCondition.getItems()) {
					final CRValByCondition crValByCondition = item;
					if (null == crValByCondition.getFormula()) {
						continue;
					}
					// Each formula expression is passed through the key translator as a whole.
					final String formula = crValByCondition.getFormula().getExpression();
					final String sourceColName = getEntityKeyWithLang(langName, billEntityType, formula);
					stringJoiner.add(sourceColName);
				}
				model.setValue(displayKey, stringJoiner.toString(), index);
			}
		}
	}

	public void entryFilterTranslate(final String entryKey, final String entityKey, final String fieldKey,
			final String displayKey) {

		if (StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey)
				|| StringUtils.isBlank(displayKey)) {
			return;
		}
		final MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);

		final int count = model.getEntryRowCount(entryKey);
		for (int index = 0; index < count; index++) {
			final String filterJson = (String) model.getValue(fieldKey, index);

			if (StringUtils.isBlank(filterJson)) {
				continue;
			}
			final CRCondition crCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
			final FilterBuilder filterBuilder = new FilterBuilder(billEntityType, crCondition.getFilterCondition());
			final String[] scripts = filterBuilder.buildFilterScript();
			// Same rendering as filterTranslate, applied per entry row with the row index.
			model.setValue(displayKey, scripts[1], index);
		}
	}
}
