/*
 * Checks whether an audited, still-open inventory-count scheme that freezes stock in and out
 * covers any record an update would touch, and if so blocks the update. The check starts at
 * check4BalanceUpdate, which passes the updating-balance filter to invCountCustomExist. That
 * method builds one filter per scheme from its org, warehouse, location and material id sets and
 * its stored custom filter, using cycleCallQFilter, setMaterialFilter and splitMaterialIds.
 * checkIfExists then ANDs that filter with a clone of the caller's filters and runs an existence
 * query. The remaining public methods are stateless helpers for DataSet select lists, joins and
 * sums, and for bill-date filters.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balance.BalanceUpdateHandle;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 冻结出入库功能检查帮助类
 *
 */
public class InvcountSchemeHelper {
  private static final Log log = LogFactory.getLog(InvcountSchemeHelper.class);

  /**
   * Once a material condition matches more ids than this, splitMaterialIds turns the ids into "in"
   * conditions of at most this many ids each, joined by OR.
   */
  private static final int MAX_ID_SIZE = 500000;

  /**
   * @param entityName 实体
   * @param basicFilter 基础单据过滤条件
   * @return String
   */
  public static String invCountCustomExist(String entityName, QFilter[] basicFilter) {

    // Keeps only schemes whose freezeoutin flag is true and whose completestatus and billstatus
    // equal the given codes.
    QFilter qFilter = new QFilter("completestatus", "=", "A");
    qFilter.and("freezeoutin", "=", true);
    qFilter.and("billstatus", "=", "C");

    String billNo = "";
    boolean exists = false;
    // Only the listed fields are loaded, so any scheme field read further down must also be added
    // to this selector.
    Map<Object, DynamicObject> invCountsCollection = BusinessDataServiceHelper.loadFromCache(
        "im_invcountscheme",
        "org,mulorg,warehouse,location,material,filterstring_tag,billno",
        qFilter.toArray());

    if (invCountsCollection.isEmpty()) {
      // 没有存在盘点过程
      return "";
    } else {

      // Schemes are tried in the map's iteration order and the first match returns at once, so
      // when schemes overlap, that order decides which bill number is reported.
      for (DynamicObject invCounts : invCountsCollection.values()) {
        // Always-true seed, so each part can be ANDed the same way; a scheme with no restrictions
        // matches every record that the caller's filters match.
        QFilter singleFilter = new QFilter("1", "=", 1);

        // 从冻结盘点方案中获取数据，涵盖条件过滤条件： 库存组织+仓库+仓位+物料 和 其他复杂条件
        Set<Long> orgIdSet = new HashSet<>();
        Set<Long> warehouseIdSet = new HashSet<>();
        Set<Long> locationIdSet = new HashSet<>();
        Set<Long> materialIdSet = new HashSet<>();
        // 1. org
        DynamicObject org = invCounts.getDynamicObject("org");
        DynamicObjectCollection mulOrgs = invCounts.getDynamicObjectCollection("mulorg");
        // Entries in mulorg take precedence, and the header org is used only when mulorg is empty.
        if (!mulOrgs.isEmpty()) {
          for (DynamicObject mulOrg : mulOrgs) {
            orgIdSet.add(mulOrg.getLong("fbasedataid_id"));
          }
        } else {
          orgIdSet.add((Long) org.get("id"));
        }

        // 2. 仓库
        buildIdSet(warehouseIdSet, invCounts, "warehouse");

        // 3. 仓位
        buildIdSet(locationIdSet, invCounts, "location");

        // 4. 物料
        buildIdSet(materialIdSet, invCounts, "material");

        /**
         * 5. org,warehouse,location,material一个通用条件过滤
         */
        if (!orgIdSet.isEmpty()) {
          QFilter orgFilter = new QFilter("org.id", "in", orgIdSet);
          singleFilter.and(orgFilter);
        }

        // An empty id set gives null and adds no condition, so a scheme with no warehouses places
        // no limit on warehouse; the same holds for location and material.
        QFilter warehouseFilter = getSingleFilter(warehouseIdSet, "warehouse");
        if (null != warehouseFilter) {
          singleFilter.and(warehouseFilter);
        }

        QFilter locationFilter = getSingleFilter(locationIdSet, "location");
        if (null != locationFilter) {
          singleFilter.and(locationFilter);
        }

        QFilter materialFilter = getSingleFilter(materialIdSet, "material");
        if (null != materialFilter) {
          singleFilter.and(materialFilter);
        }

        /**
         * 6. 其他自定义过滤条件（主表+分录） 过滤条件组装
         */
        String serializationFilter = invCounts.getString("filterstring_tag");
        // An empty string means the scheme has no custom conditions and the parsing is skipped.
        if (!"".equals(serializationFilter)) {
          // 不为空时
          QFilter customFilter = getCustomFilterString(serializationFilter);
          cycleCallQFilter(customFilter, singleFilter);
        }

        /**
         * 7. 组装全部过滤条件再次循环判断
         */
        exists = checkIfExists(singleFilter, entityName, basicFilter);

        if (exists) {
          billNo = invCounts.getString("billno");
          return billNo;
        }
      }
    }
    return billNo;
  }

