/*
 * Tests BalanceInvAdjustmentHelper, which fills the adjustment dialog for a selected match detail
 * row. putMatchDetail stores match detail MD: two rows for demand E1 that are matched against
 * stock and a purchase order, and one unmatched row for E2. Other test classes reuse it together
 * with its row ids. The helper first collects the rows that belong to the same demand as the
 * selected row. It then loads those rows into a dialog model whose entry metadata is built in
 * memory by dialogModel.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E2;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.M1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.M2;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.PO_E;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.RB1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.REQ_BILL;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.SCHEME;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvHostData;
import kd.scmc.im.business.balanceinv.workbench.helper.BalanceInvAdjustmentHelper;

/** The rows of the adjustment dialog for a selected match detail row. */
class BalanceInvAdjustmentTest {
	/**
	 * These are the ids of match detail MD and its rows: R1 and R2 belong to demand entry E1, and
	 * R3 belongs to E2.
	 */
	static final long MD = 7001L, R1 = 7011L, R2 = 7012L, R3 = 7013L;

	/**
	 * Match detail MD of a run: E1 (10) took 4 from stock RB1 and 6 from purchase order entry PO_E, E2
	 * (5) found no supply.
	 */
	static void putMatchDetail() {
		// The header links to SCHEME, so helpers can read the scheme's dimensions when they group
		// rows.
		DynamicObject md = obj("im_balanceinv_matchdetail", "id", MD, "number", "MD-1", "calculatenum", "C1",
				"scheme", SCHEME, "comfirmstatus", "0");
		// R1 records E1's previous demand of 10, of which 4 is matched from stock RB1.
		row(md, "entryentity", "id", R1, "materiel", M1, "demandbilltype", REQ_BILL, "demandentryid", E1,
				"previousbaseqty", new BigDecimal("10"), "demandbaseqty", new BigDecimal("10"), "matchbaseqty",
				new BigDecimal("4"), "supplybilltype", "im_inv_realbalance", "supplybillentryid", RB1, "advicetype", "B");
		// R2 carries E1's remaining demand of 6, fully matched by purchase order entry PO_E.
		row(md, "entryentity", "id", R2, "materiel", M1, "demandbilltype", REQ_BILL, "demandentryid", E1,
				"previousbaseqty", new BigDecimal("10"), "demandbaseqty", new BigDecimal("6"), "matchbaseqty",
				new BigDecimal("6"), "supplybilltype", "pm_purorderbill", "supplybillentryid", PO_E, "advicetype", "G");
		// R3 has no supply bill type and no matched quantity, so all 5 of E2 stays unmatched.
		row(md, "entryentity", "id", R3, "materiel", M2, "demandbilltype", REQ_BILL, "demandentryid", E2,
				"previousbaseqty", new BigDecimal("5"), "demandbaseqty", new BigDecimal("5"), "advicetype", "A");
		save(md);
	}

	@BeforeEach
	void setUp() {
		BalanceInvHostData.putHostData();
		putMatchDetail();
		// Mapping 700 from the host data gets a column mapping entryentity.demandqty onto the same
		// field. It is saved so that any helper reading the mapping sees the new column.
		DynamicObject mapping = BusinessDataServiceHelper.loadSingle(700L, "sbs_billfieldmapping");
		row(mapping, "colsmap", "sourcebillcol", "entryentity.demandqty", "targetobjcol", "entryentity.demandqty");
		save(mapping);
	}

	/** The adjustment dialog: a demand entry and a supply entry. */
	private static BillModel dialogModel() {
		// Builds the dialog's metadata in memory, so a BillModel can hold both entries without a
		// stored form definition.
		MainEntityType type = new MainEntityType("im_balanceinv_adjustment");
		// Each row holds an entry name, then its comma-separated text fields, then its
		// comma-separated decimal fields. The quantities are decimal properties so getBigDecimal
		// can read them.
		String[][] entries = {
				{"demandentry", "demandorg,demandbilltype,demandbillno,demandbillrow,demandmaterial,demandauxpty,"
						+ "demanddate,demandbaseunit,demandbillentryid", "demandbaseqty,matchbaseqty,adjustbaseqty,purdemandbaseqty"},
				{"supplyentry", "supplymaterial,supplyauxpty,inventorytype,supplybaseunit,supplybilltype,supplybillno,"
						+ "supplybillrow,supplybilldate,supplyownertype,supplyowner,supplyorg,supplyinvorg,supplywarehouse,"
						+ "supplylocation,supplyinvtype,supplyinvstatus,supplybillentryid", "supplybaseqty"}};
		for (String[] e : entries) {
			EntryType entry = new EntryType(e[0]);
			for (String f : e[1].split(",")) {
				entry.registerProperty(new TextProp(f));
			}
			for (String f : e[2].split(",")) {
				entry.registerProperty(new DecimalProp(f));
			}
			// The entry is registered as a collection property under its own name, which is the
			// name getEntryEntity looks up.
			type.registerProperty(new DynamicCollectionProperty(e[0], entry));
		}
		return new BillModel(type);
	}

	/** The scheme's dimension maps the material and the demand quantity, none of them matched on. */
	@Test
	void selectedRowBringsTheRowsOfItsDemandIntoTheDialog() {
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(SCHEME, "balanceinv_scheme");
		BalanceInvAdjustmentHelper helper = new BalanceInvAdjustmentHelper();

		// Selecting R2 returns every row of its demand entry E1, so R1 and R2 are returned but not
		// R3 of E2.
		Set<Long> rows = helper.getMatchedPkEntryPks(scheme, MD, R2);
		assertEquals(new HashSet<>(Arrays.asList(R1, R2)), rows);

		BillModel model = dialogModel();
		// The two rows of E1 become one demand row plus one supply row for each matched supply.
		helper.initAdjustmentData(model, MD, rows);
		DynamicObjectCollection demand = model.getEntryEntity("demandentry");
		assertEquals(1, demand.size());
		assertEquals(E1, demand.get(0).getLong("demandbillentryid"));
		assertEquals(10, demand.get(0).getBigDecimal("demandbaseqty").intValue());
		// The demand and the adjusted quantity both start at E1's full 10. The pure demand is 0
		// because 4 + 6 = 10 is all matched.
		assertEquals(10, demand.get(0).getBigDecimal("adjustbaseqty").intValue());
		assertEquals(0, demand.get(0).getBigDecimal("purdemandbaseqty").intValue());
		Map<Long, Integer> supplied = new HashMap<>();
		for (DynamicObject supply : model.getEntryEntity("supplyentry")) {
			supplied.put(supply.getLong("supplybillentryid"), supply.getBigDecimal("supplybaseqty").intValue());
		}
		Map<Long, Integer> expected = new HashMap<>();
		// Each supply row carries the quantity matched on its own match row: 4 from RB1 and 6 from
		// PO_E.
		expected.put(RB1, 4);
		expected.put(PO_E, 6);
		assertEquals(expected, supplied);
	}
}
