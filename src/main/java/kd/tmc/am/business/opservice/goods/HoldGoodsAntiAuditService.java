/*
 * Reverses the audit of a hold-goods bill by deleting the goods records that the audit created.
 * For each detail line, the goods record is found by its number and checked for change records and
 * use records. Goods without either are collected in the shared removeInventories list. If the
 * list is empty after a bill, the operation stops with an error. Otherwise the collected goods are
 * unlinked from bank accounts and then deleted by id.
 */
package kd.tmc.am.business.opservice.goods;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存货/持有实物反审核
 */
public class HoldGoodsAntiAuditService extends AbstractTmcBizOppService {
    private static final Integer INIT_CAPACITY = 50;
    /**
     * This list is held on the instance and collects goods across all bills in one process call.
     * It is emptied only when a goods record with a change or use record is found.
     */
    List<DynamicObject> removeInventories = new ArrayList<>(INIT_CAPACITY);
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("objectdetail");
        sic.add(stringJoin("objectdetail","objectno"));
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        for(DynamicObject data : dataEntities){
            DynamicObjectCollection doCollectionDetail = data.getDynamicObjectCollection("objectdetail");
            //处理分录明细 存在变动记录或使用记录的实物不能反审核
            for (DynamicObject dynamicObjectDetail : doCollectionDetail) {
                //实物编码
                String objectNo = dynamicObjectDetail.getString("objectno");
                //根据实物编码获取实物
                QFilter filter = new QFilter("number", "=", objectNo);
                // The goods record is matched only by its number taken from the detail line; a line
                // whose goods no longer exist has nothing to remove.
                DynamicObject inventoryObject = BusinessDataServiceHelper.loadSingle("am_inventorygoodmanager",
                                    "id, status,startdate,enddate",filter.toArray());
                if (inventoryObject == null) {
                    continue;
                }
                //查询实物的变动记录和使用记录
                QFilter qFilter =new QFilter("entryentity.inventorygood.id","=", inventoryObject.getPkValue());
                DynamicObject updateEntryEntity = BusinessDataServiceHelper.loadSingle("am_holdgoods_update","id",new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(updateEntryEntity)){
                    // Clearing the list also drops goods collected from earlier lines and earlier
                    // bills, and break stops checking this bill's lines. The empty list then
                    // triggers the exception below. For example, a bill with goods A and B, where
                    // B has a use record, fails even though A is free.
                    removeInventories.clear();
                    break ;
                }
                DynamicObject useEntryEntity = BusinessDataServiceHelper.loadSingle("am_holdgoods_use","id",new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(useEntryEntity)){
                    removeInventories.clear();
                    break ;
                }
                removeInventories.add(inventoryObject);
            }
            if(EmptyUtil.isEmpty(removeInventories)){
                throw new KDBizException(ResManager.loadKDString("该单据所有实物的使用记录和变动记录都为空且都是已生效的状态才能反审核","HoldGoodsAntiAuditService_1",
                        "tmc-am-business",new Object[0]));
            }
        }
        // Goods are unlinked from bank accounts before they are deleted, so the unlinking helper
        // still sees records that exist.
        if(EmptyUtil.isNoEmpty(removeInventories)){
            //清除关联
            InventoryGoodsAssociateHelper.removeGoodsFromBankAccount(removeInventories);
            //删除实物
            List<Object> pkList=new ArrayList<>(removeInventories.size());
            for (DynamicObject inventoryObject : removeInventories) {
                pkList.add(inventoryObject.getPkValue());
            }
            QFilter qFilter =new QFilter("id","in", pkList);
            // Only the goods whose ids were collected are deleted; the bill's own detail lines are
            // left as they are.
            DeleteServiceHelper.delete("am_inventorygoodmanager", qFilter.toArray()) ;
        }
    }

    private String stringJoin(String entity,String field){
        return String.join(".", entity, field);
    }
}
