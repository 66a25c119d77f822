/*
 * Computes, for each opening organisation, the percentage of non-virtual bank accounts with the
 * bank interface flag set, plus one overall figure. executeDatabaseQuery selects accounts whose
 * open and close dates overlap the time range and drops any matched by a condition stored in the
 * application scenario parameters. It then returns one row per organisation with its interface
 * count and total count. processData turns those rows into IndicatBizArgs values with a
 * two-decimal percent string and sums the raw counts for a final "ALL" entry. The static helpers
 * load that parameter record, repair and save its stored JSON when needed, and compile the
 * condition into a QFilter.
 */
package kd.tmc.am.business.valueindicator.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.am.business.valueindicator.biz.StatisticsStrategy;
import kd.tmc.am.business.valueindicator.dto.StatisticsParam;
import kd.tmc.am.business.valueindicator.dto.StatisticsResult;
import kd.tmc.am.business.valueindicator.dto.TimeRange;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 开通银企接口商业银行账户数占比
 */
public class BankInterfaceOpenRateDataStrategy extends StatisticsStrategy {

    /**
     * These are column aliases shared by the query strings and by processData's row reads, so
     * renaming one means changing both sides.
     */
    private static final String TOTAL = "total";
    private static final String ORG_NUMBER = "orgNumber";
    private static final String ORG_NAME = "orgName";
    public static final String TABLE_TDA_PARAM_BASIC = "tda_param_basic";
    public static final String BASICPARAMKEY_PARAMS_TAG = "params_tag";
    public static final String KEY_BAPPLYCONDITION_TAG = "bankapplyconditiontag";


    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {

        // The item code also serves as the algo key that names the query.
        String algoKey = param.getItem().getCode();
        //过效日期,过效日期为空或者大于查询的时间段

        //非虚拟账户
        QFilter qFilter = new QFilter("isvirtual", "=", "0");
        //开户日期不晚于查询结束时间
        qFilter.and("opendate", "<=", timeRange.getEndTime());

        // Together with the opening-date rule, this keeps accounts whose life overlaps the range:
        // never closed, or closed on or after its start. Both filters in the array must hold.
        QFilter closeDateFilter = new QFilter("closedate", "is null", null);
        closeDateFilter.or("closedate", ">=", timeRange.getStartTime());

        // The case expression turns the interface flag into '1' or '0'. The in-memory filter drops
        // accounts with no opening organisation and keeps only finorgtype '0' or '3'.
        DataSet bankAcctSet = QueryServiceHelper.queryDataSet(algoKey, param.getItem().getEntityName(),
                   "id,finorgtype,openorg.number orgNumber, openorg.name as orgName,case when issetbankinterface = '1' then '1' else '0' end as bankinterface",
                new QFilter[]{qFilter,closeDateFilter}, null).filter("orgNumber is not null and (finorgtype = '0' or finorgtype = '3')");
        // Accounts matched by the configured application condition are removed before any
        // counting.
        bankAcctSet = getBasicParamApplicationConfigs(bankAcctSet,KEY_BAPPLYCONDITION_TAG);
        // Both split expressions are "true", so each of the two sets holds every remaining row.
        // One feeds the interface count and the other feeds the total.
        DataSet[] bankAcctSets = bankAcctSet.splitByFilter(new String[]{"true","true"},false);
        //有接口的数据
        DataSet bankInterfaceSet = bankAcctSets[0].filter("bankinterface = '1'");
        // Counts the rows flagged '1' per organisation. An organisation with none gets no row
        // here, so the left join below leaves its bankinterface null.
        bankInterfaceSet = bankInterfaceSet.groupBy(new String[]{"orgNumber", "orgName"}).count("bankinterface").finish();

        //所有数据
        DataSet totalColSet = bankAcctSets[1].groupBy(new String[]{"orgNumber", "orgName"}).count(TOTAL).finish();
        //合并所有数据，关联有接口的数据

        totalColSet = totalColSet.leftJoin(bankInterfaceSet).on(ORG_NUMBER,ORG_NUMBER)
                .select(new String[]{ORG_NUMBER,ORG_NAME,"bankinterface",TOTAL}).finish();
        return totalColSet;
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {

        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();
        //全局的分子，分母
        int totalBankCount = 0;
        int totalCount = 0;
        if(dataSet != null ){
            for (Row r : dataSet) {
                String orgNumber = r.getString(ORG_NUMBER);
                String orgName = r.getString(ORG_NAME);
                // A null count, as for an organisation missing from the interface set, is read as
                // 0.
                int bankInterfaceCount = EmptyUtil.isEmpty(r.getInteger("bankinterface")) ? 0 : r.getInteger("bankinterface");
                int total = EmptyUtil.isEmpty(r.getInteger(TOTAL))? 0 : r.getInteger(TOTAL);
                //银企联数据除以总的，再乘以100
                BigDecimal openingRate = calculateOpeningRate(bankInterfaceCount, total);
                indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                        new IndicatBizOrgArgs(orgNumber, orgName, false), openingRate+"%"));
                // 累加全局数据
                totalBankCount += bankInterfaceCount;
                // Raw counts are summed rather than rates averaged. For example, org A with 1 of 2
                // and org B with 0 of 8 give a global 1 of 10, which is 10.00%, not 25%.
                totalCount += total;
            }
            dataSet.close();
        }
        // 处理全局数据
        BigDecimal openingRate = calculateOpeningRate(totalBankCount, totalCount);
        // The "ALL" entry is always appended last, even when dataSet is null or empty, in which
        // case it reads "0%".
        indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                new IndicatBizOrgArgs(ROOT_ORG, ROOT_ORG, true), openingRate+"%"));

        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }


    /**
     * The rate is count times 100 divided by total, kept to two decimals and rounded half up: 3 of
     * 7 gives 300/7 = 42.857..., so 42.86, shown as "42.86%". A total of 0 or less returns
     * BigDecimal.ZERO, which prints as "0".
     */
    private BigDecimal calculateOpeningRate(int bankInterfaceCount, int total) {
        if (total<=0){
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(bankInterfaceCount).multiply(Constants.ONE_HUNDRED).divide(
                BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP);
    }

    /**
     * Returns the set unchanged when no scenario record exists, its contentKey value is empty, the
     * condition yields no filter, or no account matches. Otherwise it removes the matching account
     * ids through a "not in" expression built from the ids joined by commas.
     */
    public static DataSet getBasicParamApplicationConfigs(DataSet bankAcctSet,String contentKey) {
        //加载应用场景参数
        DynamicObject dynamicObjectTag = getSrcDataEntities("tda_application_scenarios");
        if (dynamicObjectTag == null) {
            return bankAcctSet;
        }
        String filterTag = (String) dynamicObjectTag.get(contentKey);
        if (EmptyUtil.isEmpty(filterTag)) {
            return bankAcctSet;
        }
        //从条件tag中取到条件
        QFilter acctFilter = getFilterFromTag("bd_accountbanks",filterTag);
        if (acctFilter != null){
            DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", "id",
                    new QFilter[] {acctFilter});
            if (EmptyUtil.isNoEmpty(accountBanks)) {
                String idSet = accountBanks.stream().map(s -> s.get("id").toString()).collect(Collectors.joining(","));
                return bankAcctSet.filter("id not in (" + idSet + ")");
            }

        }

        return bankAcctSet;
    }


    //根据条件tag构建实体的过滤条件
    public static QFilter getFilterFromTag(String entryName, String filterTag){

        // An empty tag yields null, which the caller treats as no condition.
        if (StringUtils.isEmpty(filterTag)) {
            return null;
        }
        // The tag holds a CRCondition as JSON; its filter condition is compiled against the named
        // entity's metadata into a QFilter.
        CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(filterTag, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entryName);
        FilterBuilder fb = new FilterBuilder(dataType, filterCondition,true);
        fb.buildFilter(true);
        return fb.getQFilter();

    }

    /**
     * Loads the tda_param_basic record whose name equals entityKey and turns its params_tag JSON
     * into a DynamicObject of the entityKey type. Returns null when no such record is found.
     */
    private static DynamicObject getSrcDataEntities(String entityKey) {
        QFilter qFilter = new QFilter("name", "=", entityKey);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(TABLE_TDA_PARAM_BASIC,
                "id,nodeid,params_tag",
                qFilter.toArray());
        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            String jsonString = (String) dynamicObject.get(BASICPARAMKEY_PARAMS_TAG);
            MainEntityType subMainType = EntityMetadataCache.getDataEntityType(entityKey);
            DataEntityPropertyCollection dataEntityProperties = subMainType.getProperties();

            if (jsonString != null) {
                // Flag 0 lets the stored JSON be repaired and saved before it is deserialised, if
                // it does not match the type's properties.
                jsonString = checkBuildJsonParamStr(jsonString, dataEntityProperties, dynamicObject, 0);
            }
            return (DynamicObject) DataEntitySerializer.deSerializerFromString(jsonString, subMainType);
        }
        return null;
    }

    /**
     * Aligns the "data" array with the entity's properties by position. When the sizes differ and
     * generalFlag is 0, it builds an array as long as the property count, copies the existing
     * entries as strings, pads with null and drops any extras. It then writes the new JSON to
     * params_tag and saves paramTagObject, so the stored record changes as a side effect. Example:
     * 5 properties and 3 data entries give [d0, d1, d2, null, null]. In every other case paramStr
     * is returned as is.
     */
    public static String checkBuildJsonParamStr(String paramStr, DataEntityPropertyCollection dataEntityProperties, DynamicObject paramTagObject, Integer generalFlag) {
        JSONObject jsonObject = JSON.parseObject(paramStr);
        JSONArray data = (JSONArray) jsonObject.get("data");
        if (data.size() != dataEntityProperties.size() && generalFlag == 0) {
            String[] propertyArray = new String[dataEntityProperties.size()];
            for (int i = 0; i < dataEntityProperties.size(); i++) {
                if (i < data.size()) {
                    propertyArray[i] = data.get(i).toString();
                } else {
                    propertyArray[i] = null;
                }
            }
            String jsonArrayString = JSON.toJSONString(propertyArray);
            JSONArray jsonArray = JSON.parseArray(jsonArrayString);
            jsonObject.put("data", jsonArray);
            paramStr = jsonObject.toJSONString();
            paramTagObject.set(BASICPARAMKEY_PARAMS_TAG, paramStr);
            SaveServiceHelper.save(new DynamicObject[] {paramTagObject});
            return paramStr;
        } else {
            return paramStr;
        }
    }
}