  private static boolean checkIfExists(QFilter singleFilter, String entityName, QFilter[] basicFilter) {

    boolean exists = false;
    // The set only ever holds singleFilter; it is turned into an array to be appended after the
    // caller's filters.
    Set<QFilter> completeFilter = new HashSet<QFilter>(4);
    /**
     * 7. 组装全部过滤条件再次循环判断
     */
    completeFilter.add(singleFilter);

    try {

      // The caller's filters are cloned for each scheme, so the query is never handed the caller's
      // own QFilter objects, and the same basicFilter can be reused on the next loop pass.
      QFilter[] cloneBasicFilter = InvcountSchemeHelper.deepClone(basicFilter);

      // Example: basicFilter {B} gives {clone of B, singleFilter}, and the existence query applies
      // both conditions.
      QFilter[] copyTotalQFlter =
          InvcountSchemeHelper.concatAll(cloneBasicFilter, new QFilter[][] {completeFilter.toArray(new QFilter[completeFilter.size()])});

      exists = QueryServiceHelper.exists(entityName, copyTotalQFlter);
    } catch (Exception e) {
      // Any failure, whether in cloning or in the query, is logged and rethrown as a business
      // exception.
      log.error(e);
      throw new KDBizException("deep clone filter exception:" + e.getMessage());
    }
    if (exists) {
      return true;
    }
    return exists;
  }

  /**
   * 递归拆解自定义过滤条件，逐个并入 listQFilter
   *
   * @param customFilter
   * @param listQFilter
   */
  private static void cycleCallQFilter(QFilter customFilter, QFilter listQFilter) {
    // A filter with no nests is a leaf. A leaf whose value prints as "EMPTY" adds nothing. A
    // material leaf goes through setMaterialFilter, and any other leaf is ANDed in directly.
    List<QFilter.QFilterNest> listQFilterNest = customFilter.getNests(true);
    if (listQFilterNest.isEmpty()) {

      Object value = customFilter.getValue();
      if ("EMPTY".equals(String.valueOf(value))) {
        return;
      } else {
        // contains matches any property with "material" anywhere in its path, for example
        // "material.number" or "material.group.id".
        if (customFilter.getProperty().contains("material")) {
          setMaterialFilter(customFilter, listQFilter);
        } else {
          listQFilter.and(customFilter);
        }
      }
    } else {
      // Only the parent's own property, comparison and value are copied, without its nests. Each
      // nest is rebuilt by recursion and joined with its own AND/OR operator, and the whole group
      // is then ANDed in.
      QFilter qFilterParent = new QFilter(customFilter.getProperty(), customFilter.getCP(), customFilter.getValue());
      QFilter groupFilter = new QFilter("1", "=", 1);

      if (qFilterParent.getProperty().contains("material")) {
        setMaterialFilter(qFilterParent, groupFilter);
      } else {
        groupFilter.and(qFilterParent);
      }

      // The nests are applied to groupFilter in list order. Each nest is first flattened into its
      // own seed filter, so a material condition inside a nest still gets the id-batch treatment.
      for (QFilter.QFilterNest qFilterNest : listQFilterNest) {
        QFilter nestFilter = new QFilter("1", "=", 1);
        cycleCallQFilter(qFilterNest.getFilter(), nestFilter);
        if ("OR".equalsIgnoreCase(String.valueOf(qFilterNest.getOp()).trim())) {
          groupFilter.or(nestFilter);
        } else {
          groupFilter.and(nestFilter);
        }
      }
      listQFilter.and(groupFilter);
    }
  }

