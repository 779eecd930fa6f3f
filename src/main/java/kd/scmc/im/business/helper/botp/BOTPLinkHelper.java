/*
 * Traces upstream BOTP links for given entries of one bill type and, for each entry, finds a
 * source entry that belongs to another bill of the same type. The link tracker supplies the
 * upstream nodes, and table metadata names the entity of each source node. One query then fetches
 * the seq of every matched source entry.
 */
package kd.scmc.im.business.helper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * @Description  botp链查询辅助类
 */
public class BOTPLinkHelper {

    /**
     * Algorithm key that queryDataSet uses to name the query.
     */
    private static String ALGO = "kd.scmc.im.business.helper.botp.BOTPLinkHelper";

    /**
    * @Description  查询当前单据分录在botp链上游中最近的同类型单据的来源分录
    * @param billNumber 当前的单据编码
    * @param entryNumber  当前的单据分录编码
    * @param billId  单据id集合
    * @param entryId  单据分录集合
    * @return java.util.Map<java.lang.Long,java.util.Map<java.lang.String,java.lang.Object>>    key为当前单据的分录id，value为来源单据的id、entryid以及来源分录的seq
    */
    public static Map<Long, Map<String, Object>> getDemandBOTPLinkBillEntryIds(String billNumber, String entryNumber, Long[] billId, Long[] entryId){

        Map<Long, Map<String, Object>> result = new HashMap<>(16);

        List<BFRowLinkUpNode> listUpNode = BFTrackerServiceHelper.loadLinkUpNodes(billNumber, entryNumber, billId, entryId, null);

        Set<Long> srcBillEntryIds = new HashSet<>();

        for (BFRowLinkUpNode bfRowLinkUpNode : listUpNode) {

            Map<String, Object> srcBillMap = new HashMap<>(2);
            BFRowId targetRowId = bfRowLinkUpNode.getRowId();
            Long tarEntryId = targetRowId.getEntryId();
            Long tarBillId = targetRowId.getBillId();

            List<BFRowLinkUpNode> allSourceNodes = bfRowLinkUpNode.findAllSourceNodes();
            // Source nodes are scanned from the end of the list back to the start, skipping nodes
            // in the target bill itself. The first node met in that direction whose entity is
            // billNumber is taken.
            for (int i =allSourceNodes.size() - 1;  i>=0; --i){
                BFRowLinkUpNode  sourceNode = allSourceNodes.get(i);
                Long curBillId = sourceNode.getRowId().getBillId();
                Long curEntryId = sourceNode.getRowId().getEntryId();

                if (!tarBillId.equals(curBillId)){
                    TableDefine mainTableDefine = ConvertMetaServiceHelper.loadTableDefine(sourceNode.getRowId().getMainTableId());
                    String sourceEntityNumber = mainTableDefine.getEntityNumber();

                    if (billNumber.equals(sourceEntityNumber)){
                        srcBillEntryIds.add(curEntryId);
                        srcBillMap.put("id", curBillId);
                        srcBillMap.put("entryid", curEntryId);
                        // Keyed by the target entry id, so a later node with the same entry id
                        // replaces an earlier match. An entry with no match gets no key.
                        result.put(tarEntryId, srcBillMap);
                        break;
                    }
                }
            }
        }

        // Skipped when nothing matched, so no query runs and an empty map is returned.
        if (!srcBillEntryIds.isEmpty()){
            QFilter filter = new QFilter(entryNumber + ".id", "in", srcBillEntryIds);
            Map<Long, Integer> entrySeqMap = new HashMap<>();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, billNumber, entryNumber + ".id," + entryNumber + ".seq", filter.toArray(), null)) {
                for (Row row : dataSet) {
                    entrySeqMap.put(row.getLong(entryNumber + ".id"), row.getInteger(entryNumber + ".seq"));
                }
            }

            for (Map.Entry<Long, Map<String, Object>> entry : result.entrySet()) {
                Map<String, Object> srcMap = entry.getValue();
                // A source entry the query does not return leaves seq null. Example: target entry
                // 11 linked to source entry 5 whose seq is 2 gives 11 -> {id, entryid 5, seq 2}.
                Integer seq = entrySeqMap.get(srcMap.get("entryid"));
                srcMap.put("seq", seq);
            }
        }
        return result;
    }



}
