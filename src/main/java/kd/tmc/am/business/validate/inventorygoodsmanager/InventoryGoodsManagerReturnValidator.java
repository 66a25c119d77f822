/*
 * Checks each selected inventory good before it is returned, allowing it only when goodstatus is A
 * and adoptionstatus is true; the first good that fails throws and stops the whole batch.
 */
package kd.tmc.am.business.validate.inventorygoodsmanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class InventoryGoodsManagerReturnValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            String goodsStatus = dataObj.getString("goodstatus");  //状态
            Boolean adoptionStatus = dataObj.getBoolean("adoptionstatus"); //领用状态
            // The reverse of the adoption rule: a good that is not adopted is rejected, since only
            // adopted goods can be returned.
            if(!goodsStatus.equalsIgnoreCase("A") || !adoptionStatus){
                throw new KDBizException(ResManager.loadKDString("只有已领用且已生效的实物才能归还。", "InventoryGoodsManager_4", "tmc-am-business", new Object[0]));
            }
        }
    }
}
