/*
 * Checks the control-item entry rows of each bill before save: it first finds control item names
 * used by more than one row, then finds rows whose warning and force-control operation settings
 * are both empty. Each check adds at most one error, listing the affected names joined by commas.
 * The two checks run independently, so a bill can receive both messages.
 */
package kd.tmc.am.business.validate.closeacct;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 销户控制项保存校验器
 * 校验控制项名称不能重复，且预警操作设置和强控操作设置不能同时为空
 */
public class AcctCloseCtrlItemSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the entry collection and its three row fields to the parent's field list, so the rows
     * and their name and operation values are loaded for validation.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("entryentity");
        sic.add("ctrlitemname");
        sic.add("warnop");
        sic.add("forceop");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject dataInfo = data.getDataEntity();

            DynamicObjectCollection entrys = dataInfo.getDynamicObjectCollection("entryentity");
            // Counts the rows for each name and keeps the names whose count is above one; for rows
            // named A, A, B the counts are A=2 and B=1, so only A is reported.
            List<String> reCtrlItemNameList = entrys.stream().collect(Collectors.groupingBy(e -> e.getString("ctrlitemname"),
                    Collectors.counting()))
                    .entrySet().stream()
                    .filter(entry -> entry.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            if (!reCtrlItemNameList.isEmpty()) {
                String name = String.join(",", reCtrlItemNameList);
                addErrorMessage(data, ResManager.loadKDString("控制项名称”%1$s”存在多个控制项，请检查。", "AcctCloseCtrlItemSaveValidator_0",
                        "tmc-am-business", name));
            }

            // A row named C with both settings empty is listed here even if C was already reported
            // as a duplicate.
            List<String> opAllNull = entrys.stream()
                    .filter(e -> EmptyUtil.isEmpty(e.getString("warnop")) && EmptyUtil.isEmpty(e.getString("forceop")))
                    .map(e -> e.getString("ctrlitemname"))
                    .collect(Collectors.toList());
            if (!opAllNull.isEmpty()) {
                String name = String.join(",", opAllNull);
                addErrorMessage(data, ResManager.loadKDString("控制项名称”%1$s”： 预警操作设置和强控操作设置不允许同时为空，请检查。", "AcctCloseCtrlItemSaveValidator_1",
                        "tmc-am-business", name));
            }
        }
    }
}