  /**
   * <p>
   * 物料过滤：查询出的物料ID超过上限时按批拆分成多个in条件
   *
   * @param materialFilter
   * @param listQFilter
   */
  private static void setMaterialFilter(QFilter materialFilter, QFilter listQFilter) {
    // The condition is run against bd_material with the "material." prefix removed. Example:
    // "material.number like X" becomes "number like X" and returns the ids of the matching
    // materials.
    String property = materialFilter.getProperty();
    String repProperty = property.replace("material.", "");
    // 先替换属性名
    materialFilter.__setProperty(repProperty);

    List<Object> list =
        QueryServiceHelper.queryPrimaryKeys("bd_material", new QFilter[] {materialFilter}, null, -1);

    // When the ids exceed MAX_ID_SIZE, the original condition is dropped and replaced by explicit
    // id batches on "material.id". Otherwise the original condition is used unchanged.
    if (list.size() > MAX_ID_SIZE) {
      splitMaterialIds(list, listQFilter);
    } else {
      materialFilter.__setProperty(property);
      listQFilter.and(materialFilter);
    }
  }

  /**
   * @param materialIdList
   * @param qFilter
   */
  private static void splitMaterialIds(List<Object> materialIdList, QFilter qFilter) {
    // 拆分后汇总数据
    int size = materialIdList.size();
    // Only called with size > MAX_ID_SIZE, so there are at least two passes. Example: 1,200,000
    // ids gives cycleNum 3 and remainNum 200,000, with batches [0,500000), [500000,1000000) and
    // [1000000,1200000). At exactly 1,000,000 the remainder is 0, so both batches are full.
    int cycleNum = (int) Math.ceil((size / (double) MAX_ID_SIZE));
    int remainNum = size % MAX_ID_SIZE;

    int endIndex = 0;
    QFilter materialFilter = null;
    for (int i = 0; i < cycleNum; i++) {
      int startIndex = endIndex;
      if (i == cycleNum - 1 && remainNum != 0) {
        endIndex += remainNum;
      } else {
        endIndex += MAX_ID_SIZE;
      }

      // subList is a view backed by the query result, not a copy.
      List<Object> subList = materialIdList.subList(startIndex, endIndex);
      QFilter spitMaterialFilter = new QFilter("material.id", "in", subList);
      // The first batch starts the chain and later batches are ORed onto it, so materialFilter is
      // non-null when it is ANDed below.
      materialFilter = null == materialFilter ? spitMaterialFilter : materialFilter.or(spitMaterialFilter);
    }
    qFilter.and(materialFilter);
  }

  /**
   * @param first
   * @param rest
   * @return T[]
   */
  public static <T> T[] concatAll(T[] first, T[]... rest) {
    // The result's runtime array type comes from first through Arrays.copyOf, and elements are
    // copied by reference. With no rest arrays the result is a plain copy of first.
    int totalLength = first.length;
    for (T[] array : rest) {
      totalLength += array.length;
    }
    T[] result = Arrays.copyOf(first, totalLength);
    int offset = first.length;
    for (T[] array : rest) {
      System.arraycopy(array, 0, result, offset, array.length);
      offset += array.length;
    }
    return result;
  }

  /**
   * <p>
   * 移除多过滤字段名称
   * </p>
   *
   * @param source
   * @param removeFileds
   * @return String[]
   */
  public static String[] removeFiled(String[] source, String... removeFileds) {
    // Matching is exact and case-sensitive. The kept fields stay in their source order, and
    // repeated source names not listed for removal are all kept.
    Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
    for (String removeFiled : removeFileds) {
      removeFiledSet.add(removeFiled);
    }
    List<String> fileds = new ArrayList<>(source.length);
    for (String string : source) {
      if (!removeFiledSet.contains(string)) {
        fileds.add(string);
      }
    }
    return fileds.toArray(new String[fileds.size()]);
  }

  /**
   * <p>
   * 返回DataSet字段
   * </p>
   *
   * @param dataSet
   * @return String[]
   */
  public static String[] getDataSetFieldArray(DataSet dataSet) {
    Set<String> fileds = CommonUtils.getDataSetField(dataSet, true);
    return fileds.toArray(new String[fileds.size()]);
  }

  /**
   * <p>
   * 返回DataSet字段
   * </p>
   *
   * @param dataSet
   * @return Set<String>
   */
  public static Set<String> getDataSetField(DataSet dataSet) {
    return CommonUtils.getDataSetField(dataSet, true);
  }

  public static Set<String> getDataSetFieldByNaturalSort(DataSet dataSet) {
    return CommonUtils.getDataSetField(dataSet, false);
  }


