/*
 * Checks AppParameterHelper's reading of app parameters. A form number leads through its form
 * metadata to an app, whose org function gives the view type. The values are read from the JSON
 * fdata of the system parameter row stored for that app, view type and org. Single reads, a batch
 * read keyed by org id as text, and an unknown form are covered.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.MemoryStore;

/** App parameters of the app a bill form belongs to, per org. */
class AppParameterHelperTest {

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		save("bos_formmeta", "number", "im_parambill", "appid", "im");
		// The form's appid im matches this app's number, and the app's id app-im and orgfunc 05
		// match the parameter rows' appid and viewtype.
		save("bos_devportal_bizapp", "id", "app-im", "number", "im", "orgfunc", "05");
		save("bos_sysparameter", "appid", "app-im", "viewtype", "05", "orgid", 101L, "fdata",
				"{\"fwarehouseisolate\":true,\"fmeterialscope\":\"2\"}");
		save("bos_sysparameter", "appid", "app-im", "viewtype", "05", "orgid", 102L, "fdata",
				"{\"fwarehouseisolate\":false}");
	}

	@Test
	void parametersAreReadForTheFormsAppAndEachOrg() {
		assertEquals(true, AppParameterHelper.getAppParameterByFormId("im_parambill", 101L, "fwarehouseisolate"));
		assertEquals("2", AppParameterHelper.getAppParameterByFormId("im_parambill", 101L, "fmeterialscope"));
		// Each org reads its own row, so the same key is true for 101 and false for 102.
		assertEquals(false, AppParameterHelper.getAppParameterByFormId("im_parambill", 102L, "fwarehouseisolate"));
		assertEquals(true, AppParameterHelper.getAppParameter("app-im", "05", 101L, "fwarehouseisolate"));

		Map<String, Map<String, Object>> batch = AppParameterHelper.getBatchAppParameterByFormId("im_parambill",
				Arrays.asList(101L, 102L, 103L));
		// Org 103 has no parameter row, so the batch holds only 101 and 102.
		assertEquals(2, batch.size());
		assertEquals(true, batch.get("101").get("fwarehouseisolate"));
		// Org 102's JSON lacks fmeterialscope, so its map has no such key.
		assertFalse(batch.get("102").containsKey("fmeterialscope"));
	}

	@Test
	void anUnknownFormHasNoParameters() {
		// A form with no metadata gives null for both the single read and the batch read.
		assertNull(AppParameterHelper.getAppParameterByFormId("im_nosuchform", 101L, "fwarehouseisolate"));
		assertNull(AppParameterHelper.getBatchAppParameterByFormId("im_nosuchform", Arrays.asList(101L)));
	}
}
