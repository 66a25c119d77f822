/*
 * Checks a goods business bill before it is saved. For each bill it loads the inventory goods
 * named on its entries. It rejects the save if another am_holdgoods_use bill with status A or B,
 * other than this one, lists any of those goods. It also rejects a bill with no goods, or one
 * where isCheck finds a good whose state does not fit the business type. Bills of type change are
 * also checked for an empty or repeated change list, blank new values, and dates that clash with
 * each other or with the loaded goods.
 */
package kd.tmc.am.business.validate.holdgoodsmainfest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 实物业务单据保存校验器
 *
 */
public class HoldGoodsMainFestSaveValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the entry and change-entry fields this validator reads so they are loaded with the
        // bill; cstartdate and cenddate are the fields that validate reaches by putting c in front
        // of propertytype.
        Set<String> selector = super.preparePropertys();
        selector.add("entryentity");
        selector.add("entryentity.inventorygood");
        selector.add("businesstype");

        selector.add("changeentryentity");
        selector.add("changeentryentity.propertytype");
        selector.add("changeentryentity.cstartdate");
        selector.add("changeentryentity.cenddate");
        return selector;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject manifestDo = dataEntity.getDataEntity();
            // 业务类型
            String businessType = manifestDo.getString("businesstype");
            DynamicObjectCollection entryEntity = manifestDo.getDynamicObjectCollection("entryentity");
            // Turns each entry's inventory good into its primary key as a long; this one list
            // drives both the load of the goods and the in-filter of the query for other bills.
            List<Long> targetPkList = entryEntity.stream().map(y -> {
                DynamicObject inventGood = y.getDynamicObject("inventorygood");
                return Long.parseLong(inventGood.getPkValue().toString());
            }).collect(Collectors.toList());
            DynamicObject[] inventGoodsDo = BusinessDataServiceHelper.load(targetPkList.toArray(), EntityMetadataCache.getDataEntityType("am_inventorygoodmanager"));
            List<String> statusLs = new ArrayList<String>();
            statusLs.add("A");
            statusLs.add("B");
            // Matches any other bill, with this bill excluded by id, whose entries share a good
            // and whose status is A or B; finding one stops the save for every bill in the batch,
            // because the exception is thrown rather than added as a message.
            QFilter[] filters = {new QFilter("entryentity.inventorygood.id", "in", targetPkList),
                    new QFilter("status", "in", statusLs), new QFilter("id", "not in", manifestDo.getPkValue())};
            DynamicObject manifestBill = BusinessDataServiceHelper.loadSingleFromCache("am_holdgoods_use", filters);
            if (null != manifestBill) {
                throw new KDBizException(ResManager.loadKDString("保存失败，存在实物正在被编辑。", "HoldGoodsManifest_8", "tmc-am-business", new Object[0]));
            }
            if (null == entryEntity || entryEntity.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("业务单据请至少选择一个实物。", "HoldGoodsManifest_11", "tmc-am-business", new Object[0]));
            }
            // 判断存在的数据是否被修改
            boolean flag = isCheck(inventGoodsDo, businessType);
            if (!flag) {
                throw new KDBizException(ResManager.loadKDString("保存失败，存在实物状态已经被改变。", "HoldGoodsManifest_12", "tmc-am-business", new Object[0]));
            }
            // 校验变更业务
            if (businessType.equalsIgnoreCase("change")) {
                DynamicObjectCollection changeDc = manifestDo.getDynamicObjectCollection("changeentryentity");
                if (null == changeDc || changeDc.size() <= 0) {
                    throw new KDBizException(ResManager.loadKDString("变更业务变更列表不能为空。", "HoldGoodsManifest_4", "tmc-am-business", new Object[0]));
                }
                Date startDate = null;
                Date endDate = null;
                // Repeats are found by size: for the types goodsname, startdate, goodsname the
                // list holds 3 items but the set only 2, so the save fails.
                List<String> properTypeList = changeDc.stream().map(y -> y.getString("propertytype")).collect(Collectors.toList());
                Set<String> properTypeSet = new HashSet<String>(properTypeList);
                // 若需保存的变更列表中存在两条变更属性一样的变更，则保存失败
                if (properTypeList.size() != properTypeSet.size()) {
                    throw new KDBizException(ResManager.loadKDString("变更列表需要修改的变更属性重复，无法保存。", "HoldGoodsManifest_1", "tmc-am-business", new Object[0]));
                }
                // i counts rows from 1 and is the row number shown in the blank-value message.
                int i = 0;
                for (DynamicObject changeDy : changeDc) {
                    i++;
                    // 变更字段，其映射的变更新值相关字段会增加一个c前缀
                    String propertyType = changeDy.getString("propertytype");
                    if (propertyType.equalsIgnoreCase("startdate")) {
                        // The new value sits in a field named c plus the type, so startdate reads
                        // cstartdate; since repeated types were rejected above, startDate and
                        // endDate are each set at most once.
                        startDate = (Date) changeDy.get("c" + propertyType);
                    } else if (propertyType.equalsIgnoreCase("enddate")) {
                        endDate = (Date) changeDy.get("c" + propertyType);
                    }
                    String afterChangeValue = changeDy.getString("afterchange");
                    // 若需保存的变更列表的某一条变更信息中的变更对象为“商品名称”或“生效日期”，而其变更值为空，则保存失败
                    if (afterChangeValue.isEmpty() && (propertyType.equalsIgnoreCase("goodsname") || propertyType.equalsIgnoreCase("startdate"))) {
                        // addMessage records the error against this bill without throwing, so
                        // every blank row gets reported and the date checks below still run.
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("变更信息中第%1$s行变更后属性值字段不能为空，请删除该行变更记录后再保存。", "HoldGoodsManifest_7", "tmc-am-business", new Object[0]), i));
                    }
                }
                flag = false;
                // 若需保存的变更信息中失效日期早于生效日期，则保存失败
                if (null != startDate && null != endDate) {
                    // before is strict, so an end date equal to the start date passes; only an end
                    // on an earlier day throws.
                    flag = endDate.before(startDate);
                    if (flag) {
                        throw new KDBizException(ResManager.loadKDString("变更列表失效日期不能早于生效日期。", "HoldGoodsManifest_2", "tmc-am-business", new Object[0]));
                    }
                } else if (null != startDate) {
                    // 若需保存的变更信息中，A)仅变更生效日期，则需满足相应库存实物的失效日期为空或大于等于变更后生效日期；
                    for (DynamicObject holdGood : inventGoodsDo) {
                        Date srcEndDate = holdGood.getDate("enddate");
                        if (srcEndDate != null) {
                            flag = srcEndDate.before(startDate);
                            if (flag) {
                                throw new KDBizException(ResManager.loadKDString("变更列表生效日期不能晚于库存实物的失效日期。", "HoldGoodsManifest_5", "tmc-am-business", new Object[0]));
                            }
                        }
                    }
                    // B)仅变更失效日期，则需满足相应库存实物的生效日期小于等于变更后失效日期
                } else if (null != endDate) {
                    // Only the new end date is set, so it must not fall before the start date of
                    // any loaded good.
                    for (DynamicObject holdGood : inventGoodsDo) {
                        Date srcStartDate = holdGood.getDate("startdate");
                        flag = endDate.before(srcStartDate);
                        if (flag) {
                            throw new KDBizException(ResManager.loadKDString("变更列表失效日期不能早于库存实物的生效日期。", "HoldGoodsManifest_6", "tmc-am-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }


    /**
     * 判断库存实物的状态是否仍符合业务类型的要求
     * true: 符合，数据没有发生变化
     * false: 不符合，数据发生变化
     */
    private boolean isCheck(DynamicObject[] inventGoodsDos, String businessType) {
        // result starts true and can only change to false, so one failing good makes the whole
        // answer false while the loop still visits the others.
        boolean result = true;
        for (DynamicObject invGoodDy : inventGoodsDos) {
            String goodStatus = invGoodDy.getString("goodstatus");
            boolean adoptionStatus = invGoodDy.getBoolean("adoptionstatus");
            // A good with status B passes for every business type, and a business type with no
            // case passes through default.
            if (!goodStatus.equalsIgnoreCase("B")) {
                switch (businessType) {
                    // change and loss both need status A and ignore the adoption flag.
                    case "change":
                        if (!goodStatus.equalsIgnoreCase("A")) {
                            result = false;
                        }
                        break;
                    // invalid, adoption and logout need status A with adoptionstatus false; the
                    // break inside the if leaves the switch before result is cleared.
                    case "invalid":
                    case "adoption":
                    case "logout":
                        if (goodStatus.equalsIgnoreCase("A") && !adoptionStatus) {
                            break;
                        }
                        result = false;
                        break;
                    // transfer and return need status A with adoptionstatus true; for example, a
                    // transfer of a good with status A that is not adopted reaches result = false.
                    case "transfer":
                    case "return":
                        if (goodStatus.equalsIgnoreCase("A") && adoptionStatus) {
                            break;
                        }
                        result = false;
                        break;
                    case "loss":
                        if (!goodStatus.equalsIgnoreCase("A")) {
                            result = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }
}
