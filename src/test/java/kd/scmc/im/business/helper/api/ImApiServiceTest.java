/*
 * Tests the input checks of an inventory open-API query by running a small query service against a
 * registered entity with three saved rows. Setup registers the entity's properties, then saves one
 * org and three materials, each with a row of quantity 5 except J3B, which has 0. Each query runs
 * the unknown-field check, then the input-parameter check, and only then queries material numbers
 * sorted by number. When a check fails, its ApiResult is returned in place of the rows, so each
 * test casts the result to the type its case expects.
 */
package kd.scmc.im.business.helper.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The open-API input checks, through a query service written the way an API caller writes it. */
class ImApiServiceTest {

	private static final String ENTITY = "im_apiinvacc";

	/** The caller's API service: org is required, only fields of the entity are accepted. */
	static class InvAccQueryService extends AbstractImService {
		InvAccQueryService() {
			// Org is added once, at construction, so it must stay required for every later query
			// on the same instance.
			MUST_INPUT_STRINGS.add("org");
		}

		Object query(LinkedHashMap<String, Object> param) {
			// The field sets are filled on each query, before the checks read them;
			// BASEDATA_FIELDS then also takes every key of BASEDATA_MAP_FIELDS.
			setSpecailFiledValueByInput(ENTITY);
			BASEDATA_FIELDS.addAll(BASEDATA_MAP_FIELDS.keySet());
			// Only org, material and bizdate are accepted; the second test expects code 020 for an
			// extra warehouse key.
			ApiResult result = checkNotExistFiled(new HashSet<>(Arrays.asList("org", "material", "bizdate")), param);
			if (!result.getSuccess()) {
				return result;
			}
			// Rows with zero quantity are left out from the start, which is why J3B never comes
			// back.
			QFilter filter = new QFilter("qty", ">", BigDecimal.ZERO);
			result = checkInputParams(param, MUST_INPUT_STRINGS, filter);
			if (!result.getSuccess()) {
				return result;
			}
			// Sorting by number lets the first test expect J3A before J3C.
			return QueryServiceHelper.query(ENTITY, "material.number as number", filter.toArray(), "number");
		}
	}

	/**
	 * Primary key of the saved org, which every test uses to build the org parameter.
	 */
	private static long orgId;

	@BeforeAll
	static void putEntityAndRows() {
		MainEntityType type = new MainEntityType(ENTITY);
		type.registerProperty(new BasedataProp("org", "bos_org"));
		type.registerProperty(new BasedataProp("material", "bd_material"));
		type.registerProperty(new DateTimeProp("bizdate"));
		EntityMetadataCache.putDataEntityType(type);

		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("number", "J3ORG");
		SaveServiceHelper.save(new DynamicObject[] { org });
		// The cast assumes the org key is a Long.
		orgId = (Long) org.getPkValue();
		for (String number : new String[] { "J3A", "J3B", "J3C" }) {
			DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
			material.set("number", number);
			SaveServiceHelper.save(new DynamicObject[] { material });
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			row.set("org", org);
			row.set("material", material);
			// J3B gets quantity 0 so the positive-quantity filter drops it; J3A and J3C get 5.
			row.set("qty", new BigDecimal(number.equals("J3B") ? 0 : 5));
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}

	/**
	 * Wraps one key/value pair as the nested map that a base-data parameter carries, such as id or
	 * number.
	 */
	private static LinkedHashMap<String, Object> baseData(String key, Object value) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put(key, value);
		return map;
	}

	@Test
	void queryByIdAndNumbers() {
		LinkedHashMap<String, Object> param = new LinkedHashMap<>();
		// Org id is sent as a string here but as a long in the other tests, so both forms are
		// exercised.
		param.put("org", baseData("id", String.valueOf(orgId)));
		// Three numbers are asked for, comma-separated, but J3B has zero quantity, so two rows
		// come back.
		param.put("material", baseData("number", "J3A,J3B,J3C"));

		DynamicObjectCollection rows = (DynamicObjectCollection) new InvAccQueryService().query(param);

		assertEquals(2, rows.size());
		assertEquals("J3A", rows.get(0).getString("number"));
		assertEquals("J3C", rows.get(1).getString("number"));
	}

	@Test
	void missingRequiredUnknownAndMalformedFieldsAreRefused() {
		LinkedHashMap<String, Object> param = new LinkedHashMap<>();
		param.put("material", baseData("number", "J3A"));
		ApiResult missing = (ApiResult) new InvAccQueryService().query(param);
		assertFalse(missing.getSuccess());
		assertEquals("001", missing.getErrorCode());
		assertTrue(missing.getMessage().contains("org"));

		// With org now present, the next failure can only come from the extra warehouse key.
		param.put("org", baseData("id", orgId));
		param.put("warehouse", baseData("id", 1L));
		ApiResult unknown = (ApiResult) new InvAccQueryService().query(param);
		assertEquals("020", unknown.getErrorCode());
		assertTrue(unknown.getMessage().contains("warehouse"));

		param.remove("warehouse");
		// With warehouse removed, only the material's key name is wrong, and the test expects code
		// 099.
		param.put("material", baseData("name", "J3A"));
		ApiResult malformed = (ApiResult) new InvAccQueryService().query(param);
		assertEquals("099", malformed.getErrorCode());
		assertTrue(malformed.getMessage().contains("material"));
	}

	@Test
	void requiredFieldStaysRequiredForTheNextRequestOnTheSameService() {
		InvAccQueryService service = new InvAccQueryService();
		LinkedHashMap<String, Object> param = new LinkedHashMap<>();
		param.put("org", baseData("id", orgId));
		// Only org filters here, so both positive-quantity rows come back.
		assertEquals(2, ((DynamicObjectCollection) service.query(param)).size());

		// The same instance must still refuse a request without org, with code 001.
		param.remove("org");
		Object missing = service.query(param);
		assertTrue(missing instanceof ApiResult);
		assertEquals("001", ((ApiResult) missing).getErrorCode());
	}
}
