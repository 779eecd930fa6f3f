/*
 * Tests two steps of BalanceInvExecuteHelper: how it sets the advice type of unmatched net demand,
 * and how auto output reports an advice it could not submit. Each test starts from the org 100
 * data and scheme made by putHostData. tearDown clears BalanceInvContext because the first test
 * stores a scheme there for the helper to read.
 */
package kd.scmc.im.business.balanceinv;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.ADVICE;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E2;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.M1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.ORG;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.REQ;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.REQ_BILL;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

/** The advice rules a run rests on: the advice type of net demand, and auto output's error report. */
class BalanceInvAdviceTest {
	/**
	 * The scheme saved by putHostData, rebuilt for each test.
	 */
	private DynamicObject scheme;

	@BeforeEach
	void setUp() {
		scheme = BalanceInvHostData.putHostData();
	}

	@AfterEach
	void tearDown() {
		BalanceInvContext.clear();
	}

	/**
	 * Builds a match entry that carries only demand fields (REQ, the given entry and material,
	 * base quantity 5) and turns it into UnMatchInfo, so no supply is attached.
	 */
	private static UnMatchInfo netDemand(long entryId, long materialId) {
		DynamicObject matchEntry = obj("im_balanceinv_matchentry", "demandbillid", REQ, "demandentryid", entryId,
				"materiel", materialId, "invorg", ORG, "demandorg", ORG, "demandbaseqty", 5);
		return BalanceInvExecuteHelper.buildUnMatchInfo(matchEntry, REQ_BILL);
	}

	@Test
	void netDemandOfMallStrategyIsPurchaseAdviceElseCentralPurchase() {
		// both entries are of kind A and their materials of a central purchase category (class 1);
		// only M1 has a mall purchase strategy ("isMal" "1"), and no gather path is preset
		DynamicObject req = BusinessDataServiceHelper.loadSingle(REQ, REQ_BILL);
		// Both entries get kind A and their materials class 1, and the requirement bill is saved
		// back.
		for (DynamicObject entry : req.getDynamicObjectCollection("billentry")) {
			entry.set("reqkind", "A");
			entry.getDynamicObject("material").set("classtype", "1");
		}
		save(req);
		// Only M1 gets a purchase strategy with ismal set.
		save(obj("pbd_purstrategy", "org", ORG, "material", M1, "ismal", true));
		BalanceInvContext.get().setScheme(new BalanceInventoryScheme(scheme));
		Map<Long, List<UnMatchInfo>> unMatched = new HashMap<>();
		// The map is keyed by demand entry id, one unmatched item per entry.
		unMatched.put(E1, new ArrayList<>(Collections.singletonList(netDemand(E1, M1))));
		unMatched.put(E2, new ArrayList<>(Collections.singletonList(netDemand(E2, BalanceInvHostData.M2))));

		BalanceInvExecuteHelper.getGroupedUnMatchInfoWithAdviseType(REQ_BILL, unMatched);

		// M1 gets advice type A; M2 gets F, and F is also written to its match entry's advicetype.
		assertEquals("A", unMatched.get(E1).get(0).getAdviseType());
		assertEquals("F", unMatched.get(E2).get(0).getAdviseType());
		assertEquals("F", unMatched.get(E2).get(0).getMatchEntryInfo().getString("advicetype"));
	}

	@Test
	void autoOutputNamesTheAdviceItCouldNotSubmit() {
		// The scheme's auto-output row turns on auditing of targets and leaves autoput off.
		row(scheme, "autoputparamentry", "autoaudittarget", true, "autoput", false);
		// One advice is saved with status B and the other with no status.
		DynamicObject submitted = obj(ADVICE, "billstatus", "B");
		DynamicObject saved = obj(ADVICE);
		SaveServiceHelper.saveOperate(ADVICE, new DynamicObject[] {submitted, saved}, OperateOption.create());
		StepResult stepResult = new StepResult();

		BalanceInvExecuteHelper.autoOutPut(new java.util.HashSet<>(java.util.Arrays.asList(submitted.getLong("id"),
				saved.getLong("id"))), new BalanceInventoryScheme(scheme), stepResult);

		// The detail message must name the bill number of the advice with status B, and the
		// message itself is shown if the check fails.
		assertTrue(stepResult.getDetailMsg().contains("单据编号：" + submitted.getString("billno")),
				stepResult.getDetailMsg());
		// The other advice reaches status C, and the step as a whole ends with result E.
		assertEquals("C", BusinessDataServiceHelper.loadSingle(saved.getPkValue(), ADVICE).getString("billstatus"));
		assertEquals("E", stepResult.getStepResult());
	}
}