  /**
   * <p>
   * 分组字段SUM合计
   * </p>
   *
   * @param dataSet
   * @param sumFields
   * @return DataSet
   */
  public static GroupbyDataSet addSumColumn(GroupbyDataSet dataSet, String... sumFields) {
    // Adds a sum aggregate for each field to the same group-by object and returns it for chaining;
    // the caller still has to finish the group-by.
    for (String sumField : sumFields) {
      dataSet.sum(sumField);
    }
    return dataSet;
  }

  /**
   * @param dataSet
   * @param handleFields
   * @return DataSet
   */
  public static DataSet handleNullFiledAsZero(DataSet dataSet, String... handleFields) {
    if (handleFields == null || handleFields.length == 0) {
      return dataSet;
    }
    Map<String, String> mapper = new HashMap<>(16);
    for (String handleField : handleFields) {
      // Example: field "qty" becomes "case qty when null then 0 else qty end as qty" after
      // mapperFileds adds the alias.
      mapper.put(handleField,
          "case " + handleField + " when null then 0 else " + handleField + " end");
    }
    // Every existing field is reselected in its original order and only the named ones are
    // wrapped; select returns a new DataSet.
    String[] fileds = mapperFileds(getDataSetFieldArray(dataSet), mapper);
    return dataSet.select(fileds);
  }

  /**
   * @param sourceFileds
   * @param mapper
   * @param excludeField
   * @return String[]
   */
  public static String[] mapperFileds(String[] sourceFileds, Map<String, String> mapper,
      String... excludeField) {
    if (sourceFileds == null || sourceFileds.length == 0) {
      return new String[0];
    }
    // A null or empty mapper leaves every name unchanged, and excluded names are dropped either
    // way.
    boolean isNeedMapper = true;
    if (mapper == null || mapper.size() == 0) {
      isNeedMapper = false;
    }

    Set<String> excludes = new HashSet<>(excludeField.length);
    for (String exclude : excludeField) {
      excludes.add(exclude);
    }

    List<String> list = new ArrayList<>(sourceFileds.length);
    for (String filed : sourceFileds) {
      if (excludes.contains(filed)) {
        continue;
      }

      if (mapper != null) {
        String mapFiled = mapper.get(filed);
        if (isNeedMapper && mapFiled != null) {
          // Example: mapper {qty -> "a+b"} turns "qty" into "a+b as qty", which keeps the column
          // name after the select.
          filed = mapFiled + " as " + filed;
        }
      }
      list.add(filed);
    }

    return list.toArray(new String[list.size()]);
  }

  /**
   * @param sourceFileds
   * @return String
   */
  public static String arraysToString(String[] sourceFileds) {
    // Arrays.toString gives "[a, b]" and the brackets are stripped to leave "a, b", a
    // comma-separated select list. An empty array gives "".
    String arrayS = Arrays.toString(sourceFileds);
    return arrayS.substring(1, arrayS.length() - 1);
  }

  /**
   * 添加多字段
   *
   * @param source
   * @param addFiled
   * @return String[]
   */
  public static String[] addFileds(String[] source, String... addFiled) {
    return (String[]) (String[]) ArrayUtils.addAll(source, addFiled);
  }

  /**
   * 余额表数量列作为期初数量字段
   *
   * @return String[]
   */
  public static String[] getInvBalacneEndQtyFieldAsBgnQty() {
    // The balance mode decides which quantity columns are read. Either way they are aliased to
    // bgnqty, bgnbaseqty and bgnqty2nd, so later steps see the same names.
    if (BalanceUpdateHandle.isNewPeriodBal()) {
      return new String[] {"qty_bal as bgnqty", "baseqty_bal as bgnbaseqty", "qty2nd_bal as bgnqty2nd"};
    } else {
      return new String[] {"endqty as bgnqty", "endbaseqty as bgnbaseqty", "endqty2nd as bgnqty2nd"};
    }
  }

  /**
   * 添加多重关联条件
   *
   * @param dataSet
   * @param joinFields
   * @return JoinDataSet
   */
  public static JoinDataSet addJoinColumn(JoinDataSet dataSet, String... joinFields) {
    for (String joinField : joinFields) {
      // Each key is joined to the field of the same name on both sides, and every call adds one
      // more key to the same join.
      dataSet.on(joinField, joinField);
    }
    return dataSet;
  }

