/*
 * Checks hold-goods bills on save or submit for repeated object numbers and repeated linked bill
 * numbers. One pass over each bill's detail rows finds numbers repeated inside a bill, records
 * which bills use each number, and flags repeated bill info in a row's sub-entry. A second pass
 * flags numbers shared by several bills in the batch, and a final query flags numbers already held
 * by other stored bills. All object-number errors go through one helper that shares a map across
 * the three stages, so each bill reports each number only once.
 */
package kd.tmc.am.business.validate.goods;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class HoldGoodsSaveValidator extends AbstractValidator {

    private static final String ENTITY_HOLD_GOODS_INFO = "am_holdgoodsinfos";

    private static final String ENTRY_OBJECT_DETAIL = "objectdetail";

    private static final String FIELD_OBJECT_NO = "objectno";

    private static final String SUB_ENTRY = "entryentity";

    private static final String FIELD_BILL_INFO = "billinfo";

    /**
     * Dotted path to the object number in the detail entry; it is used in the loaded fields, in
     * the query filter and as the column read back from the query.
     */
    private static final String OBJECT_NO_PATH = ENTRY_OBJECT_DETAIL + "." + FIELD_OBJECT_NO;

    private static final String OP_SUBMIT = "submit";

    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = super.preparePropertys();
        selector.add(ENTRY_OBJECT_DETAIL);
        selector.add(OBJECT_NO_PATH);
        selector.add(SUB_ENTRY);
        selector.add(SUB_ENTRY + "." + FIELD_BILL_INFO);

        return selector;
    }

    public void validate() {
        // Any key other than submit, compared without regard to case, is described as save in the
        // messages.
        String opDesc = OP_SUBMIT.equalsIgnoreCase(getOperateKey()) ?
                ResManager.loadKDString("提交", "HoldGoods_OpSubmit", "tmc-am-business") :
                ResManager.loadKDString("保存", "HoldGoods_OpSave", "tmc-am-business");
        // Maps each non-blank object number to the bills in this batch that use it; its key set
        // drives both the cross-bill check and the stored-bill query.
        Map<String, Set<ExtendedDataEntity>> objectNoToEntities = new HashMap<>(16);
        // 用于记录已经输出重复错误的 (entity, objectNo) 对，避免重复报错
        Map<ExtendedDataEntity, Set<String>> reportedMap
                = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection objectDetails
                    = dataEntity.getDataEntity().getDynamicObjectCollection(ENTRY_OBJECT_DETAIL);
            if (EmptyUtil.isEmpty(objectDetails)) {
                continue;
            }

            Set<String> innerObjectNoSet = new HashSet<>(objectDetails.size());
            boolean billInfoDupReported = false;
            for (DynamicObject objectDetail : objectDetails) {
                String objNo = objectDetail.getString(FIELD_OBJECT_NO);
                if (EmptyUtil.isNoEmpty(objNo)) {
                    // A second row with the same number in one bill triggers the error; for rows
                    // numbered A, B, A, the third row reports A.
                    if(!innerObjectNoSet.add(objNo)){
                        reportObjectNoDup(dataEntity,objNo,opDesc,reportedMap);
                    }
                    objectNoToEntities.computeIfAbsent(objNo, k -> new HashSet<>(2)).add(dataEntity);
                }
                // Once a bill has reported repeated bill info, later rows of that bill are not
                // checked for it.
                if (!billInfoDupReported && hasDuplicateBillInfo(objectDetail)) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("关联单据编号重复，无法%s。",
                                    "HoldGoods_1", "tmc-am-business"), opDesc));
                    // 每张单据只需要报一次关联单据错误
                    billInfoDupReported = true;
                }
            }

        }

        for (Map.Entry<String, Set<ExtendedDataEntity>> entry : objectNoToEntities.entrySet()) {
            Set<ExtendedDataEntity> entities = entry.getValue();
            // If bill X repeats A internally and bill Y also uses A, X was already reported in the
            // first pass, so only Y gets a new message here.
            if (entities.size() > 1) {
                // 本次操作的多张单据中出现同一实物编号，全部标记错误
                String objNo = entry.getKey();
                for (ExtendedDataEntity de : entities) {
                    reportObjectNoDup(de, objNo, opDesc, reportedMap);
                }
            }
        }

        // With no object number in the batch, the database query is skipped.
        if(objectNoToEntities.isEmpty()){
            return;
        }
        // 后台查询其他单据中已存在的实物编号
        Set<String> existInOtherBills = queryExistObjectNos(objectNoToEntities.keySet());
        if (EmptyUtil.isEmpty(existInOtherBills)) {
            return;
        }

        // 对已存在的实物编号，定位所有持有它的 entity 标记错误
        for (String objNo : existInOtherBills) {
            for (ExtendedDataEntity de : objectNoToEntities.get(objNo)) {
                reportObjectNoDup(de, objNo, opDesc, reportedMap);
            }
        }
    }

    /**
     * Returns true at the first bill info value seen twice in the row's sub-entry; an empty
     * sub-entry gives false.
     */
    private boolean hasDuplicateBillInfo(DynamicObject objectDetail) {
        DynamicObjectCollection entryEntities = objectDetail.getDynamicObjectCollection(SUB_ENTRY);
        if (EmptyUtil.isEmpty(entryEntities)) {
            return false;
        }
        Set<String> billInfoSet =  new HashSet<>(entryEntities.size());
        for (DynamicObject entry : entryEntities) {
            String billInfo = entry.getString(FIELD_BILL_INFO);
            if (!billInfoSet.add(billInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds which of the given object numbers appear in stored hold-goods bills other than those
     * in this batch. Bills without a primary key value are left out of the exclusion list, and
     * when no bill has one, the id filter is not added.
     */
    private Set<String> queryExistObjectNos(Set<String> objectNos) {
        QFilter qFilter = new QFilter(OBJECT_NO_PATH, "in", objectNos);
        Set<Object> currentBillIds = Arrays.stream(dataEntities)
                .map(de -> de.getDataEntity().getPkValue())
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        if (!currentBillIds.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", currentBillIds));
        }

        DynamicObjectCollection result = QueryServiceHelper.query(
                ENTITY_HOLD_GOODS_INFO, OBJECT_NO_PATH, qFilter.toArray());
        if (EmptyUtil.isEmpty(result)) {
            return new HashSet<>(0);
        }

        return result.stream()
                .map(o -> o.getString(OBJECT_NO_PATH))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
    }

    /**
     * Adds the repeat error only the first time a bill and number pair is seen, so a number found
     * by several stages gives one message per bill.
     */
    private void reportObjectNoDup(ExtendedDataEntity dataEntity,
                                   String objNo,
                                   String opDesc,
                                   Map<ExtendedDataEntity, Set<String>> reportedMap) {
        Set<String> reported = reportedMap.computeIfAbsent(dataEntity, k -> new HashSet<>(2));
        if (reported.add(objNo)) {
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("实物编号“%1$s”重复，无法%2$s。",
                            "HoldGoods_2", "tmc-am-business"), objNo, opDesc));
        }
    }
}
