/*
 * Tests two parts of InvcountSchemeHelper: the guard that refuses balance updates touching stock
 * frozen by an audited count scheme, and the date filters that pick bills for a count and for its
 * later adjustment. balance() saves one real balance row per warehouse and material. countScheme()
 * saves an audited scheme with freezeoutin set on one warehouse and an optional custom filter
 * string. update() runs the guard for a purchase inbound audit over chosen balance ids, and a
 * blocked update surfaces as KDBizException.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** A frozen count scheme blocks balance updates inside it; the count's bill date filters. */
class InvcountSchemeHelperTest {
	private DynamicObject org;
	private DynamicObject w1;
	private DynamicObject w2;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		org = save("bos_org", "number", "O1");
		w1 = save("bd_warehouse", "number", "W1");
		w2 = save("bd_warehouse", "number", "W2");
	}

	private Object balance(DynamicObject warehouse, String materialNumber) {
		DynamicObject material = save("bd_material", "number", materialNumber);
		return save("im_inv_realbalance", "org", org, "warehouse", warehouse, "material", material).getPkValue();
	}

	private void countScheme(String billNo, DynamicObject warehouse, String customFilter) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invcountscheme");
		// The org, location and material entries are left empty; only the warehouse entry is
		// filled.
		scheme.getDynamicObjectCollection("mulorg");
		scheme.getDynamicObjectCollection("location");
		scheme.getDynamicObjectCollection("material");
		scheme.getDynamicObjectCollection("warehouse").addNew().set("fbasedataid", warehouse);
		// Every frozen scheme here uses completestatus A, freezeoutin true and billstatus C.
		save(scheme, "billno", billNo, "org", org, "completestatus", "A", "freezeoutin", true, "billstatus", "C",
				"filterstring_tag", customFilter);
	}

	private static void update(String balTB, Object... balanceIds) {
		// Only the target table and the id filter vary between calls; the balance ids say which
		// stock rows would change.
		BalanceUpdateArgs args = new BalanceUpdateArgs(null, "audit", Collections.singleton((Object) 1L));
		args.setRule(new UpdateRule("r-countfreeze", "im_purinbill", balTB));
		args.setUpdatingBalFs(new QFilter("id", "in", Arrays.asList(balanceIds)));
		InvcountSchemeHelper.check4BalanceUpdate(args);
	}

	@Test
	void frozenSchemeBlocksUpdatesOfItsStockOnly() {
		Object inW1 = balance(w1, "M1");
		Object m1InW2 = balance(w2, "M1");
		Object m2InW2 = balance(w2, "M2");
		countScheme("PD-001", w1, "");
		countScheme("PD-002", w2,
				"{\"filterRow\":[{\"fieldName\":\"material.number\",\"compareType\":\"=\",\"value\":\"M2\"}]}");

		// One blocked row fails the whole update, and the message names the blocking scheme,
		// PD-001 for W1.
		KDBizException e = assertThrows(KDBizException.class, () -> update("im_inv_realbalance", inW1, m1InW2));
		assertTrue(e.getMessage().contains("PD-001"), e.getMessage());
		// PD-002 blocks M2 in W2 through its material filter.
		e = assertThrows(KDBizException.class, () -> update("im_inv_realbalance", m2InW2));
		assertTrue(e.getMessage().contains("PD-002"), e.getMessage());
		// M1 in W2 passes because PD-002's filter leaves it out, and an update targeting the
		// period balance table passes even for the W1 row.
		update("im_inv_realbalance", m1InW2);
		update("im_inv_periodbalance", inW1);

		Object m4InW2 = balance(w2, "M4");
		// The second filter row is joined with or, so M4 alone matches PD-003.
		countScheme("PD-003", w2, "{\"filterRow\":[{\"fieldName\":\"material.number\",\"compareType\":\"=\","
				+ "\"value\":\"M3\"},{\"logic\":\"or\",\"fieldName\":\"material.number\",\"compareType\":\"=\","
				+ "\"value\":\"M4\"}]}");
		e = assertThrows(KDBizException.class, () -> update("im_inv_realbalance", m4InW2));
		assertTrue(e.getMessage().contains("PD-003"), e.getMessage());
	}

	private static Date date(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	private static List<String> bills(QFilter filter) {
		List<String> numbers = new ArrayList<>();
		// Results are sorted by billno, so the list order is fixed.
		for (DynamicObject bill : QueryServiceHelper.query("im_countdatebill", "billno", filter.toArray(), "billno")) {
			numbers.add(bill.getString("billno"));
		}
		return numbers;
	}

	@Test
	void billDateFiltersCutAtTheCountDate() throws ParseException {
		// Each bill has a book time and a later audit time; B3 and B4 share the book day
		// 2024-03-15, but B4 is audited on 2024-03-16.
		String[][] bills = { { "B1", "2024-02-28 09:00", "2024-02-28 10:00" },
				{ "B2", "2024-03-01 09:00", "2024-03-10 10:00" }, { "B3", "2024-03-15 10:00", "2024-03-15 11:00" },
				{ "B4", "2024-03-15 20:00", "2024-03-16 08:00" }, { "B5", "2024-03-16 09:00", "2024-03-16 09:30" } };
		for (String[] bill : bills) {
			save("im_countdatebill", "billno", bill[0], "bookdate", date(bill[1]), "auditdate", date(bill[2]));
		}
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invcountscheme");
		scheme.set("enddate", date("2024-03-15 00:00"));
		scheme.set("accessnode", "end");
		// The scheme and the adjust JSON carry the same date, access node and exclude flag, so the
		// two filters can be compared directly.
		scheme.set("excludeenddate", true);
		JSONObject adjust = new JSONObject();
		adjust.put("filterdate", date("2024-03-15 00:00"));
		adjust.put("accessnode", "end");
		adjust.put("excludeenddate", true);

		// The count filter keeps B2 and B3, and the adjust filter keeps B4 and B5; neither filter
		// matches B1.
		assertEquals(Arrays.asList("B2", "B3"), bills(InvcountSchemeHelper.getBillDateFilter(scheme)));
		assertEquals(Arrays.asList("B4", "B5"), bills(InvcountSchemeHelper.getAdjustBillDateFilter(adjust)));
	}
}
