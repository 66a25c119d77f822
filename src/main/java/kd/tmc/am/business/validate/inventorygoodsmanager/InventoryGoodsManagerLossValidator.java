/*
 * Checks each selected inventory good before it is reported lost, allowing it only when goodstatus
 * is A; the first good that fails throws and stops the whole batch.
 */
package kd.tmc.am.business.validate.inventorygoodsmanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class InventoryGoodsManagerLossValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            String goodsStatus = dataObj.getString("goodstatus");  //状态
            // The adoption flag is not read here, so goods can be reported lost whether or not
            // they are adopted.
            if(!goodsStatus.equalsIgnoreCase("A")){
                throw new KDBizException(ResManager.loadKDString("只有已生效的实物才能挂失。", "InventoryGoodsManager_3", "tmc-am-business", new Object[0]));
            }
        }
    }
}
