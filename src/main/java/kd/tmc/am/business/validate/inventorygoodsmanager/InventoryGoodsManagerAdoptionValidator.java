/*
 * Checks each selected inventory good before it is adopted, allowing it only when goodstatus is A,
 * in any case, and adoptionstatus is false; the first good that fails throws and stops the whole
 * batch.
 */
package kd.tmc.am.business.validate.inventorygoodsmanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 *
 * 实物领用校验器
 *
 */
public class InventoryGoodsManagerAdoptionValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            String goodsStatus = dataObj.getString("goodstatus");  //状态
            Boolean adoptionStatus = dataObj.getBoolean("adoptionstatus"); //领用状态
            // Either condition is enough to fail: a status other than A, or a good that is already
            // adopted.
            if(!goodsStatus.equalsIgnoreCase("A") || adoptionStatus){
                throw new KDBizException(ResManager.loadKDString("只有未领用且已生效的实物才能领用。", "InventoryGoodsManager_0", "tmc-am-business", new Object[0]));
            }
        }
    }
}
