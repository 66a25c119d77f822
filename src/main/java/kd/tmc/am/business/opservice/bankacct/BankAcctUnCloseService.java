/*
 * Reopens closed bank accounts. Each record's close reason and close date are emptied and its
 * status is set back to NORMAL, and then the batch is saved. Only after the save are the final
 * net-bank usage and the temporary hold-goods associations written back through
 * InventoryGoodsAssociateHelper.
 */
package kd.tmc.am.business.opservice.bankacct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

/**
 * @Description: 账户反销操作
 */
public class BankAcctUnCloseService extends AbstractTmcBizOppService {
	/**
	 * Adds the close fields, the status and the grant and signet entries to the loaded fields.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("closereason");
		selector.add("closedate");
		selector.add("acctstatus");
		selector.add("bankaccountnumber");
		selector.add("issetbankinterface");
		selector.add("ctrlstrategy");
		selector.add("netbankgrantentity");
        selector.add("netbankgrantentity.goods");
        selector.add("entrysignetentity");
        selector.add("entrysignetentity.signetnumber");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 恢复状态和清空销户原因和日期
		for (DynamicObject bankAcct : dataEntities) {
			// Both close fields are blanked so a reopened account shows no leftover closing
			// details.
			bankAcct.set("closereason","");
			bankAcct.set("closedate",null);
			bankAcct.set("acctstatus", BankAcctStatusEnum.NORMAL.getValue());
		}
		// 保存
		SaveServiceHelper.save(dataEntities);

		// 写回最终网银使用信息
        InventoryGoodsAssociateHelper.writeBackAssociate(dataEntities);
        // 写回暂时占用信息关联情况
        InventoryGoodsAssociateHelper.writeBackHoldGoodsInfoAssociate(dataEntities);
	}
}