  /**
   * 根据字段转类型CAST(LINK AS DECIMAL) AS LINK
   *
   * @param dataSet
   * @param filedName
   * @param clazz
   * @return DataSet
   */
  public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> clazz) {
    // The field is removed and added back at the end as a cast, so it moves to the last column.
    // Example: "link" with BigDecimal gives "cast(link as BigDecimal)as link".
    dataSet = dataSet.select(arraysToString(addFileds(removeFiled(getDataSetFieldArray(dataSet), filedName),
        "cast(" + filedName + " as " + clazz.getSimpleName() + ")" + "as " + filedName + "")));
    return dataSet;
  }

  /**
   * <p>
   * 集合转换成字符串,中间用逗号分隔
   * </p>
   *
   * @param sourceFileds
   * @return String
   */
  public static String collectionToString(Collection<String> sourceFileds) {
    return String.join(",", sourceFileds.toArray(new String[sourceFileds.size()]));
  }

  /**
   * @param idList
   * @param invCounts
   * @param filedName
   */
  private static void buildIdSet(Set<Long> idList, DynamicObject invCounts, String filedName) {
    // The field holds a multi-select base-data collection, and each entry's fbasedataid_id is the
    // referenced record's id.
    DynamicObjectCollection collection = (DynamicObjectCollection) invCounts.get(filedName);
    for (DynamicObject dynamicObject : collection) {
      Long id = dynamicObject.getLong("fbasedataid_id");
      idList.add(id);
    }
  }

  /**
   * @param idSet
   * @param filedName
   * @return QFilter
   */
  private static QFilter getSingleFilter(Set<Long> idSet, String filedName) {
    QFilter singleFilter = null;
    if (!idSet.isEmpty()) {
      singleFilter = new QFilter(filedName + ".id", "in", idSet);
    }
    return singleFilter;
  }

  private static QFilter getCustomFilterString(String serializationFilter) {
    // The stored JSON is rebuilt into a FilterCondition and compiled against the real-time balance
    // entity's metadata, so its field paths resolve on the same entity that check4BalanceUpdate
    // restricts the check to.
    FilterCondition filterCondition =
        SerializationUtils.fromJsonString(serializationFilter, FilterCondition.class);
    MainEntityType mainEntityType =
        EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);

    // 构建查询的过滤器
    filterBuilder.buildFilter();

    // 获取QFilter
    QFilter filter = filterBuilder.getQFilter();
    return filter;
  }

  /**
   * @param args
   * @return QFilter
   */
  private static QFilter getBalanceUpdateFilter(BalanceUpdateArgs args) {
    BalanceTB balanceTB = args.getRule().getBalanceTB();
    long updateTime = args.getUpdateTime();

    StringBuilder sql = new StringBuilder();
    // Builds a join to the balance table's "_tp" companion table on fkeycol. A non-negative update
    // time matches on fupdatetime alone; otherwise the join matches on fstatus, the rule id and
    // the bill ids.
    sql.append(" INNER JOIN ").append(balanceTB.getTb()).append("_tp ");
    sql.append(" sp ON sp.").append("fkeycol").append('=').append(balanceTB.getName()).append(".")
        .append("fkeycol");

    Object[] params = null;
    if (updateTime > -1) {
      sql.append(" AND ").append("fupdatetime").append("=?");
      params = new Object[] {updateTime};
    } else {
      sql.append(" AND ").append("fstatus").append("=?");
      sql.append(" AND ").append("fupdateruleid").append("=?");
      // The bill ids are written into the SQL text by getBillIdsFilter rather than bound as
      // parameters.
      sql.append(" AND ").append("fbillid").append(getBillIdsFilter(args.getCtx().getBillIds()));
      // The parameter order must follow the order of the "?" markers: status first, then rule id.
      params = new Object[] {"A", args.getRule().getId()};
    }

    QFilter joinSQL = QFilter.joinSQL(balanceTB.getName(), sql.toString(), params);
    return joinSQL;
  }

  /**
   * Entry point for the balance-update engine. Any balance entity other than the real-time one
   * returns without checking.
   */
  public static void check4BalanceUpdate(BalanceUpdateArgs args) {
    String entityName = args.getRule().getBalanceTB().getName();
    log.info("InvcountSchemeHelper -------------------- 新引擎进入盘点冻结判断，entityName:" + entityName);

    if (!InvAccConst.getBalTb().equals(entityName)) {
      // 不是即时库存时不做过滤处理
      return;
    }

    QFilter joinFs = args.getUpdatingBalFs();

    log.info("InvcountSchemeHelper -------------------- filter:" + joinFs);


    // The filter of balance rows being updated is the base condition, so a scheme blocks the
    // update only when at least one of those rows falls inside it.
    String freezeBillNo = invCountCustomExist(entityName, new QFilter[] {joinFs});

    if (!"".equals(freezeBillNo)) {
      throw new KDBizException(
          String.format(ResManager.loadKDString("库存盘点“%s”冻结中，禁止出入库。", "RealTimeBalFilterStep_2",
              "scmc-im-business", new Object[0]), freezeBillNo));
    }

    log.info("InvcountSchemeHelper -------------------- 未冻结");
  }

  /**
   * @param billIds
   * @return String
   */
  private static String getBillIdsFilter(Set<Object> billIds) {
    // Example: {7} gives " = 7" and {1, 2} gives " IN (1,2)"; the order of the ids follows the
    // set's iteration order.
    StringBuilder idStr = new StringBuilder();

    int i = 0;
    for (Object billid : billIds) {
      if (i != 0) {
        idStr.append(',');
      }
      idStr.append(billid);
      i++;
    }

    if (billIds.size() == 1) {
      return String.format(" = %s", idStr);
    }

    return String.format(" IN (%s)", idStr);
  }

  /**
   * @param qFilters
   * @return String
   */
  private static String printqFilterArray(QFilter[] qFilters) {
    StringBuilder sb = new StringBuilder();
    for (QFilter qFilter : qFilters) {
      sb.append(qFilter.toString());
      sb.append(",");
    }
    String printString = sb.toString();
    // Joins the filters' strings with commas and cuts the trailing comma.
    return printString.substring(0, printString.lastIndexOf(','));
  }

  /**
   * @param basicFilter
   * @return QFilter[]
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private static QFilter[] deepClone(QFilter[] basicFilter) throws IOException, ClassNotFoundException {
    // 深度复制QFilter
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // Serializing the array and reading it back creates new QFilter objects, so this only works if
    // QFilter and everything it holds are serializable.
    ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
    objectOutputStream.writeObject(basicFilter);
    ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
    ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
    return (QFilter[]) (QFilter[]) objectInputStream.readObject();
  }

  /**
   * @param jsonObject
   * @return QFilter
   */
  public static QFilter getAdjustBillDateFilter(JSONObject jsonObject) {
    // The start date is taken as the start of its day, or of the next day when accessnode is
    // "end". For day D with "end", the filter is bookdate >= D+1 at 00:00.
    Date filterdate = jsonObject.getDate("filterdate");
    String accessNode = jsonObject.getString("accessnode");
    if ("end".equals(accessNode)) {
      filterdate = DateUtils.addOneDay(filterdate);
    }
    filterdate = DateUtils.getDayStartTime(filterdate);

    QFilter bookdateFilter = new QFilter("bookdate", ">=", filterdate);

    Boolean excludeEnddate = jsonObject.getBoolean("excludeenddate");

    QFilter dateQFilter = null;
    // When excludeenddate is set, a record also matches if it was booked earlier in the same month
    // but audited on or after the start date.
    if (excludeEnddate) {
      dateQFilter = new QFilter("bookdate", "<", filterdate);
      dateQFilter.and("bookdate", ">=", DateUtils.getFirstDayOfMonthByDate(filterdate));
      dateQFilter.and("auditdate", ">=", filterdate);
      dateQFilter.or(bookdateFilter);
    } else {
      dateQFilter = bookdateFilter;
    }
    return dateQFilter;
  }

  /**
   * @param invCountSchemeObj
   * @return QFilter
   */
  public static QFilter getBillDateFilter(DynamicObject invCountSchemeObj) {
    // Bills are booked from the first day of endDate's month up to endDate. With accessnode "end",
    // endDate becomes the end of its day, so that whole day is included.
    Date endDate = invCountSchemeObj.getDate("enddate");
    String accessNode = invCountSchemeObj.getString("accessnode");

    if ("end".equals(accessNode)) {
      endDate = DateUtils.getDayEndTime(endDate);
    }

    QFilter billDateFilter = new QFilter("bookdate", "<=", endDate);
    billDateFilter.and("bookdate", ">=", DateUtils.getFirstDayOfMonthByDate(endDate));

    Boolean excludeEnddate = invCountSchemeObj.getBoolean("excludeenddate");
    // When excludeenddate is set, bills audited after endDate are left out even if they were
    // booked within the range.
    if (excludeEnddate) {
      billDateFilter.and("auditdate", "<=", endDate);
    }

    return billDateFilter;
  }

}
