/*
 * On audit, turns every detail line of the audited hold-goods bills into a new
 * am_inventorygoodmanager record. setEntityDetail creates the record, copies the line's basic
 * fields onto it and attaches a cloned attachment set. setEntityCollection then copies the line's
 * association rows into the record's entry entity. All new records are saved in one batch, and
 * only after that save are they passed to the helper that links goods to bank accounts.
 */
package kd.tmc.am.business.opservice.goods;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 存货/持有实物审核
 */
public class HoldGoodsAuditService extends AbstractTmcBizOppService {
    private static final Integer INITIAL_CAPACITY = 100;
    /**
     * This is the field cleared on each cloned attachment row before the attachments are moved to
     * the new goods record.
     */
    private static final String FPKID = "fpkid";
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("objectdetail");
        sic.add("entryentity");
        sic.add(stringJoin("objectdetail","objecttype"));
        sic.add(stringJoin("objectdetail","objecttype.isebankrelated"));
        sic.add(stringJoin("objectdetail","objectname"));
        sic.add(stringJoin("objectdetail","objectno"));
        sic.add(stringJoin("objectdetail","startdate"));
        sic.add(stringJoin("objectdetail","enddate"));
        sic.add(stringJoin("objectdetail","authority"));
        sic.add(stringJoin("objectdetail","keeper"));
        sic.add(stringJoin("objectdetail","attachment"));
        sic.add(stringJoin("objectdetail","associatedtype"));
        sic.add(stringJoin("entryentity","associatedtype"));
        sic.add(stringJoin("entryentity","billinfo"));
        sic.add(stringJoin("entryentity","billid"));
        sic.add(stringJoin("objectdetail","explain"));
        return sic;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // All goods built from every bill in the batch are gathered here, so the save and the
        // bank-account sync each run once per operation.
        List<DynamicObject> dObjectList= new ArrayList<>(INITIAL_CAPACITY);
        for(DynamicObject data : dynamicObjects){
            // The org comes from the bill header, so every goods record built from this bill gets
            // the same org.
            DynamicObject org = data.getDynamicObject("org");
            DynamicObjectCollection doCollectionDetail = data.getDynamicObjectCollection("objectdetail");
            //处理分录明细
            for (DynamicObject dynamicObjectDetail : doCollectionDetail) {
                //给新实物赋值，根据分录明细的存货行给实物的基础信息赋值
                DynamicObject inventoryGoods = setEntityDetail(org, dynamicObjectDetail);
                //给新实物赋值，根据分录明细的存货行复制关联关系到实物
                setEntityCollection(dynamicObjectDetail, inventoryGoods);

                dObjectList.add(inventoryGoods);
            }
        }
        //复制完成后，对实物进行保存
        DynamicObject[] savedGoods = dObjectList.toArray(new DynamicObject[0]);
        // The records are saved before the sync helper receives the same array, so the helper
        // works on goods that are already stored.
        SaveServiceHelper.save(savedGoods);
        //将实物关联到对应的银行账户信息
        InventoryGoodsAssociateHelper.syncGoodsToBankAccount(savedGoods);
    }

    /**
     *  给新实物赋值，根据分录明细的存货行给实物的基础信息赋值
     * */
    private DynamicObject setEntityDetail(DynamicObject org, DynamicObject dynamicObjectDetail) {
        DynamicObject objectType = dynamicObjectDetail.getDynamicObject("objecttype");
        String objectNo = dynamicObjectDetail.getString("objectno");
        String objectName = dynamicObjectDetail.getString("objectname");
        Date startDate = dynamicObjectDetail.getDate("startdate");
        Date endDate = dynamicObjectDetail.getDate("enddate");
        String authority = dynamicObjectDetail.getString("authority");
        DynamicObject keeperDy = dynamicObjectDetail.getDynamicObject("keeper");
        String description = dynamicObjectDetail.getString("explain");
        // The keeper is stored as a long primary key, and 0 stands for a line with no keeper.
        long keeper = 0L;
        if (keeperDy != null){
            keeper = Long.parseLong(keeperDy.getPkValue().toString());
        }

        //复制附件
        DynamicObject cloneEntity = (DynamicObject) OrmUtils.clone(dynamicObjectDetail, dynamicObjectDetail.getDataEntityType(), true, true);
        MulBasedataDynamicObjectCollection cloneMbdoc=(MulBasedataDynamicObjectCollection) cloneEntity.get("attachment");
        for (int i = 0; i < cloneMbdoc.size(); i++) {
            DynamicObject mbdo=cloneMbdoc.get(i);
            // Each cloned attachment row has its fpkid set to null, so no row reaches the new
            // record still carrying the row key it had on the bill line.
            mbdo.set(FPKID,null);
        }

        //赋值给新实物
        DynamicObject inventoryGoods=BusinessDataServiceHelper.newDynamicObject("am_inventorygoodmanager");
        inventoryGoods.set("org",org);
        //实物类型
        inventoryGoods.set("objecttype",objectType);
        //实物编号
        inventoryGoods.set("number",objectNo);
        //实物名称
        inventoryGoods.set("goodsname",objectName);
        //开始日期
        inventoryGoods.set("startdate",startDate);
        //结束日期
        inventoryGoods.set("enddate",endDate);
        //使用权限
        inventoryGoods.set("permission",authority);
        //保管人
        inventoryGoods.set("keeper",keeper);
        //状态
        inventoryGoods.set("status","C");
        //有效状态
        inventoryGoods.set("enable","1");
        //附件
        inventoryGoods.set("attachment",cloneMbdoc);
        //实物状态
        inventoryGoods.set("goodstatus","A");
        //摘要说明
        inventoryGoods.set("description",description);
        return inventoryGoods;
    }

    /**
     * 复制“关联类型、单据信息”行
     * */
    private void setEntityCollection(DynamicObject dynamicObjectDetail, DynamicObject inventoryGoods) {
        // Each association row of the detail line becomes one new row in the goods record's
        // entryentity, in the same order.
        DynamicObjectCollection subEntryEntity = dynamicObjectDetail.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : subEntryEntity) {
            String associatedType = entryEntity.getString("associatedtype");
            String billInfo = entryEntity.getString("billinfo");
            DynamicObjectCollection entity = inventoryGoods.getDynamicObjectCollection("entryentity");
            DynamicObject dObject = entity.addNew();
            dObject.set("associatedtype",associatedType);
            dObject.set("billinfo",billInfo);
            // The bill id is copied as a string, unchanged from the detail row.
            dObject.set("billid",entryEntity.getString("billid"));
        }
    }

    /**
     * Builds a dotted field path; for example, ("objectdetail", "objectno") gives
     * "objectdetail.objectno".
     */
    private String stringJoin(String entity,String field){
        return String.join(".", entity, field);
    }
}
