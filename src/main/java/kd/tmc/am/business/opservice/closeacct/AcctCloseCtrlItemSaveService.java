/*
 * Before save, rewrites the number of each control-item entry. Any entry that is neither flagged
 * as preset nor carries one of a fixed list of preset numbers gets a number built from "cus_" and
 * its own id. getSelector loads the two entry fields that process reads.
 */
package kd.tmc.am.business.opservice.closeacct;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 控制项目保存
 */
public class AcctCloseCtrlItemSaveService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("ctrlitemnumber");
		selector.add("syspreset");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

		// A number in this list is kept even when the entry's syspreset flag is false, so both
		// checks must fail before the number is replaced.
		List<String> sysPresetNumber = Arrays.asList("pay_handle", "rec_handle", "agent_handle", "transup_handle",
				"transdown_handle", "transhandle_handle", "exchange_handle", "cashmgtinit_handle", "journalcheck_handle",
				"acctbal_handle", "pay", "rec", "agent", "cashmgtinit", "journalcheck");

		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				boolean sysPreset = entry.getBoolean("syspreset");
				String itemNumber = entry.getString("ctrlitemnumber");
				// 如果非系统预置的，编码都统一保存为 cus_ 开头
				if (!sysPreset && !sysPresetNumber.contains(itemNumber)) {
					// For example, an entry with id 1001 and number "abc" is saved as "cus_1001",
					// while an entry numbered "rec" keeps its number.
					entry.set("ctrlitemnumber", "cus_" + entry.getLong("id"));
				}
			}
		}
	}

}
