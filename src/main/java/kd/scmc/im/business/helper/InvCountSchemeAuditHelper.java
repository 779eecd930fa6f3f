/*
 * Works out stock quantities as of an inventory count scheme's end date. It takes the closing
 * quantities of the balance period that covers that date and adds receipts and subtracts issues
 * from audited bills dated before it. handleEndDateInvAccToInvCountOp drives the flow: it copies
 * the caller's filters for the balance query and adds the bill-date filter to the caller's own
 * set. getBillDataSet then builds one query per dynamic-account source mapping, after
 * setSelectedFiledsByFromId has written a select list onto that mapping object. The bill rows get
 * inqty/outqty columns, have fields listed in noupdateinvfields zeroed, and are merged with the
 * balance rows and summed per dimension. The static invBillSet is filled on first use and algoKey
 * names every algo and query.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balance.BalanceUpdateHandle;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.utils.DateUtils;

public class InvCountSchemeAuditHelper {
	/**
	 * Codes matched against invscheme.transceivertype.transceiver; the receive-and-send code is
	 * included in both the receipt and the issue filters, so such schemes count in both
	 * directions.
	 */
	private final static String TRASCEIVER_RECEIVE = "0";			//转入
	private final static String TRASCEIVER_SEND = "1";				//转出
	private final static String TRASCEIVER_RECEIVE_AND_SEND = "2";	//转入转出
	
	/**
	 * Shared key for Algo.create and for the bill queries and OrmInputs built in this class.
	 */
	private static String algoKey = InvCountSchemeAuditHelper.class.getName();
	/**
	 * Columns that get no placeholder literal when the mapping lacks them; lotnumber and
	 * qtyunit2nd are instead taken from the lotnum and qty2nd mappings, and creator and auditor
	 * are always selected by name.
	 */
	protected static final List<String> invList = Arrays.asList("lotnumber", "qtyunit2nd", "creator", "auditor", "auditdate");
	/**
	 * Bill forms whose material mapping is rewritten from the dotted masterid path to the alias
	 * form before the select list is built; copied into invBillSet on first need.
	 */
	private static String[] invFormIds = {
			"im_transinbill"
			,"im_transoutbill"
			,"im_transdirbill"
			,"im_mdc_mftmanuinbill"
			,"im_mdc_mftreturnorder"
			,"im_saloutbill"
			,"im_purreceivebill"
			,"im_mdc_mftfeedorder"
			,"im_purinbill"
			,"im_productinbill"
			,"im_otheroutbill"
			,"im_disassemblebill"
			,"im_otherinbill"
			,"im_materialreqoutbill"
			,"im_mdc_omcmplinbill"
			,"im_locationtransfer"
			,"im_mdc_omoutbill"
			,"im_assembbill"
			,"im_mdc_omreturnbill"
			,"im_adjustbill"
			,"im_mdc_omfeedbill"
			,"im_mdc_mftproorder"
			,"im_mdc_mftreturnbill"
	};
	/**
	 * Filled lazily by initInvBillSet the first time setSelectedFiledsByFromId finds it empty,
	 * then reused by every later call.
	 */
	private static final Set<String> invBillSet = new HashSet<>(32); 
	
	/**
	 * 获取截至日期的库存数量（余额加截至日期前单据收发）
	 * @param invCountSchemeObj 库存盘点方案
	 * @param setQFilter 过滤条件
	 * @return 以qty、baseqty、qtyunit2nd表示数量的结果集
	 */
	public static DataSet handleEndDateInvAccToInvCountOp(DynamicObject invCountSchemeObj, Set<QFilter> setQFilter) {
		// The copies are taken before the bill-date filter is added, so the balance query never
		// gets that filter; separate copies also matter because later steps rename filter
		// properties in place.
		List<QFilter> listInvBalanceQFilter = new ArrayList<>(setQFilter.size());
		for (QFilter qFilter : setQFilter) {
			listInvBalanceQFilter.add(qFilter.copy());
		}
		QFilter billDateFilter = InvcountSchemeHelper.getBillDateFilter(invCountSchemeObj);
		// This adds to the caller's set, so the caller sees the bill-date filter afterwards.
		setQFilter.add(billDateFilter);
		
		// Null when no mapping produced a bill query; getBeforeEndDateInvQty then uses the balance
		// alone.
		DataSet billDataSetFromBeforeEndDate = getBeforeEndDateUpdateBill(setQFilter);
		
		// The dimension columns depend on which balance table is configured, and they become the
		// group-by keys for the whole merge.
		String[] balanceUpdateKeys = null;
		if("im_invacc".equals(InvAccConst.getBalTb())) {
			balanceUpdateKeys = InvCountSchemeConst.getInvbalanceDimensionField();
		} else {
			balanceUpdateKeys = InvCountSchemeConst.getDymaccModelDimensionExcludeQty();
		}
		DataSet dataSet = getBeforeEndDateInvQty(listInvBalanceQFilter, invCountSchemeObj, 
				billDataSetFromBeforeEndDate, balanceUpdateKeys);
		
		// The bgn columns are dropped and re-added under the qty names, so the caller receives
		// qty, baseqty and qtyunit2nd holding the end-date stock.
		String[] dataSetFiledsExcludeBgn = InvcountSchemeHelper.removeFiled(InvcountSchemeHelper.getDataSetFieldArray(dataSet), getBgnQtyField());
		dataSet = dataSet.select(InvcountSchemeHelper.arraysToString(InvcountSchemeHelper.addFileds(dataSetFiledsExcludeBgn, 
				"bgnqty as qty"
				, "bgnbaseqty as baseqty"
				, "bgnqty2nd as qtyunit2nd")));//期初数量转为数量字段

		return dataSet;
	}
	
	/** 合并余额表数量与截至日期前单据收发数量，得到截至日期现存量
	 * @param listInvBalanceQFilter 余额过滤条件
	 * @param invCountSchemeObj 库存盘点方案
	 * @param billDataSetFromBeforeEndDate 截至日期前的单据收发
	 * @param balanceUpdateKeys 维度字段
	 * @return 按维度汇总的期初数量
	 */
	private static DataSet getBeforeEndDateInvQty(List<QFilter> listInvBalanceQFilter
			, DynamicObject invCountSchemeObj, DataSet billDataSetFromBeforeEndDate, String[] balanceUpdateKeys) {
		// Balance rows carry the dimension columns plus bgnqty, bgnbaseqty and bgnqty2nd, holding
		// closing quantities.
		DataSet invBalanceDataSet = getInvBalanceDataSet(listInvBalanceQFilter, invCountSchemeObj, balanceUpdateKeys); 
		// Without bills the result is just the balance summed per dimension.
		if(billDataSetFromBeforeEndDate == null) {
			return InvcountSchemeHelper.addSumColumn(invBalanceDataSet.groupBy(balanceUpdateKeys), getBgnQtyField()).finish();
		}
		String[] invBalanceField = InvcountSchemeHelper.getDataSetFieldArray(invBalanceDataSet);

		// Emptiness is tested on a copy so invBalanceDataSet itself is left for the later steps.
		if(invBalanceDataSet.copy().isEmpty()) {
			// With no balance rows, the bills alone are grouped by the balance columns (bgn and
			// endperiod removed) and their in/out columns summed; the mapping below then gives bgn
			// = in - out, e.g. inqty 10 and outqty 3 give bgnqty 7.
			invBalanceDataSet = InvcountSchemeHelper
					.addSumColumn(billDataSetFromBeforeEndDate.groupBy(InvcountSchemeHelper.removeFiled(invBalanceField,
							"bgnqty", "bgnbaseqty", "bgnqty2nd", "endperiod")), InvCountSchemeConst.getRecandsendfield())
					.finish();
			Map<String, String> mapperbgn = new HashMap();
			mapperbgn.put("bgnqty", "inqty - outqty");
			mapperbgn.put("bgnbaseqty", "inbaseqty - outbaseqty");
	        mapperbgn.put("bgnqty2nd", "inqty2nd - outqty2nd");
			
	        // Nulls are turned into 0 first, so the subtraction sees 0 where a column had no
	        // value.
	        invBalanceDataSet = InvcountSchemeHelper.handleNullFiledAsZero(invBalanceDataSet, InvCountSchemeConst.getRecandsendfield());
	        invBalanceDataSet = invBalanceDataSet.select(InvcountSchemeHelper.mapperFileds(InvcountSchemeHelper.removeFiled(invBalanceField,"endperiod"), mapperbgn));
			
			return invBalanceDataSet;
		}
		
		//单据收发数量，期初数量置为0
		DataSet invBalanceToStartDateBillDataSet = InvcountSchemeHelper.addJoinColumn(billDataSetFromBeforeEndDate.copy().leftJoin(invBalanceDataSet.copy()), balanceUpdateKeys)
				.select(billDataSetFromBeforeEndDate.getRowMeta().getFieldNames(), new String[] {"0 as bgnqty", "0 as bgnbaseqty", "0 as bgnqty2nd"}).finish()
				.select(InvcountSchemeHelper.addFileds(InvcountSchemeHelper.addFileds(balanceUpdateKeys, InvCountSchemeConst.getRecandsendfield()), "bgnqty", "bgnbaseqty", "bgnqty2nd", "biztime")).removeFields("biztime");
		
		// The balance side is projected to the dimension keys plus getBalrecAndSendfield so that
		// both sides of the union have matching columns.
		invBalanceDataSet = invBalanceDataSet.select(InvcountSchemeHelper.addFileds(balanceUpdateKeys, InvCountSchemeConst.getBalrecAndSendfield()));
		
		invBalanceDataSet = invBalanceToStartDateBillDataSet.union(invBalanceDataSet);
		Map<String, String> mapperbgn = new HashMap();
		// Each row's bgn becomes bgn + in - out, and the group-by below sums them: a balance row
		// of 100, a receipt of 20 and an issue of 5 for one dimension give 100 + 20 - 5 = 115.
		mapperbgn.put("bgnqty", "(bgnqty + inqty) - outqty");
		mapperbgn.put("bgnbaseqty", "(bgnbaseqty + inbaseqty) - outbaseqty");
        mapperbgn.put("bgnqty2nd", "(bgnqty2nd + inqty2nd) - outqty2nd");
		
        // After the nulls are zeroed the original column order is restored, which the mapping on
        // the next line relies on.
        invBalanceDataSet = InvcountSchemeHelper.handleNullFiledAsZero(invBalanceDataSet, InvCountSchemeConst.getRecandsendfield()).select(invBalanceDataSet.getRowMeta().getFieldNames());
		invBalanceDataSet = invBalanceDataSet.select(InvcountSchemeHelper.mapperFileds(invBalanceDataSet.getRowMeta().getFieldNames(), mapperbgn));
		invBalanceDataSet = InvcountSchemeHelper.addSumColumn(invBalanceDataSet.groupBy(balanceUpdateKeys), getBgnQtyField()).finish();

		return invBalanceDataSet;
	}

	/**
	 * 查询截至日期所在期间的余额，期末数量作为期初数量
	 * @param listQFilter 过滤条件
	 * @param invCountSchemeObj 库存盘点方案
	 * @param balanceUpdateKeys 维度字段
	 * @return 余额结果集
	 */
	private static DataSet getInvBalanceDataSet(List<QFilter> listQFilter, DynamicObject invCountSchemeObj, String[] balanceUpdateKeys) {
		// With accessnode "end" the end date is moved to the end of that day before the year-month
		// is taken.
		Date endDate = invCountSchemeObj.getDate("enddate");
		String accessNode = invCountSchemeObj.getString("accessnode");
		if ("end".equals(accessNode)) {
			endDate = DateUtils.getDayEndTime(endDate);
		}
		List<QFilter> listFinalQFilter = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
		// The date is formatted as a yyyyMM integer; the filter keeps balance rows whose period is
		// before that month and whose endperiod is at or after it.
		Integer startTime = Integer.valueOf(format.format(endDate));
		listFinalQFilter.add(new QFilter("endperiod", ">=", startTime).and("period", "<", startTime));// 年月
		listFinalQFilter.addAll(listQFilter);
		// The older balance table also needs balancetype 1; the period-balance table does not.
		if (!BalanceUpdateHandle.isNewPeriodBal()) {
			listFinalQFilter.add(new QFilter("balancetype", "=", '1'));
		}
		// The balance entity names the lot field lotnumber, so filters written against lotnum are
		// renamed on these copied filters.
		for (QFilter qFilter : listFinalQFilter) {
			String property = qFilter.getProperty();
			if("lotnum".equals(property)) {
				qFilter.__setProperty("lotnumber");
			}
		}
		
		// The balance's end quantity columns are selected under the bgn names, together with the
		// dimensions and endperiod.
		String[] InvBalanceSelectFileds = InvcountSchemeHelper.addFileds(InvcountSchemeHelper.addFileds(balanceUpdateKeys, InvcountSchemeHelper.getInvBalacneEndQtyFieldAsBgnQty()), "endperiod");
		String entityInvbalance = "im_invbalance";
		if(BalanceUpdateHandle.isNewPeriodBal()) {
			entityInvbalance = "im_inv_periodbalance";
		}
		DataSet invBalance = QueryServiceHelper.queryDataSet(
				InvCountSchemeAuditHelper.class.getClass().getName(),
				entityInvbalance, 
				InvcountSchemeHelper.arraysToString(InvBalanceSelectFileds),
				listFinalQFilter.toArray(new QFilter[listFinalQFilter.size()]), "");
		
		// Keeps only the dimension keys and the bgn columns, dropping endperiod.
		invBalance = invBalance.select(InvcountSchemeHelper.addFileds(balanceUpdateKeys, getBgnQtyField()));
		return invBalance;
	}
	
	/**
	 * A new array on each call, because the helpers receive it and could alter it; the order is
	 * bgnqty, bgnbaseqty, bgnqty2nd.
	 */
	private static String[] getBgnQtyField(){
		return new String[] {
				 "bgnqty"
				,"bgnbaseqty"
				,"bgnqty2nd"
		};
	}

	/**
	 * 获取截至日期前已审核且更新库存的单据收发数据
	 * @param setQFilter 过滤条件
	 * @return 单据收发结果集
	 */
	private static DataSet getBeforeEndDateUpdateBill(Set<QFilter> setQFilter) {
		//获取动态账户使用的数据源
		List<DymAccDSMappingBill> dymAccDSMappingBillList = DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false);
		DataSet billSet = getBillDataSet(dymAccDSMappingBillList, setQFilter);
		// Null when no mapping produced a bill set; otherwise the rows pass through the zeroing of
		// non-updating fields.
		return billSet == null ? null : filterNoUpdateField(billSet);
	}
	
	/**
	 * Reads every row into memory and rebuilds a data set with the same row meta. In each row,
	 * fields named in noupdateinvfields are set to 0L so that bill line adds nothing for them. A
	 * null or empty noupdateinvfields leaves the row unchanged.
	 */
	private static DataSet filterNoUpdateField(DataSet billSet) {
		List<Object[]> lineData= new ArrayList<>(16);
		RowMeta rowMeta = billSet.getRowMeta();
		String[] fieldNames=rowMeta.getFieldNames();
		for (Row row : billSet) {
		    List<Object> tempData = new ArrayList<>(rowMeta.getFieldCount());
		    String noUpdateInvFields = row.getString("noupdateinvfields");
		    boolean updateField = null != noUpdateInvFields && !noUpdateInvFields.isEmpty();
		    List<String> noUpdateInvNumFieldList = NoUpdateFieldsAnalysisHelper.getNoUpdateFieldsList(noUpdateInvFields);
			for (String fieldName : fieldNames) {
				Object value = row.get(fieldName);
				if(updateField && noUpdateInvNumFieldList.contains(fieldName)) {
					value = 0L;
				}
				tempData.add(value);
			}
			lineData.add(tempData.toArray());
		}
		CollectionInput inputs =new CollectionInput(rowMeta,lineData);
		return  Algo.create(getAlgoKeyAndMethodName()).createDataSet(new Input[] {inputs});
	}
	
	/**
	 * Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the caller, and its text
	 * becomes the algo name.
	 */
	private static String getAlgoKeyAndMethodName() {
		return Thread.currentThread().getStackTrace()[2].toString();
	}

	/**
	 * Scheme-based bills are gathered as OrmInputs split by ADD/SUB and combined per direction;
	 * the four forms without a scheme are queried directly and unioned one by one. Forms that lack
	 * an invscheme field are skipped.
	 */
	private static DataSet getBillDataSet(List<DymAccDSMappingBill> listDymAccDSMappingBill, Set<QFilter> setQFilter) {
		DataSet billSet = null;
		DataSet schemeAddBillSet = null;
		DataSet schemeSubBillSet = null;
		Algo algo = Algo.create(algoKey);
		List<OrmInput> billAddIos = new ArrayList<>(listDymAccDSMappingBill.size());
		List<OrmInput> billSubIos = new ArrayList<>(listDymAccDSMappingBill.size());
		for (DymAccDSMappingBill dymAccDSMappingBill : listDymAccDSMappingBill) {
			String formId = dymAccDSMappingBill.getSrcbill();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
			boolean isNeedInvScheme = true;
			if("im_adjustbill".equals(formId) || "im_locationtransfer".equals(formId) || "im_assembbill".equals(formId) || "im_disassemblebill".equals(formId)) {
				isNeedInvScheme = false;	//无现存量保留方案
			} else {
				if(MetaDataHelper.isExistField(mainEntityType, "invscheme")) {
					isNeedInvScheme = true;	//字段存在
				} else {
					continue;
				}
			}
			
			// This must run before the query is built, because it stores the select list on the
			// mapping object that getBillInput and the direct queries read.
			setSelectedFiledsByFromId(dymAccDSMappingBill, isNeedInvScheme);
			if(isNeedInvScheme) {
				OrmInput billInput = getBillInput(setQFilter, dymAccDSMappingBill ,formId);
				// Fields of unknown type are set to NullType before the inputs are combined into
				// one data set.
				RowMeta rowMeta = billInput.getRowMeta();
				Field[] fields = rowMeta.getFields();
				for(Field field : fields) {
					DataType dataType = field.getDataType();
					if(DataType.UnknownType== dataType) {
						field.setDataType(DataType.NullType);
					}
				}
				
				// Mappings whose update type is neither ADD nor SUB are left out.
				if("ADD".equals(dymAccDSMappingBill.getUpdateType())) {
					billAddIos.add(billInput);
				} else if ("SUB".equals(dymAccDSMappingBill.getUpdateType())) {
					billSubIos.add(billInput);
				}
			} else {
				billSet = handleUpdateBillNotSceme(setQFilter, billSet, dymAccDSMappingBill, formId);
			}
		}
		if(!billAddIos.isEmpty()) {
			schemeAddBillSet = handleBillDataSet(algo.createDataSet(billAddIos.toArray(new OrmInput[billAddIos.size()])), "ADD");
		}
		if(!billSubIos.isEmpty()) {
			schemeSubBillSet = handleBillDataSet(algo.createDataSet(billSubIos.toArray(new OrmInput[billSubIos.size()])), "SUB");
		}
		// The direct-query set is projected to the column order of the scheme sets before the
		// union; when there are no scheme sets it is returned unchanged.
		if(billSet != null) {
			String[] fieldNames = null;
			if(schemeAddBillSet != null) {
				fieldNames = schemeAddBillSet.getRowMeta().getFieldNames();
			
			}else if (fieldNames == null && schemeSubBillSet !=null) {
				fieldNames = schemeSubBillSet.getRowMeta().getFieldNames();
			}else if(fieldNames == null) {
				return billSet;
			}
			billSet = billSet.select(fieldNames);
			billSet = schemeAddBillSet == null ? billSet : billSet.union(schemeAddBillSet);
			return schemeSubBillSet == null ? billSet : billSet.union(schemeSubBillSet);
		} else {
			if (schemeAddBillSet != null) {
				return schemeSubBillSet == null ? schemeAddBillSet : schemeAddBillSet.union(schemeSubBillSet);
			} else {
				return schemeSubBillSet;
			}
		}
	}

	/**
	 * Builds the receipt query for one mapping: copied filters, audited status C, the mapping's
	 * own filter and, when a scheme applies, the updating-receipt scheme filters. Filter
	 * properties are renamed through the mapping: a plain name is replaced whole, while a dotted
	 * name maps its first part and keeps the rest. Receipt rows then get inqty = qty and outqty =
	 * 0.
	 */
	private static DataSet handleUpdateBillRecByRecAndSendType(DymAccDSMappingBill dymAccDSMappingBill, Set<QFilter> listQFilter, boolean isNeedInvScheme) {
		List<QFilter> recListQFilter = new ArrayList<>(10);
		for (QFilter qFilter : listQFilter) {
			recListQFilter.add(qFilter.copy());
		}
		String formId = dymAccDSMappingBill.getSrcbill();
		recListQFilter.add(new QFilter("billstatus", "=", 'C'));
		if (dymAccDSMappingBill.getqFilter() != null) {
			recListQFilter.add(dymAccDSMappingBill.getqFilter());
		}
		if (isNeedInvScheme) {// 是否有现存量保留方案
			recListQFilter.add(new QFilter("invscheme.isnotupdate", "=", '0'));
			recListQFilter.add(new QFilter("invscheme.transceivertype.transceiver", "in", new String[] { TRASCEIVER_RECEIVE, TRASCEIVER_RECEIVE_AND_SEND }));
		}
		Map<String, String> selectFiledMap = dymAccDSMappingBill.getMapping();
		for (QFilter qFilter : recListQFilter) {
			String qFilterName = qFilter.getProperty();
			String[] propertyList = qFilterName.split("\\.");
			if (propertyList.length == 1) {
				String property = selectFiledMap.get(qFilterName);
				if (property != null) {
					qFilter.__setProperty(property);
				}
			} else {
				String property = selectFiledMap.get(propertyList[0]);
				if (property != null) {
					if ("material".equals(propertyList[0])) {
						// A mapped value "materialmasterid" becomes "material.masterid", so the
						// filter "material.group" turns into "material.masterid.group".
						property = transferMaterialKey(property);
					}
					qFilter.__setProperty(property + "." + propertyList[1]);
				}
			}

		}
		DataSet billSet = QueryServiceHelper.queryDataSet(algoKey, formId, dymAccDSMappingBill.getSelectedFileds(),
				recListQFilter.toArray(new QFilter[recListQFilter.size()]), "id asc");

		billSet = billSet.addField("0", "outqty");
		billSet = billSet.addField("0", "outbaseqty");
		billSet = billSet.addField("0", "outqty2nd");
		billSet = billSet.addField("qty", "inqty");
		billSet = billSet.addField("baseqty", "inbaseqty");
		billSet = billSet.addField("qtyunit2nd", "inqty2nd");
		// The types are forced so that rows from different bill forms can be unioned.
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "transnumber", String.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "configuredcode", Long.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "tracknumber", Long.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "producedate", Timestamp.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "expirydate", Timestamp.class);
		return billSet;
	}
	
	/**
	 * materialmasterid1 is replaced first; otherwise the shorter pattern would match inside it and
	 * leave "material.masterid1".
	 */
	private static String transferMaterialKey(String property) {
		return property.replaceAll("materialmasterid1", "material1.masterid")
				.replaceAll("materialmasterid", "material.masterid");
	}

	/**
	 * Mirror of the receipt query with the send codes; issue rows get outqty = qty and inqty = 0.
	 */
	private static DataSet handleUpdateBillSendByRecAndSendType(DymAccDSMappingBill dymAccDSMappingBill, Set<QFilter> setQFilter, boolean isNeedInvScheme) {
		String formId = dymAccDSMappingBill.getSrcbill();
		List<QFilter> sendListQFilter = new ArrayList<>(10);
		for (QFilter qFilter : setQFilter) {
			sendListQFilter.add(qFilter.copy());
		}
		sendListQFilter.add(new QFilter("billstatus", "=", 'C'));
		if (dymAccDSMappingBill.getqFilter() != null) {
			sendListQFilter.add(dymAccDSMappingBill.getqFilter());
		}
		if (isNeedInvScheme) {
			sendListQFilter.add(new QFilter("invscheme.isnotupdate", "=", '0'));
			sendListQFilter.add(new QFilter("invscheme.transceivertype.transceiver", "in", new String[] { TRASCEIVER_SEND, TRASCEIVER_RECEIVE_AND_SEND }));
		}
		Map<String, String> selectFiledMap = dymAccDSMappingBill.getMapping();
		for (QFilter qFilter : sendListQFilter) {
			String qFilterName = qFilter.getProperty();
			String[] propertyList = qFilterName.split("\\.");
			if (propertyList.length == 1) {
				String property = selectFiledMap.get(qFilterName);
				if (property != null) {
					qFilter.__setProperty(property);
				}
			} else {
				String property = selectFiledMap.get(propertyList[0]);
				if (property != null) {
					if ("material".equals(propertyList[0])) {
						property = transferMaterialKey(property);
					}
					qFilter.__setProperty(property + "." + propertyList[1]);
				}
			}
		}
		DataSet billSet = QueryServiceHelper.queryDataSet(algoKey, formId, dymAccDSMappingBill.getSelectedFileds(),
				sendListQFilter.toArray(new QFilter[sendListQFilter.size()]), "id asc");
		billSet = billSet.addField("qty", "outqty");
		billSet = billSet.addField("baseqty", "outbaseqty");
		billSet = billSet.addField("qtyunit2nd", "outqty2nd");
		billSet = billSet.addField("0", "inqty");
		billSet = billSet.addField("0", "inbaseqty");
		billSet = billSet.addField("0", "inqty2nd");
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "transnumber", String.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "configuredcode", Long.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "tracknumber", Long.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "producedate", Timestamp.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "expirydate", Timestamp.class);
		return billSet;
	}

	/**
	 * Builds the comma-joined select list for one mapping and stores it on the mapping object. The
	 * column set is every dynamic-account dimension plus the quantities, followed by the bill
	 * header fields.
	 */
	private static void setSelectedFiledsByFromId(DymAccDSMappingBill dymAccDSMappingBill, boolean isNeedInvScheme) {
		String formId = dymAccDSMappingBill.getSrcbill();
		String[] columnFileds = InvcountSchemeHelper.addFileds(InvCountSchemeConst.getDymaccModelDimensionExcludeQty(), InvCountSchemeConst.getQtyfileds()); // 添加维度、数量
		Map<String, String> mapping = dymAccDSMappingBill.getMapping();
		Set<String> keySet = mapping.keySet();
		List<String> selectFiledFromDB = new ArrayList<>(20);
		if(invBillSet.isEmpty()) {
			initInvBillSet();
		}
		if(invBillSet.contains(formId)) {
			// The mapping is changed in place, so later filter renaming meets the alias form and
			// must undo it with transferMaterialKey.
			String materilaField = mapping.get("material").replace("material.masterid", "materialmasterid").replace("material1.masterid", "materialmasterid1");
			mapping.put("material", materilaField);
		}
		for (String columnFiled : columnFileds) {
			if ("lotnumber".equals(columnFiled)) {
				selectFiledFromDB.add(mapping.get("lotnum") + " as lotnumber");
			}
			if ("qtyunit2nd".equals(columnFiled)) {
				selectFiledFromDB.add(mapping.get("qty2nd") + " as qtyunit2nd");//辅助数量
			}
			// Mapped columns are aliased to their dimension name. Unmapped columns outside invList
			// get a literal from getFieldDefaultValue, e.g. "0 as X" for a basedata column and
			// "null as X" for a text column.
			if (keySet.contains(columnFiled)) {
				selectFiledFromDB.add(mapping.get(columnFiled) + " as " + columnFiled);
			} else if (!invList.contains(columnFiled)) {
				Object defaultValue = getFieldDefaultValue(columnFiled);
				selectFiledFromDB.add(defaultValue + " as " + columnFiled);
			}
		}
		selectFiledFromDB.add("id");
		selectFiledFromDB.add("billno");
		selectFiledFromDB.add("billstatus");
		selectFiledFromDB.add("biztime");
		selectFiledFromDB.add("biztype");
		selectFiledFromDB.add("creator");
		selectFiledFromDB.add("auditor");
		// Each row carries its own form id as billType, so rows stay traceable after the union.
		selectFiledFromDB.add("'" + formId + "' as billType");
		selectFiledFromDB.add("billentry.noupdateinvfields as noupdateinvfields");//不更新现存量原始数据

		// Scheme bills take the scheme's transceiver type id as transnumber. The four scheme-less
		// forms get invscheme 0 and a fixed label per form and direction, and any other form gets
		// no transnumber column here.
		if(isNeedInvScheme) {
			selectFiledFromDB.add("invscheme");
			selectFiledFromDB.add("invscheme.transceivertype.id as transnumber");
		} else {
			selectFiledFromDB.add("0 as invscheme");
			if("ADD".equals(dymAccDSMappingBill.getUpdateType())) {
				switch (formId) {
				case "im_adjustbill":
					selectFiledFromDB.add("'transrec' as transnumber");
					break;
				case "im_assembbill":
					selectFiledFromDB.add("'assembbillrec' as transnumber");
					break;
				case "im_disassemblebill":
					selectFiledFromDB.add("'disassemblebillrec' as transnumber");
					break;
				case "im_locationtransfer":
					selectFiledFromDB.add("'locationtransferbillrec' as transnumber");
					break;
				default:
					break;
				}
			} else if("SUB".equals(dymAccDSMappingBill.getUpdateType())) {
				switch (formId) {
				case "im_adjustbill":
					selectFiledFromDB.add("'transsend' as transnumber");
					break;
				case "im_assembbill":
					selectFiledFromDB.add("'assembbillsend' as transnumber");
					break;
				case "im_disassemblebill":
					selectFiledFromDB.add("'disassemblebillsend' as transnumber");
					break;
				case "im_locationtransfer":
					selectFiledFromDB.add("'locationtransferbillsend' as transnumber");
					break;
				default:
					break;
				}
			}
		}

		dymAccDSMappingBill.setSelectedFileds(String.join(",", selectFiledFromDB.toArray(new String[selectFiledFromDB.size()])));
	}

	/**
	 * The type is looked up in the configured balance table's metadata; basedata and quantity
	 * columns default to 0, and every other case, including a missing property, gives null.
	 */
	private static Object getFieldDefaultValue(String columnFiled) {
		MainEntityType dt = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
		Map<String, IDataEntityProperty> allFields = dt.getAllFields();
		IDataEntityProperty property = allFields.get(columnFiled);
		// 维度基础资料 基础数据字段
		if (property instanceof BasedataProp 
			|| property instanceof QtyProp) {
			return 0;
		} else if (property instanceof TextProp 
				|| property instanceof ItemClassTypeProp) {
			return null;
		} else if(property instanceof DateProp) {
			return null;
		}
		return null;
	}
	/**
	 * 
	 * @param listQFilter    单据日期等过滤条件
	 * @param dymAccDSMappingBill   动态账户数据源数据
	 * @param formId    单据类型
	 * @return 单据查询输入
	 */
	private static OrmInput getBillInput(Set<QFilter> listQFilter, DymAccDSMappingBill dymAccDSMappingBill, String formId) {
		// Same filter building and renaming as the receipt and issue queries, except that the
		// scheme filters are always added and the direction comes from the update type. ADD takes
		// the receive codes and anything else the send codes. Only the OrmInput is created here;
		// the query runs when the data set is built.
		List<QFilter> recListQFilter = new ArrayList<>(10);
		for (QFilter qFilter : listQFilter) {// 复制过滤条件
			recListQFilter.add(qFilter.copy());
		}
		
		recListQFilter.add(new QFilter("billstatus", "=", 'C'));
		if (dymAccDSMappingBill.getqFilter() != null) {
			recListQFilter.add(dymAccDSMappingBill.getqFilter());
		}
		
		recListQFilter.add(new QFilter("invscheme.isnotupdate", "=", '0')); //不更新现存量选择框
		if("ADD".equals(dymAccDSMappingBill.getUpdateType())) {
			recListQFilter.add(new QFilter("invscheme.transceivertype.transceiver", "in", new String[] {TRASCEIVER_RECEIVE, TRASCEIVER_RECEIVE_AND_SEND}));
		} else {
			recListQFilter.add(new QFilter("invscheme.transceivertype.transceiver", "in", new String[] {TRASCEIVER_SEND, TRASCEIVER_RECEIVE_AND_SEND}));
		}
		Map<String, String> selectFiledMap = dymAccDSMappingBill.getMapping();// 动态账户字段，单据字段集合
		for (QFilter qFilter : recListQFilter) {
			String qFilterName = qFilter.getProperty();	// 获取过滤条件字段
			String[] propertyList = qFilterName.split("\\.");// 不含‘.’为1（去掉’.'之后为数组）
			if (propertyList.length == 1) {
				String property = selectFiledMap.get(qFilterName);// 获取映射后的单据字段
				if (property != null) {
					qFilter.__setProperty(property);
				}
			} else {
				String property = selectFiledMap.get(propertyList[0]);
				if (property != null) {
					if("material".equals(propertyList[0])) {
						property = transferMaterialKey(property);
					}
					qFilter.__setProperty(property + "." + propertyList[1]);
				}
			}
		}
		return new OrmInput(algoKey, formId, dymAccDSMappingBill.getSelectedFileds(), recListQFilter.toArray(new QFilter[recListQFilter.size()]));
	}
	
	/**
	 * Adds one scheme-less bill's rows to billSet by direction and returns the combined set. An
	 * AlgoException from the union becomes a KDBizException naming the form and the message, so a
	 * mismatched mapping shows up as a configuration error; other exceptions pass through
	 * unchanged.
	 */
	protected static DataSet handleUpdateBillNotSceme(Set<QFilter> setQFilter, DataSet billSet,	DymAccDSMappingBill dymAccDSMappingBill, String formId) {
		try {
			if ("ADD".equals(dymAccDSMappingBill.getUpdateType())) {// 增加 sum(qty)+qty
				if (billSet != null) {
					billSet = billSet.union(handleUpdateBillRecByRecAndSendType(dymAccDSMappingBill, setQFilter, false));
				} else {
					billSet = handleUpdateBillRecByRecAndSendType(dymAccDSMappingBill, setQFilter, false);
				}
			} else if ("SUB".equals(dymAccDSMappingBill.getUpdateType())) {// 减小 sum(qty)-qty
				if (billSet != null) {
					billSet = billSet.union(handleUpdateBillSendByRecAndSendType(dymAccDSMappingBill, setQFilter, false));
				} else {
					billSet = handleUpdateBillSendByRecAndSendType(dymAccDSMappingBill, setQFilter, false);
				}
			}
		} catch (AlgoException algoException) {
			throw new KDBizException(String.format(ResManager.loadKDString("单据间数据union失败，请检查“%1s”的余额规则映射配置%2s。", "DymAccDataSource_0", "scmc-im-business", new Object[0]),
								formId, algoException.getMessage()));
		} catch (Exception e) {
			throw e;
		}
		return billSet;
	}
	
	/**
	 * Adds the in/out columns for the direction and forces column types (strings, BigDecimal
	 * quantities, Long codes, Timestamp dates), so the ADD and SUB sets and the direct-query sets
	 * can be unioned; rows are then sorted by id.
	 */
	private static DataSet handleBillDataSet(DataSet billSet,String addOrSub) {
		if("ADD".contentEquals(addOrSub)) {
			billSet = billSet.addField("0", "outqty");
			billSet = billSet.addField("0", "outbaseqty");
			billSet = billSet.addField("0", "outqty2nd");
			billSet = billSet.addField("qty", "inqty");
			billSet = billSet.addField("baseqty", "inbaseqty");
			billSet = billSet.addField("qtyunit2nd", "inqty2nd");
		} else {
			billSet = billSet.addField("qty", "outqty");
			billSet = billSet.addField("baseqty", "outbaseqty");
			billSet = billSet.addField("qtyunit2nd", "outqty2nd");
			billSet = billSet.addField("0", "inqty");
			billSet = billSet.addField("0", "inbaseqty");
			billSet = billSet.addField("0", "inqty2nd");
		}
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "transnumber", String.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "billType", String.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "outqty", BigDecimal.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "outbaseqty", BigDecimal.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "outqty2nd", BigDecimal.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "inqty", BigDecimal.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "inbaseqty", BigDecimal.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "inqty2nd", BigDecimal.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "configuredcode", Long.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "tracknumber", Long.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "producedate", Timestamp.class);
		billSet = InvcountSchemeHelper.changFiledDataType(billSet, "expirydate", Timestamp.class);
		billSet = billSet.orderBy(new String[] {"id asc"});
		return billSet;
	}
	
	/**
	 * Copies invFormIds into invBillSet, so each form can be checked with a set lookup.
	 */
	private static void initInvBillSet() {
		for(String invFormId : invFormIds) {
			invBillSet.add(invFormId);
		}
	}
}
